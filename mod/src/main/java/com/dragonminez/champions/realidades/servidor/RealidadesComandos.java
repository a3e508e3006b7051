/*
 * Registers two Brigadier command trees: a player command that opens the Realidades screen, and an
 * admin tree whose subcommands read their arguments, act on the shared Nucleo and reply with text.
 * Most admin actions go through com, which fetches the Nucleo from RealidadesServico, answers with
 * a notice if it is absent, and otherwise passes the action's returned string to ok. ok prefixes
 * "[Realidades] " and returns 1. Actions that change Nucleo.estado write it with reg.gravarEstado
 * right after the change, and edits to fichas call sujo. Many Nucleo calls return an empty or null
 * string on success and a refusal reason otherwise, and vazio turns that into the reply.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.Aba;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.Quadro;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.conteudo.RealidadesConteudoBoot;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.realidades.salas.ConteudoRealidade;
import com.dragonminez.champions.realidades.servidor.api.RealidadesConteudo;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /realidades abre a tela do jogador; /admrealidades é a mesa do admin: pausa,
 * forçar/pular/congelar/virar a semana, testes de subida e de cena/regra/divergência,
 * encerrar subida (com ou sem estorno), conferir ficha, resetar o bloco da semana,
 * gerenciar o outbox de entregas, ver/pagar ranking, remover recorde do Hall,
 * instalar/ancorar mapas, recarregar config, oficina, status e backup.
 * Sem a propriedade dragonminez.realidades.dev ligada o bloco `dev` nem aparece.
 * A lógica mora no Nucleo; estas ações só o chamam e devolvem a resposta.
 */
public final class RealidadesComandos {

    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private RealidadesComandos() {
    }

    /**
     * One admin action body: it receives a Nucleo that is known to be non-null and returns the
     * reply text.
     */
    @FunctionalInterface
    interface Acao {
        /**
         * May throw CommandSyntaxException, for example from argument lookups; com does not catch
         * it, so it reaches Brigadier.
         */
        String rodar(Nucleo nucleo) throws CommandSyntaxException;
    }

    /**
     * Builds both trees and registers them on the given dispatcher. The dev system property is
     * read only here, so changing it later has no effect until the commands are registered again.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {

        d.register(Commands.m_82127_("realidades").executes(ctx -> {
            ServerPlayer p = ctx.getSource().m_81375_();
            Nucleo n = RealidadesServico.nucleo();
            // Checked before the Nucleo state, so while the map is still being installed the
            // player sees the progress count rather than the "closed" message.
            if (RealidadesChave.montando()) {
                // enquanto o mapa instala, mostra o progresso em vez de um erro genérico
                p.m_213846_(Component.m_264642_("realidades.erro.montando",
                        "As Realidades estão sendo montadas (%s de %s cenários). A porta abre sozinha em poucos minutos!",
                        InstalacaoPlano.prontosPorta(), InstalacaoPlano.totalPorta()));
                // Returning 0 reports the command as not run; the player already got the reason.
                return 0;
            }
            // Covers both a Nucleo that does not exist yet and one that exists but reports itself
            // inactive.
            if (n == null || !n.ativo()) {
                p.m_213846_(Component.m_264568_("realidades.erro.desligado", "As Realidades estão fechadas."));
                return 0;
            }
            // Opens the player's screen on the MAPA tab, keyed by the player's UUID.
            n.tela(p.m_20148_(), Aba.MAPA, true);
            return 1;
        }));

        // The root's requires predicate guards every admin subcommand. Some children add their own
        // stricter requires (3 or 4), and both the root check and the child check must pass.
        LiteralArgumentBuilder<CommandSourceStack> adm = Commands.m_82127_("admrealidades")
                .requires(s -> s.m_6761_(2));

        // Does not go through com, so status still answers when the Nucleo is missing; status()
        // handles that case itself.
        adm.then(Commands.m_82127_("status").executes(ctx -> ok(ctx, status())));

        // The steps run in this order: config, then the map from the config folder, then the
        // installer is notified, then content is re-registered, and the Nucleo is told last so it
        // sees all of the new data.
        adm.then(Commands.m_82127_("recarregar").executes(ctx -> {
            // Returns warning text; an empty string means no warnings, and in that case the reply
            // leaves this section out.
            String avisos = RealidadesConfig.recarregar();
            String avisoMapa = RealidadesMapa.carregar(RealidadesConfig.pasta());
            RealidadesInstalacao.recarregou();
            List<String> conteudo;
            // Content registration may fail with runtime or linkage errors. These are caught so
            // the rest of the reload still finishes and the error appears in the reply.
            try {
                conteudo = RealidadesConteudoBoot.registrar();
                // Runs only after registrar succeeds; if it throws, this cached content is not
                // cleared.
                ConteudoRealidade.esquecer();
            } catch (RuntimeException | LinkageError e) {
                // On failure the exception text becomes the only entry in the content section of
                // the reply.
                conteudo = List.of(e.toString());
            }
            // avisa o núcleo da recarga
            Nucleo n = RealidadesServico.nucleo();
            // Skipped when the Nucleo is not up yet; the config and map reload above still took
            // effect.
            if (n != null) n.recarregou();
            // Each optional part is appended only when it is non-empty, so a clean reload replies
            // with just the key state.
            return ok(ctx, "recarregado · chave " + (RealidadesChave.ativo() ? "LIGADA" : "desligada")
                    + (avisos.isEmpty() ? "" : " · avisos: " + avisos)
                    + (avisoMapa.isEmpty() ? "" : " · mapa: " + avisoMapa)
                    + (conteudo.isEmpty() ? "" : " · conteúdo: " + conteudo));
        }));

        // Reads only the config and does not go through com, so it works without a Nucleo.
        adm.then(Commands.m_82127_("oficina").executes(ctx -> ok(ctx, oficinaTabela())));

        // ---- controles do núcleo ----
        adm.then(Commands.m_82127_("pausar").executes(ctx -> com(ctx, n -> {
            // Changes the persisted state flag and writes it at once, so the pause is not held
            // only in memory.
            n.estado.pausa = true;
            n.reg.gravarEstado(n.estado);
            return "entrada nova FECHADA (quem está dentro termina)";
        })));
        adm.then(Commands.m_82127_("retomar").executes(ctx -> com(ctx, n -> {
            // Mirror of pausar: clears the flag and writes the state the same way.
            n.estado.pausa = false;
            n.reg.gravarEstado(n.estado);
            return "entrada nova aberta";
        })));

        // Subtree for week rotation controls; each action replies with the summary from semanaVer
        // after its change.
        var semana = Commands.m_82127_("semana");
        semana.then(Commands.m_82127_("ver").executes(ctx -> com(ctx, RealidadesComandos::semanaVer)));
        // The argument type limits n to 0..9999, so a forced value is never negative; semanaVer
        // treats any value >= 0 as forced.
        semana.then(Commands.m_82127_("forcar").then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 9999))
                .executes(ctx -> com(ctx, n -> {
                    // Stores the requested index and records the current week alongside it.
                    n.estado.forcado = IntegerArgumentType.getInteger(ctx, "n");
                    n.estado.forcadoSemana = n.semana(); // a chamada vale até a próxima virada
                    n.reg.gravarEstado(n.estado);
                    return "índice forçado até a virada: " + semanaVer(n);
                }))));
        semana.then(Commands.m_82127_("pular").executes(ctx -> com(ctx, n -> {
            // Adds one to the rotation offset. Repeated calls add up: three pulls leave
            // deslocamento 3 higher than before.
            n.estado.deslocamento += 1;
            n.reg.gravarEstado(n.estado);
            return "rotação andou 1: " + semanaVer(n);
        })));
        semana.then(Commands.m_82127_("congelar").executes(ctx -> com(ctx, n -> {
            // Works as a toggle where a value >= 0 means frozen. Frozen goes to -1; otherwise the
            // current rotation index is captured, so index 4 becomes congelado 4, and running the
            // command again sets it back to -1.
            if (n.estado.congelado >= 0) n.estado.congelado = -1;
            else n.estado.congelado = n.rotacao().indice();
            n.reg.gravarEstado(n.estado);
            return n.estado.congelado >= 0 ? "rotação CONGELADA no índice " + n.estado.congelado : "rotação solta";
        })));
        // Needs a requires level of 3 on top of the root check. The target is the current week
        // plus one step from Semana.somar.
        semana.then(Commands.m_82127_("virar").requires(s -> s.m_6761_(3)).executes(ctx -> com(ctx, n -> {
            String alvo = Semana.somar(n.semana(), 1L);
            // virada returns an empty string on success; any other text is shown as is, instead of
            // the success message.
            String r = n.virada(alvo);
            return r.isEmpty() ? "virada feita: agora " + alvo + " (o ranking da anterior foi congelado e pago)" : r;
        })));
        adm.then(semana);

        // ---- subidas ----
        var sub = Commands.m_82127_("subida");
        // Replies with a header line (count and queue size) and then one line per active subida.
        sub.then(Commands.m_82127_("listar").executes(ctx -> com(ctx, n -> {
            StringBuilder b = new StringBuilder();
            b.append(n.subidas().size()).append(" subida(s), fila ").append(n.naFila());
            for (var s : n.subidas()) {
                // Each line holds id, route key, dupla/solo, a TESTE marker, the phase, the
                // current item id or "-" when there is none, room index over room count, elapsed
                // whole seconds and the members as name(lives). For example tempoMs 61500 prints
                // "61s".
                b.append("\n ").append(s.id).append(" ").append(s.chaveRota())
                        .append(s.dupla ? " dupla" : " solo")
                        .append(s.teste ? " TESTE" : "")
                        .append(" ").append(s.fase).append(" pos ")
                        .append(s.item() == null ? "-" : s.item().id())
                        .append(" sala ").append(s.sala).append("/").append(s.salas.size())
                        .append(" ").append(s.tempoMs / 1000L).append("s ")
                        .append(s.membros.values().stream()
                                .map(m -> m.nome + "(" + m.vidas + ")").toList());
            }
            return b.toString();
        })));
        // encerrar takes an id and an optional literal estornar. Both paths call encerrarAdmin and
        // differ only in the boolean refund flag.
        sub.then(Commands.m_82127_("encerrar").then(Commands.m_82129_("id", StringArgumentType.word())
                .executes(ctx -> com(ctx, n -> vazio(
                        n.encerrarAdmin(StringArgumentType.getString(ctx, "id"), false),
                        "encerrada (sem estorno)")))
                .then(Commands.m_82127_("estornar").executes(ctx -> com(ctx, n -> vazio(
                        n.encerrarAdmin(StringArgumentType.getString(ctx, "id"), true),
                        "encerrada com estorno"))))));
        adm.then(sub);

        // ---- fichas ----
        adm.then(Commands.m_82127_("ficha").then(Commands.m_82129_("jogador", StringArgumentType.word())
                .executes(ctx -> ficha(ctx, ""))
                .then(Commands.m_82127_("lab").executes(ctx -> ficha(ctx, "lab")))
                .then(Commands.m_82127_("marcos").executes(ctx -> ficha(ctx, "marcos")))
                .then(Commands.m_82127_("semana").executes(ctx -> ficha(ctx, "semana")))
                .then(Commands.m_82127_("resetar-semana").requires(s -> s.m_6761_(3)).executes(ctx -> com(ctx, n -> {
                    // resetar-semana needs a requires level of 3. The player argument is resolved
                    // through uuid, which also finds offline players who already have a ficha.
                    UUID u = uuid(n, StringArgumentType.getString(ctx, "jogador"));
                    if (u == null) return "jogador desconhecido";
                    Ficha f = n.fichas.ficha(u);
                    String sem = n.semana();
                    // The new block gets the current week id, so it counts as this week's block
                    // from the start.
                    f.semana = new Ficha.FichaSemana(); // zera o bloco da semana
                    f.semana.id = sem;
                    // Marks the ficha store as changed so the reset gets saved.
                    n.fichas.sujo();
                    // The reset is logged together with a value from the command source, so the
                    // change can be traced.
                    RealidadesLog.info("ficha {}: bloco da semana zerado por {}", f.nome,
                            ctx.getSource().m_81368_());
                    return "bloco da semana de " + f.nome + " zerado";
                })))));

        // ---- outbox de entregas ----
        adm.then(Commands.m_82127_("entregas")
                .then(Commands.m_82127_("listar").executes(ctx -> com(ctx, n -> entregas(n, null)))
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> com(ctx, n -> entregas(n,
                                        uuid(n, StringArgumentType.getString(ctx, "jogador")))))))
                .then(Commands.m_82127_("reenviar").executes(ctx -> com(ctx, n -> {
                    // Sums the counts returned by Entregas.reenviar over every account. sujo is
                    // called once after the loop, even when the total is 0.
                    int total = 0;
                    for (UUID u : n.fichas.contas()) {
                        total += Entregas.reenviar(n.fichas.ficha(u));
                    }
                    n.fichas.sujo();
                    return total + " entrega(s) voltaram a tentar";
                }))));

        // ---- ranking ----
        adm.then(Commands.m_82127_("ranking")
                .then(Commands.m_82127_("ver").then(Commands.m_82129_("quadro", StringArgumentType.word())
                        .executes(ctx -> com(ctx, n -> rankingVer(n,
                                StringArgumentType.getString(ctx, "quadro"), "")))
                        .then(Commands.m_82129_("semana", StringArgumentType.word())
                                .executes(ctx -> com(ctx, n -> rankingVer(n,
                                        StringArgumentType.getString(ctx, "quadro"),
                                        StringArgumentType.getString(ctx, "semana")))))))
                .then(Commands.m_82127_("pagar").then(Commands.m_82129_("semana", StringArgumentType.word())
                        .executes(ctx -> com(ctx, n -> {
                            // The week argument is uppercased with the root locale so lowercase
                            // input still matches the stored key.
                            String sem = StringArgumentType.getString(ctx, "semana").toUpperCase(Locale.ROOT);
                            // Returns null for a week that has no frozen ranking; the reply says
                            // it appears only after the week turn.
                            Ranking.Congelado c = n.reg.semana(sem);
                            if (c == null) return "sem congelado para " + sem + " (só depois da virada)";
                            // The reply reports the number of prizes pagarRanking says it created.
                            int criados = n.pagarRanking(c);
                            return criados + " prêmio(s) novo(s) criados (repetir não paga 2×)";
                        })))));

        // ---- hall ----
        adm.then(Commands.m_82127_("hall")
                .then(Commands.m_82127_("remover").requires(s -> s.m_6761_(3))
                        .then(Commands.m_82129_("quadro", StringArgumentType.word())
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .executes(ctx -> com(ctx, n -> {
                                            // The board key must map to a Quadro that is a Hall
                                            // board, and the player must resolve; any failure gets
                                            // the same generic reply.
                                            Quadro q = Quadro.porChave(StringArgumentType.getString(ctx, "quadro"));
                                            UUID u = uuid(n, StringArgumentType.getString(ctx, "jogador"));
                                            if (q == null || !q.hall() || u == null) {
                                                return "quadro do Hall ou jogador inválido";
                                            }
                                            // false means this player held no record on that
                                            // board, so nothing is saved.
                                            if (!n.hall.remover(q, u.toString())) {
                                                return "esse jogador não tem o recorde de " + q.chave();
                                            }
                                            // The Hall is written before the title check so that
                                            // the saved file matches memory.
                                            n.reg.gravarHall(n.hall);
                                            // sem nenhum outro recorde no Hall, o título sai
                                            if (!n.hall.dono(u.toString())) {
                                                // Queues a title-removal delivery with quantity 1.
                                                // The id is built from "adm" plus the current
                                                // milliseconds in base 36; for example 1000 ms gives
                                                // "admrs".
                                                n.entrega(u, IdsOp.tituloHallTirar("adm"
                                                        + Long.toString(System.currentTimeMillis(), 36)),
                                                        "titulo_tirar", RealidadesConfig.geral()
                                                        .ranking.tituloHall, 1L);
                                            }
                                            RealidadesLog.info("hall {}: recorde de {} removido por {}",
                                                    q.chave(), u, ctx.getSource().m_81368_());
                                            return "recorde removido (log)";
                                        }))))));

        // ---- mapa ----
        adm.then(Commands.m_82127_("mapa")
                .then(Commands.m_82127_("status").executes(ctx -> ok(ctx,
                        RealidadesInstalacao.status() + "\n " + RealidadesMapa.status(RealidadesServico.servidor()))))
                .then(Commands.m_82127_("instalar")
                        .executes(ctx -> ok(ctx, RealidadesInstalacao.instalar(null)))
                        .then(Commands.m_82129_("cenario", StringArgumentType.word())
                                .executes(ctx -> ok(ctx, RealidadesInstalacao.instalar(
                                        StringArgumentType.getString(ctx, "cenario"))))))
                // origem e entrada do cenário, com o tp pronto para copiar
                .then(Commands.m_82127_("ancora")
                        .then(Commands.m_82129_("cenario", StringArgumentType.word()).executes(ctx -> {
                            // Prints the origin truncated to whole blocks and the entry through
                            // coord. For example an entry of 408.46, 64.0, -12.96 prints "408.5 64
                            // -13", and the same text is reused in the tp line.
                            String c = StringArgumentType.getString(ctx, "cenario");
                            double[] o = RealidadesMapa.origem(c);
                            // Needs the server because the entry is resolved against it, while the
                            // origin comes from the map data alone.
                            double[] e = RealidadesMapa.entrada(RealidadesServico.servidor(), c);
                            String ex = coord(e[0]) + " " + coord(e[1]) + " " + coord(e[2]);
                            return ok(ctx, c + ": origem " + (long) o[0] + " " + (long) o[1] + " " + (long) o[2]
                                    + " · entrada " + ex
                                    + " · MARKERS " + (RealidadesMapa.temMarcadores(RealidadesServico.servidor(), c) ? "sim" : "NÃO")
                                    + " · tp: /execute in dragonminez:realidades run tp @s " + ex);
                        }))));

        // ---- bloco dev: só existe com -Ddragonminez.realidades.dev=true ----
        if (Boolean.getBoolean("dragonminez.realidades.dev")) {
            // Dev actions need a requires level of 4 as well as the system property being true
            // when registration ran.
            adm.then(Commands.m_82127_("dev").requires(s -> s.m_6761_(4))
                    .then(Commands.m_82127_("vencer-sala")
                            .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> com(ctx, n -> {
                                    UUID u = uuid(n, StringArgumentType.getString(ctx, "jogador"));
                                    if (u == null) return "jogador desconhecido";
                                    // devVencerSala follows the empty-means-success convention
                                    // handled by vazio.
                                    return vazio(n.devVencerSala(u),
                                            "[dev] a sala atual conta VENCIDA no próximo tique");
                                }))))
                    .then(Commands.m_82127_("dano-chefe")
                            // sem jogador = quem deu a ordem (jogador passa, console não)
                            .then(Commands.m_82129_("pct", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> com(ctx, n -> {
                                    // Without a player on the source the reply explains the
                                    // console form and does nothing.
                                    var p = ctx.getSource().m_230896_();
                                    return p == null ? "no console: dano-chefe <pct> <jogador>"
                                            : n.devDanoChefe(p.m_20148_(), IntegerArgumentType.getInteger(ctx, "pct"));
                                }))
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                    .executes(ctx -> com(ctx, n -> {
                                        UUID u = uuid(n, StringArgumentType.getString(ctx, "jogador"));
                                        if (u == null) return "jogador desconhecido";
                                        // Unlike the other Nucleo calls, the result of
                                        // devDanoChefe is shown as is, not passed through vazio.
                                        return n.devDanoChefe(u, IntegerArgumentType.getInteger(ctx, "pct"));
                                    }))))));
        }

        // ---- testes ----
        adm.then(Commands.m_82127_("teste")
                .then(Commands.m_82127_("cena").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> {
                            // Sends a scene-entry effect to the calling player only, at that
                            // player's position, with a JSON payload marked as a test.
                            ServerPlayer p = ctx.getSource().m_81375_();
                            RealidadesRede.enviarSempre(p, new RealidadesFxS2C(FxTipo.CENA_ENTRADA,
                                    StringArgumentType.getString(ctx, "id"), System.currentTimeMillis(),
                                    0, p.m_20185_(), p.m_20186_(), p.m_20189_(), 0f, "{\"teste\":true}"));
                            // Does not use com, so it works even when the Nucleo is missing.
                            return ok(ctx, "cena enviada (só para você)");
                        })))
                .then(Commands.m_82127_("regra").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> com(ctx, n -> {
                            // Finds the first reality whose rule matches and starts a test subida
                            // on its route with that reality.
                            String regra = StringArgumentType.getString(ctx, "id");
                            // só com uma realidade que use a regra
                            String[] alvo = realidadeDaRegra(regra);
                            // When no route reality, route final or errant uses the rule, the
                            // reply says so and no subida starts.
                            if (alvo == null) return "nenhuma realidade usa a regra " + regra;
                            // The returned array is {route key, reality id}, as built by
                            // realidadeDaRegra.
                            return vazio(n.testeSubida(ctx.getSource()
                                    .m_81375_().m_20148_(), alvo[0], alvo[1]),
                                    "subida de teste com " + alvo[1] + " (regra " + regra + ")");
                        }))))
                // sem rota = na máquina; com rota = nessa rota
                .then(Commands.m_82127_("divergencia").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> com(ctx, n -> vazio(n.testeDivergencia(
                                ctx.getSource().m_81375_().m_20148_(),
                                StringArgumentType.getString(ctx, "id"), "maquina"),
                                "subida de TESTE com a Divergência " + StringArgumentType.getString(ctx, "id")
                                        + " (máquina)")))
                        .then(Commands.m_82129_("rota", StringArgumentType.word())
                        .executes(ctx -> com(ctx, n -> vazio(n.testeDivergencia(
                                ctx.getSource().m_81375_().m_20148_(),
                                StringArgumentType.getString(ctx, "id"),
                                StringArgumentType.getString(ctx, "rota")),
                                "subida de TESTE com a Divergência " + StringArgumentType.getString(ctx, "id")))))))
                .then(Commands.m_82127_("subida").then(Commands.m_82129_("rota", StringArgumentType.word())
                        .executes(ctx -> com(ctx, n -> vazio(n.testeSubida(
                                ctx.getSource().m_81375_().m_20148_(),
                                StringArgumentType.getString(ctx, "rota"), ""),
                                "subida de TESTE começou (assistida, não paga)")))
                        .then(Commands.m_82129_("realidade", StringArgumentType.word())
                                .executes(ctx -> com(ctx, n -> vazio(n.testeSubida(
                                        ctx.getSource().m_81375_().m_20148_(),
                                        StringArgumentType.getString(ctx, "rota"),
                                        StringArgumentType.getString(ctx, "realidade")),
                                        "subida de TESTE (1 realidade) começou")))))));

        // ---- backup ----
        adm.then(Commands.m_82127_("backup").executes(ctx -> com(ctx, n -> {
            // Saves fichas right away so the backup copies the file as it currently is in memory.
            n.fichas.salvarJa(); // o backup leva o que está na memória
            // The backup is named from the current week, "-adm-" and the current milliseconds, so
            // two backups in the same week get different names.
            return n.reg.backup(n.fichas.arquivo(), n.semana() + "-adm-" + System.currentTimeMillis())
                    ? "backup feito (guarda 8)" : "backup falhou (log)";
        })));

        d.register(adm);
    }

    // ---- helpers ----

    static int com(CommandContext<CommandSourceStack> ctx, Acao acao) throws CommandSyntaxException {
        // Fetched anew on every call, so commands work as soon as the Nucleo appears, without
        // registering again.
        Nucleo n = RealidadesServico.nucleo();
        // The notice still goes through ok and returns 1, so the dispatcher counts it as run.
        if (n == null) return ok(ctx, "núcleo não está pronto (servidor subindo ou JVM desligada)");
        // Any exception from the action goes to the caller without a reply being sent.
        return ok(ctx, acao.rodar(n));
    }

    static int ok(CommandContext<CommandSourceStack> ctx, String msg) {
        // Sends the text as feedback to the source with the flag false. It returns 1 every time,
        // so refusals also count as success for the dispatcher.
        ctx.getSource().m_288197_(() -> Component.m_237113_("[Realidades] " + msg), false);
        return 1;
    }

    /**
     * Coordenada curta para copiar num /execute tp: até 1 casa decimal, sem a cauda de
     * float. 408.5 -> "408.5", 0.0 -> "0".
     */
    static String coord(double v) {
        // Rounds to tenths, then prints whole values with no decimal part. For example 12.96
        // becomes 13.0 and prints "13", and -0.04 rounds to 0 and prints "0".
        double r = Math.round(v * 10.0) / 10.0;
        return r == Math.rint(r) ? Long.toString((long) r)
                : String.format(Locale.ROOT, "%.1f", r);
    }

    static String vazio(String recusa, String sucesso) {
        // Both null and empty count as success; any other text is a refusal reason and gets the
        // "recusado: " prefix.
        return (recusa == null || recusa.isEmpty()) ? sucesso : "recusado: " + recusa;
    }

    static String status() {
        // Key and JVM state are always shown; the remaining sections need the Nucleo and are left
        // out when it is null.
        Nucleo n = RealidadesServico.nucleo();
        StringBuilder b = new StringBuilder();
        b.append("chave ").append(RealidadesChave.ativo() ? "LIGADA"
                        : RealidadesChave.montando() ? "esperando o mapa (" + InstalacaoPlano.fracao() + ")" : "desligada")
                .append(" · JVM ").append(RealidadesChave.jvm() ? "ok" : "DESLIGADA");
        if (n == null) return b.append(" · núcleo não pronto").toString();
        RotacaoSemana r = n.rotacao();
        int entregas = 0, contas = 0;
        // Counts all pending deliveries and the accounts that have at least one. For sizes 2, 0
        // and 1 the result is 3 deliveries in 2 accounts.
        for (UUID u : n.fichas.contas()) {
            int e = n.fichas.ficha(u).entregas.size();
            entregas += e;
            if (e > 0) contas++;
        }
        b.append(" · pausa ").append(n.estado.pausa ? "SIM" : "não")
                .append(" · semana ").append(r.semana()).append(" (índice ").append(r.indice()).append(")")
                .append(" · subidas ").append(n.subidas().size()).append("/")
                .append(RealidadesConfig.geral().tetos.subidasSimultaneas)
                .append(" · fila ").append(n.naFila())
                .append(" · economia ").append(Economia.registrada()
                        ? "registrada (" + Economia.fonte() + ")" : "AUSENTE")
                .append(" · entregas pendentes ").append(entregas).append(" em ").append(contas).append(" conta(s)")
                .append(" · módulos: ").append(RealidadesModulos.status())
                .append(" · mapa ").append(InstalacaoPlano.fracao())
                .append(RealidadesInstalacao.montando() ? " (instalando: /admrealidades mapa status)" : "");
        return b.toString();
    }

    /**
     * One-line rotation summary. When an index is both frozen and forced, only "(congelado)" is
     * shown, because the frozen check comes first.
     */
    static String semanaVer(Nucleo n) {
        RotacaoSemana r = n.rotacao();
        return r.semana() + " · índice " + r.indice()
                + (n.estado.congelado >= 0 ? " (congelado)" : n.estado.forcado >= 0 ? " (forçado)" : "")
                + " · divergência " + (r.divergencia().isEmpty() ? "-" : r.divergencia())
                + " · errante " + r.errante() + " (máquina " + r.posicaoErrante().get(Rota.MAQUINA)
                + ", magia " + r.posicaoErrante().get(Rota.MAGIA)
                + ", poder " + r.posicaoErrante().get(Rota.PODER) + ")"
                + " · rota da Dupla " + r.rotaDupla().chave()
                + " · vitrine " + r.vitrine()
                + " · semana real " + n.semanaReal();
    }

    /**
     * Resolves a player argument, first through RealidadesApiPonte and then by a case-insensitive
     * name match over cached fichas. The first match wins and null means unknown.
     */
    static UUID uuid(Nucleo n, String arg) {
        UUID id = RealidadesApiPonte.uuid(arg);
        if (id != null) return id;
        // offline: acha pelo nome do cache de fichas (só quem já jogou)
        for (UUID u : n.fichas.contas()) {
            if (arg.equalsIgnoreCase(n.fichas.ficha(u).nome)) return u;
        }
        return null;
    }

    /**
     * The variant is chosen by the literal that was used; an empty string gives the full summary.
     */
    static int ficha(CommandContext<CommandSourceStack> ctx, String variante) throws CommandSyntaxException {
        return com(ctx, n -> {
            UUID u = uuid(n, StringArgumentType.getString(ctx, "jogador"));
            if (u == null) return "jogador desconhecido";
            Ficha f = n.fichas.ficha(u);
            return switch (variante) {
                case "lab" -> f.nome + " · Lab " + f.lab.nivel + " (" + f.lab.xp + " XP) · Mk " + f.lab.mk;
                case "marcos" -> f.nome + " · marcos " + f.marcos.keySet()
                        + " · 1ªs " + f.primeiras + " · errantes " + f.errantesVencidas;
                case "semana" -> f.nome + " · " + RealidadesDados.GSON.toJson(f.semana);
                default -> f.nome + " · rotas " + RealidadesDados.GSON.toJson(f.rotas)
                        + " · recordes " + f.recordes
                        + " · entregas " + f.entregas.size() + " · estornos " + f.estornos.size()
                        + " · subida " + (n.subidaDe(u).isEmpty() ? "-" : n.subidaDe(u));
            };
        });
    }

    /**
     * A null so means every account, otherwise only that player. Accounts with no deliveries are
     * skipped, and the total counts the lines returned by Entregas.listar.
     */
    static String entregas(Nucleo n, UUID so) {
        StringBuilder b = new StringBuilder();
        int total = 0;
        for (UUID u : so == null ? n.fichas.contas() : List.of(so)) {
            Ficha f = n.fichas.ficha(u);
            if (f.entregas.isEmpty()) continue;
            b.append("\n ").append(f.nome).append(":");
            for (String linha : Entregas.listar(f)) {
                b.append("\n   ").append(linha);
                total++;
            }
        }
        // The count comes first and the detail lines built in b are appended after it.
        return total + " entrega(s) pendente(s)" + b;
    }

    /**
     * Hall boards show their single record. With no week argument the live ranking is shown; with
     * a week argument the frozen ranking for that week is shown.
     */
    static String rankingVer(Nucleo n, String quadroKey, String semana) {
        Quadro q = Quadro.porChave(quadroKey);
        if (q == null) return "quadro desconhecido (maquina, magia, poder, dupla, divergencia, hall_*)";
        if (q.hall()) {
            Ranking.Linha l = n.hall.recordes.get(q.chave());
            return l == null ? "sem recorde" : q.chave() + ": " + l.nome + " " + l.valor + " (" + l.subida + ")";
        }
        StringBuilder b = new StringBuilder();
        if (semana.isEmpty()) {
            List<Ranking.Linha> linhas = n.ranking.linhas(q);
            b.append(q.chave()).append(" (vivo ").append(n.ranking.semana).append("): ").append(linhas.size()).append(" linha(s)");
            // Only the first ten rows are printed, even though the header reports the full row
            // count.
            for (int i = 0; i < Math.min(10, linhas.size()); i++) {
                b.append("\n ").append(i + 1).append(". ").append(linhas.get(i).nome)
                        .append(linhas.get(i).parceiroNome.isEmpty() ? "" : " + " + linhas.get(i).parceiroNome)
                        .append(" ").append(linhas.get(i).valor);
            }
        } else {
            Ranking.Congelado c = n.reg.semana(semana.toUpperCase(Locale.ROOT));
            if (c == null) return "sem congelado para " + semana;
            List<Ranking.Posicao> linhas = c.quadros.getOrDefault(q.chave(), List.of());
            // Shows the first 12 hex characters of the SHA-256 of the signed JSON, so two frozen
            // copies can be compared at a glance.
            b.append(q.chave()).append(" (congelado ").append(c.semana).append(", sha256 ")
                    .append(Ranking.sha256(Ranking.jsonAssinado(c)).substring(0, 12)).append("…, pagos ")
                    .append(c.pagos).append(")");
            for (int i = 0; i < Math.min(10, linhas.size()); i++) b.append("\n ").append(linhas.get(i));
        }
        return b.toString();
    }

    /** A realidade que usa esta regra: das rotas, final de rota ou errante. */
    static String[] realidadeDaRegra(String regra) {
        // Search order: for each Rota, its realities first and then its final; after all routes,
        // the errants. The first match is returned.
        RealidadesConteudo conteudo = RealidadesModulos.conteudo();
        for (Rota r : Rota.values()) {
            for (String id : conteudo.realidades(r)) {
                if (regra.equals(conteudo.regra(id))) return new String[]{ r.chave(), id };
            }
            String fin = conteudo.finalDe(r);
            if (regra.equals(conteudo.regra(fin))) return new String[]{ r.chave(), fin };
        }
        for (String id : conteudo.errantes()) {
            // Errants are paired with the "maquina" route key for the test subida.
            if (regra.equals(conteudo.regra(id))) return new String[]{ "maquina", id };
        }
        return null; // nenhuma realidade usa essa regra
    }

    /** Tabela da Oficina: preço · teto atual · requisitos. */
    static String oficinaTabela() {
        // Items without levels print one line. Items with levels print a summary line and then one
        // line per level, found by the id "<item>_n<k>", so 3 levels give x_n1..x_n3.
        var of = RealidadesConfig.oficina();
        StringBuilder b = new StringBuilder("Oficina v" + of.versao + " · " + of.itens.size()
                + " itens (config/dragonminez/realidades/oficina.json; mude e use /admrealidades recarregar):");
        for (var it : of.itens) {
            if (!it.temNiveis()) { linhaOficina(b, " ", it); continue; }
            // item em degraus: a linha-mãe resume, cada degrau entra abaixo com a sua conta
            b.append("\n ").append(it.ativo ? "" : "[desligado] ").append(it.id)
                    .append(" [").append(it.aba).append("] ").append(it.niveis.size())
                    .append(" níveis (compra: ").append(it.id).append("_n1..")
                    .append(it.id).append("_n").append(it.niveis.size()).append(")");
            for (int n = 1; n <= it.niveis.size(); n++) {
                var degrau = RealidadesConfig.item(it.id + "_n" + n);
                // A level that cannot be found by its id is skipped without a notice, so the
                // summary's level count can be higher than the number of lines printed.
                if (degrau != null) linhaOficina(b, "   ", degrau);
            }
        }
        // The footer shows the Mk II and Mk III upgrade values and how many visuals are
        // configured.
        var m = of.melhoria;
        b.append("\n Melhoria Mk II ").append(m.mk2).append(" · Mk III ").append(m.mk3)
                .append(" · visuais: ").append(of.visual.size());
        return b.toString();
    }

    /**
     * Appends one item line with the given indent: price, limit, delivery and requirements.
     */
    private static void linhaOficina(StringBuilder b, String recuo, RealidadesConfig.Item it) {
        var lim = it.limite();
        b.append("\n").append(recuo).append(it.ativo ? "" : "[desligado] ").append(it.id)
                .append(" [").append(it.aba).append("] ").append(it.preco).append(" Vestígios · ")
                .append(lim.teto() > 0 ? lim.qtd + "/" + lim.periodo : "sem limite")
                .append(" · entrega ").append(it.entrega.tipo).append(" x").append(it.entrega.qtd);
        if (it.requisitos != null && !it.requisitos.isEmpty()) {
            b.append(" · requer");
            for (var r : it.requisitos) {
                // Each requirement prints its type, then ":id" when the id is non-empty and ">=n"
                // when n > 0. A type "lab" with an empty id and n 3 prints " lab>=3".
                b.append(" ").append(r.tipo).append(r.id == null || r.id.isEmpty() ? "" : ":" + r.id)
                        .append(r.n > 0 ? ">=" + r.n : "");
            }
        }
    }
}
