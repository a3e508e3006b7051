/*
 * Registers the player command /ranqueada and the staff command /admranq on a Brigadier
 * dispatcher, and turns each subcommand into calls on RanqServico, RanqAssistir, RanqPremios and
 * Placar. Handlers reply in chat and return 1 when the action went through and 0 when it was
 * refused. Most service calls report refusals as a text, where null or empty means success, and
 * the helpers simples and resp turn that into a warning or an ok line. Player handlers check that
 * a player sent the command and that the Ranqueada is active before touching the service. Both
 * trees share the static state held in RanqServico, such as the queue, live matches, accounts and
 * season data.
 */
package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.arenas.api.ChampionsPermissoes;
import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.ranqueada.nucleo.Ids;
import com.dragonminez.champions.ranqueada.nucleo.Placar;
import com.dragonminez.champions.ranqueada.nucleo.Plateia;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Comandos: /ranqueada (jogador) e /admranq (staff). */
final class RanqComandos {

    /**
     * Permission node checked, together with the value 2, by ChampionsPermissoes.staff on the
     * /admranq root, so it gates every staff subcommand at once.
     */
    static final String PERMISSAO = "champions.admin.ranqueada";

    private RanqComandos() {}

    /**
     * Player action whose returned text is a refusal key; simples treats null or an empty string
     * as success.
     */
    @FunctionalInterface private interface Acao { String fazer(ServerPlayer jogador); }

    /**
     * Where a queue argument is left out, the player branches default to "solo", and top defaults
     * to page 1. The page argument only accepts 1 to 10000, so top never gets a page below 1.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // ===================== Jogador =====================
        d.register(Commands.m_82127_("ranqueada")
                .executes(c -> ajuda(c.getSource()))
                .then(Commands.m_82127_("entrar")
                        .executes(c -> entrar(c, "solo"))
                        .then(Commands.m_82129_("fila", StringArgumentType.word())
                                .suggests((c, b) -> { b.suggest("solo"); b.suggest("times"); return b.buildFuture(); })
                                .executes(c -> entrar(c, StringArgumentType.getString(c, "fila")))))
                .then(Commands.m_82127_("sair").executes(c -> simples(c, RanqServico::sair, "ranqueada.ok.saiu")))
                .then(Commands.m_82127_("aceitar").executes(c -> simples(c, RanqServico::aceitar, "")))
                .then(Commands.m_82127_("recusar").executes(c -> simples(c, RanqServico::recusar, "")))
                .then(Commands.m_82127_("distante").executes(c -> simples(c, RanqServico::distante, "ranqueada.ok.distante")))
                .then(Commands.m_82127_("top")
                        .executes(c -> top(c.getSource(), "solo", 1))
                        .then(Commands.m_82129_("fila", StringArgumentType.word())
                                .suggests((c, b) -> { b.suggest("solo"); b.suggest("times"); return b.buildFuture(); })
                                .executes(c -> top(c.getSource(), StringArgumentType.getString(c, "fila"), 1))
                                .then(Commands.m_82129_("pagina", IntegerArgumentType.integer(1, 10000))
                                        .executes(c -> top(c.getSource(), StringArgumentType.getString(c, "fila"),
                                                IntegerArgumentType.getInteger(c, "pagina"))))))
                .then(Commands.m_82127_("eu")
                        .executes(c -> eu(c.getSource(), "solo"))
                        .then(Commands.m_82129_("fila", StringArgumentType.word())
                                .executes(c -> eu(c.getSource(), StringArgumentType.getString(c, "fila")))))
                .then(Commands.m_82127_("assistir")
                        .executes(c -> assistir(c, ""))
                        .then(Commands.m_82127_("sair")
                                .executes(c -> { ServerPlayer jogador = c.getSource().m_230896_();
                                    // Returns 1 only when the source is a player and
                                    // RanqAssistir.sair reports that it removed them from the
                                    // audience; console or a player not watching gets 0.
                                    return jogador != null && RanqAssistir.sair(jogador, true) ? 1 : 0; }))
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggests the names of the players in every match currently
                                    // in RanqServico.EM_JOGO, so the list follows the live matches
                                    // at the moment of typing.
                                    for (RanqServico.EmJogo p : RanqServico.EM_JOGO.values())
                                        for (String nome : p.nomes.values()) b.suggest(nome);
                                    return b.buildFuture();
                                })
                                .executes(c -> assistir(c, StringArgumentType.getString(c, "jogador")))))
        );

        // ===================== Staff =====================
        d.register(Commands.m_82127_("admranq")
                .requires(s -> ChampionsPermissoes.staff(s, PERMISSAO, 2))
                .executes(c -> admAjuda(c.getSource()))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    // havia limite de plateia posto a quente antes de recarregar?
                    boolean limiteQuente = RanqAssistir.LIMITES.global() != null
                            || RanqAssistir.LIMITES.acimaPosto() != null;
                    // Checked before the reload so the reply can say afterwards that a limit set
                    // at runtime was replaced by the file values.
                    String dono = RanqServico.recarregar();
                    // The reload result is either a language key, recognised by the "ranqueada."
                    // prefix and shown translated, or plain text shown as is.
                    ok(c.getSource(), dono.startsWith("ranqueada.")
                            ? Component.m_237115_(dono) : Component.m_237113_(dono));
                    // The audience summary is only added when the Ranqueada is still active after
                    // the reload.
                    if (RanqServico.ativa()) ok(c.getSource(), Component.m_237113_(
                            "plateia: " + RanqAssistir.resumoLimite()
                            + (limiteQuente ? " (o limite posto a quente saiu: vale o ranqueada.json)" : "")));
                    // Records in the service log which source did the reload, after the reply has
                    // been sent.
                    RanqServico.registrar("recarregar por " + c.getSource().m_81368_());
                    return 1;
                }))
                .then(Commands.m_82127_("plateia")
                        .executes(c -> plateia(c.getSource(), ""))
                        .then(Commands.m_82129_("pedido", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // Copies into an ArrayList because List.of is immutable and
                                    // the live matches are appended below.
                                    List<String> sugestoes = new ArrayList<>(List.of(
                                            "sem-limite", "padrao", "0", "10", "16", "24",
                                            "acima sim", "acima nao", "acima padrao"));
                                    for (RanqServico.EmJogo p : RanqServico.EM_JOGO.values()) {
                                        // For each live match, adds the "#n" forms so staff can
                                        // set or clear a per-match limit for that match number.
                                        sugestoes.add("sem-limite #" + p.n);
                                        sugestoes.add("padrao #" + p.n);
                                    }
                                    return SharedSuggestionProvider.m_82970_(sugestoes, b);
                                })
                                .executes(c -> plateia(c.getSource(),
                                        StringArgumentType.getString(c, "pedido")))))
                .then(Commands.m_82127_("log")
                        .executes(c -> log(c.getSource(), 10))
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 50))
                                .executes(c -> log(c.getSource(), IntegerArgumentType.getInteger(c, "n")))))
                .then(Commands.m_82127_("anular")
                        .then(Commands.m_82129_("partida", LongArgumentType.longArg(1))
                                .executes(c -> {
                                    // RanqServico.resumoAnular is read only after anular has run,
                                    // so the success text shows what this call left there; an
                                    // empty value prints "nenhum".
                                    String r = RanqServico.anular(LongArgumentType.getLong(c, "partida"),
                                            c.getSource().m_81368_());
                                    return resp(c.getSource(), r, "partida anulada: PDL e nota devolvidos, "
                                            + "pontos de clã retirados, Louros: "
                                            + (RanqServico.resumoAnular.isEmpty()
                                               ? "nenhum" : RanqServico.resumoAnular)
                                            + " (a Glória não volta; repetir o comando só completa o que faltou)");
                                })))
                .then(Commands.m_82127_("ajustar")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("fila", StringArgumentType.word())
                                        .then(Commands.m_82129_("alvo", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    // A profile argument can resolve to several
                                                    // profiles; ajustar and tirar act only on the first
                                                    // one the iterator gives, while liberar loops over
                                                    // all of them.
                                                    GameProfile alvo = GameProfileArgument.m_94590_(c, "jogador")
                                                            .iterator().next();
                                                    // The queue text goes through Ids.fila, and the rest
                                                    // of the line is passed whole as the adjustment
                                                    // target for RanqServico.ajustar to parse.
                                                    String r = RanqServico.ajustar(alvo.getId(), alvo.getName(),
                                                            Ids.fila(StringArgumentType.getString(c, "fila")),
                                                            StringArgumentType.getString(c, "alvo"));
                                                    return resp(c.getSource(), r, "ajustado");
                                                })))))
                .then(Commands.m_82127_("tirar")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .executes(c -> {
                                    // Only the first resolved profile is taken out of the queue;
                                    // the ok text says this carries no penalty.
                                    GameProfile alvo = GameProfileArgument.m_94590_(c, "jogador").iterator().next();
                                    return resp(c.getSource(), RanqServico.tirar(alvo.getId()),
                                            "tirado da fila (sem punição)");
                                })))
                .then(Commands.m_82127_("liberar")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .executes(c -> liberar(c, true))))
                .then(Commands.m_82127_("travar")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .executes(c -> liberar(c, false))))
                .then(Commands.m_82127_("corte")
                        .executes(c -> resp(c.getSource(), RanqServico.corteAgora(),
                                "corte feito: Solo " + RanqServico.global.corteSolo + " / Times "
                                + RanqServico.global.corteTimes)))
                .then(Commands.m_82127_("temporada")
                        .then(Commands.m_82127_("encerrar")
                                .executes(c -> {
                                    // Without the "confirmar" word this branch only warns with the
                                    // current season and returns 0, so a single command can never
                                    // close the season by accident.
                                    c.getSource().m_81352_(Component.m_237113_("Isto encerra a temporada "
                                            + RanqServico.global.temporada + " AGORA (prêmios e virada). Para fazer: /admranq temporada encerrar confirmar"));
                                    return 0; })
                                .then(Commands.m_82127_("confirmar")
                                        .executes(c -> {
                                            // The log entry is written before encerrarTemporada
                                            // runs, so it exists even when the service refuses the
                                            // closing.
                                            RanqServico.registrar("temporada encerrada pela staff: "
                                                    + c.getSource().m_81368_());
                                            return resp(c.getSource(), RanqServico.encerrarTemporada(),
                                                    "temporada encerrada; a nova começou");
                                        }))))
                .then(Commands.m_82127_("pendentes")
                        .executes(c -> { ok(c.getSource(), Component.m_237113_(
                                RanqPremios.quantos() + " pagamento(s) guardado(s); "
                                + RanqServico.COM_DIVIDA.size() + " conta(s) devendo Louros de partida anulada; "
                                + "Skript " + (RanqPremios.configurado() ? "ligado" : "DESLIGADO")));
                                return 1; }))
        );
    }

    // ---------------- Respostas ----------------

    /** Ação simples do jogador: recusa vira aviso; sucesso manda a chave de ok (se houver) e o estado. */
    private static int simples(CommandContext<CommandSourceStack> c, Acao a, String okChave) {
        // Console or other non-player sources get 0 with no message.
        ServerPlayer jogador = c.getSource().m_230896_();
        if (jogador == null) return 0;
        if (!RanqServico.ativa()) {
            RanqSync.aviso(jogador, "ranqueada.recusa.desligada");
            return 0;
        }
        // The action only runs once the source is a player and the Ranqueada is active; after
        // success the ok key, if any, is sent and then the player's state is refreshed.
        String recusa = a.fazer(jogador);
        if (recusa != null && !recusa.isEmpty()) { RanqSync.recusa(jogador, recusa); return 0; }
        // aceitar and recusar pass an empty ok key, so on success they only send the refreshed
        // state.
        if (!okChave.isEmpty()) RanqSync.aviso(jogador, okChave);
        RanqSync.estado(jogador);
        return 1;
    }

    /**
     * Same gate as simples, but the confirmation carries the translated queue name built from
     * Ids.filaId of the parsed queue.
     */
    private static int entrar(CommandContext<CommandSourceStack> c, String filaTexto) {
        ServerPlayer jogador = c.getSource().m_230896_();
        if (jogador == null) return 0;
        if (!RanqServico.ativa()) {
            RanqSync.aviso(jogador, "ranqueada.recusa.desligada");
            return 0;
        }
        int fila = Ids.fila(filaTexto);
        String recusa = RanqServico.entrar(jogador, fila);
        // Success is an empty refusal text; any other text is sent to the player as a refusal and
        // nothing else happens.
        if (!recusa.isEmpty()) { RanqSync.recusa(jogador, recusa); return 0; }
        RanqSync.aviso(jogador, "ranqueada.ok.entrou", Component.m_237115_(
                "ranqueada.fila." + Ids.filaId(fila)));
        RanqSync.estado(jogador);
        return 1;
    }

    /**
     * An empty name is passed when no player was typed, leaving the choice of what to watch to
     * RanqAssistir.assistir.
     */
    private static int assistir(CommandContext<CommandSourceStack> c, String nome) {
        ServerPlayer jogador = c.getSource().m_230896_();
        if (jogador == null) return 0;
        if (!RanqServico.ativa()) {
            RanqSync.aviso(jogador, "ranqueada.recusa.desligada");
            return 0;
        }
        return RanqAssistir.assistir(jogador, nome) ? 1 : 0;
    }

    private static int ajuda(CommandSourceStack s) {
        s.m_243053_(Component.m_237119_().m_7220_(RanqSync.prefixo()).m_7220_(Component.m_237115_("ranqueada.ajuda")
                .m_130940_(ChatFormatting.YELLOW)));
        return 1;
    }

    // ---------------- Placar ----------------

    static int top(CommandSourceStack s, String filaTexto, int pagina) {
        if (!RanqServico.ativa()) {
            s.m_81352_(Component.m_237115_("ranqueada.recusa.desligada"));
            return 0;
        }
        RanqRegras reg = RanqServico.regras();
        int fila = Ids.fila(filaTexto);
        List<Placar.Linha> ordem = RanqServico.ordem(fila);
        ServerPlayer jogador = s.m_230896_();
        // A console source gets an empty id, which the ordering rows are compared against to
        // highlight the sender and find their own position.
        String eu = jogador == null ? "" : jogador.m_20149_();
        Placar.Pagina pag = Placar.pagina(ordem, Placar.filtro("todos"), pagina - 1, 10, eu, reg.pdl.porDivisao);

        // The header shows the page back as 1-based, with the page count and the total number of
        // rows.
        s.m_243053_(Component.m_237119_().m_7220_(RanqSync.prefixo()).m_7220_(
                Component.m_237110_("ranqueada.top.cabecalho",
                        Component.m_237115_("ranqueada.fila." + Ids.filaId(fila)),
                        pag.pagina() + 1, pag.paginas(), pag.total())
                        .m_130940_(ChatFormatting.GOLD)));
        if (pag.linhas().isEmpty()) {
            s.m_243053_(Component.m_237115_("ranqueada.top.vazio").m_130940_(ChatFormatting.GRAY));
        }
        // Each row is drawn by linhaChat, highlighted when its uuid matches the sender's.
        for (Placar.Linha l : pag.linhas()) s.m_243053_(linhaChat(l, l.uuid().equals(eu)));
        if (jogador != null) {
            if (pag.eu() != null) {
                MutableComponent msg = Component.m_237110_("ranqueada.top.voce",
                        pag.eu().pos(), elo(pag.eu()), pag.eu().pdl())
                        .m_130940_(ChatFormatting.YELLOW);
                // When the player right above is celestial and the sender is not, PDL alone cannot
                // close the gap, so the line shows the cutoff hour from the rules instead of the
                // missing PDL.
                if (pag.acima() != null && pag.acima().celestial() && !pag.eu().celestial()) {
                    msg.m_130946_(" ").m_7220_(Component.m_237110_("ranqueada.top.falta_corte",
                                    reg.celestial.hora).m_130940_(ChatFormatting.GRAY));
                } else if (pag.acima() != null) {
                    msg.m_130946_(" ").m_7220_(Component.m_237110_("ranqueada.top.falta",
                                    pag.faltaPdl(), pag.acima().nome()).m_130940_(ChatFormatting.GRAY));
                }
                s.m_243053_(msg);
            } else {
                // A player with no row in this queue gets a note that they are not on the board.
                s.m_243053_(Component.m_237115_("ranqueada.top.fora").m_130940_(ChatFormatting.GRAY));
            }
        }
        MutableComponent nav = Component.m_237119_();
        // Previous-page button: the 0-based index equals the 1-based number of the page before. On
        // index 2 (page 3) it runs "/ranqueada top solo 2"; the next button below uses index + 2,
        // so "/ranqueada top solo 4".
        if (pag.pagina() > 0) {
            nav.m_7220_(RanqSync.botao("ranqueada.top.anterior",
                    "/ranqueada top " + Ids.filaId(fila) + " " + pag.pagina(), ChatFormatting.AQUA)).m_130946_(" ");
        }
        if (pag.pagina() + 1 < pag.paginas()) {
            nav.m_7220_(RanqSync.botao("ranqueada.top.proxima",
                    "/ranqueada top " + Ids.filaId(fila) + " " + (pag.pagina() + 2), ChatFormatting.AQUA));
        }
        // The navigation line is sent only when at least one button was added to it.
        if (!nav.m_7360_().isEmpty()) s.m_243053_(nav);
        return 1;
    }

    /** Patente legível por chave de idioma, com o romano da divisão quando o elo tem divisões. */
    static Component elo(Placar.Linha l) {
        // A celestial row always shows the celestial rank, whatever its step; other rows map the
        // step to a rank and, if the rank has divisions, to a Roman division number.
        Elo elo = l.celestial() ? Elo.CELESTIAL : Elo.doDegrau(l.degrau());
        MutableComponent t = Component.m_237115_(elo.chave());
        if (elo.temDivisoes()) t.m_130946_(" " + Elo.romano(Elo.divisaoDoDegrau(l.degrau())));
        // Masking with 0xffffff keeps only the low 24 RGB bits of the rank colour, dropping any
        // high byte.
        return t.m_130938_(s -> s.m_178520_(elo.cor() & 0xffffff));
    }

    private static Component linhaChat(Placar.Linha l, boolean eu) {
        // "%-3d" pads the position to at least three characters aligned left, so position 7 prints
        // "#7   " and the columns line up up to 999.
        MutableComponent nome = Component.m_237113_(String.format(Locale.ROOT, "#%-3d ", l.pos()))
                .m_130940_(eu ? ChatFormatting.YELLOW : ChatFormatting.GRAY);
        nome.m_7220_(elo(l)).m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237110_("ranqueada.ui.pdl_curto", l.pdl())
                        .m_130940_(ChatFormatting.GRAY)).m_130946_("  ");
        nome.m_7220_(Component.m_237113_(l.nome()).m_130940_(eu ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
        if (!l.claTag().isEmpty()) nome.m_7220_(Component.m_237113_(" [" + l.claTag() + "]").m_130940_(ChatFormatting.DARK_AQUA));
        // A streak marker is added only from 3 in a row; shorter streaks are not shown.
        if (l.sequencia() >= 3) nome.m_7220_(Component.m_237113_(" ▲" + l.sequencia()).m_130940_(ChatFormatting.GOLD));
        return nome;
    }

    /**
     * Console and a disabled Ranqueada both return 0 without any message.
     */
    private static int eu(CommandSourceStack s, String filaTexto) {
        ServerPlayer jogador = s.m_230896_();
        if (jogador == null || !RanqServico.ativa()) return 0;
        int fila = Ids.fila(filaTexto);
        ContaRanq conta = RanqServico.conta(jogador.m_20148_(), jogador.m_36316_().getName());
        ContaRanq.EstadoFila est = conta.fila(fila);
        // A player still in placement sees how many placement matches they have played out of the
        // number the season rules require, and the command still counts as done.
        if (!est.colocado) {
            RanqSync.aviso(jogador, "ranqueada.eu.colocacao", est.colocacao,
                    RanqServico.regras().temporada.colocacaoPartidas);
            return 1;
        }
        Elo elo = est.elo();
        MutableComponent patente = Component.m_237115_(elo.chave())
                .m_130938_(t -> t.m_178520_(elo.cor() & 0xffffff));
        // The Roman division is added only for ranks that have divisions, as in elo.
        if (elo.temDivisoes()) patente.m_130946_(" " + Elo.romano(est.divisao()));
        // The position text comes from RanqServico.posicaoTexto using the account's uuid and the
        // queue id.
        RanqSync.aviso(jogador, "ranqueada.eu.linha", patente, est.pdl, est.vitorias, est.derrotas,
                est.sequencia, RanqServico.posicaoTexto(conta.uuid, Ids.filaId(fila)));
        return 1;
    }

    // ---------------- Staff ----------------

    private static int admAjuda(CommandSourceStack s) {
        ok(s, Component.m_237113_("/admranq status | recarregar | log [n] | anular <partida> | "
                + "ajustar <jogador> <solo|times> <elo:div pdl | +N | -N> | tirar <jogador> | "
                + "liberar <jogador> | travar <jogador> | corte | temporada encerrar confirmar | "
                + "pendentes | plateia [<n|0|sem-limite|padrao> [#partida]] | plateia acima <sim|nao|padrao>"));
        return 1;
    }

    /** A plateia: ver, trocar o limite (geral ou de uma partida), ou o "acima". O aviso de plateia
     *  desligada vem antes do resumo. */
    private static int plateia(CommandSourceStack s, String pedido) {
        // Plateia.lerPedido parses the whole text into an action: "erro", "ver", "acima", "padrao"
        // or a limit, with an optional match number.
        Plateia.PedidoLimite dec = Plateia.lerPedido(pedido);
        String por = s.m_81368_();
        switch (dec.acao()) {
            case "erro" -> {
                s.m_81352_(Component.m_237113_(dec.erro()
                        + " · /admranq plateia [<n|0|sem-limite|padrao> [#partida]] | plateia acima <sim|nao|padrao>"));
                return 0;
            }
            case "ver" -> { }
            // For "acima", a negative value clears the setting back to the file value, 1 sets it
            // to true and any other value sets it to false.
            case "acima" -> RanqAssistir.definirAcima(dec.valor() < 0 ? null : dec.valor() == 1, por);
            case "padrao" -> { // limpa o limite geral ou o da partida indicada
                // A match number of zero or below means the general limit; clearing that one
                // always counts as done.
                if (dec.partida() <= 0) {
                    RanqAssistir.limparLimite(por);
                } else if (!RanqAssistir.limparLimite(dec.partida(), por)) {
                    s.m_81352_(Component.m_237113_(
                            "a #" + dec.partida() + " não tem limite próprio (ou não está no ar)"));
                    return 0;
                }
            }
            default -> { // <n|0|sem-limite> [#partida]
                // A match number above zero targets that live match, otherwise the general limit
                // is changed.
                boolean ok = dec.partida() > 0
                        ? RanqAssistir.definirLimite(dec.partida(), dec.valor(), por)
                        : RanqAssistir.definirLimite(dec.valor(), por);
                if (!ok) {
                    // On failure the reply says the Ranqueada is off when it is inactive;
                    // otherwise it names the match as not live.
                    s.m_81352_(Component.m_237113_(!RanqServico.ativa()
                            ? "a Ranqueada está desligada" : "a luta #" + dec.partida() + " não está no ar"));
                    return 0;
                }
            }
        }
        // Every successful path, "ver" included, ends with this summary; the closed-audience note
        // comes first when assistir.ativo is false.
        ok(s, Component.m_237113_("plateia "
                + (RanqServico.regras().assistir.ativo ? "" : "DESLIGADA (assistir.ativo: false) · ")
                + RanqAssistir.resumoLimite() + " · "
                + RanqAssistir.REG.total() + " assistindo agora"));
        return 1;
    }

    private static int status(CommandSourceStack s) {
        RanqRegras reg = RanqServico.regras();
        // Reads the sizes of the service collections and the global season, cutoff and payment
        // data into one status line, including the arena chosen for each format and the last
        // config warning if there is one.
        int naFila = RanqServico.NA_FILA.size();
        ok(s, Component.m_237113_("Ranqueada " + (reg.ativa ? "LIGADA" : "DESLIGADA")
                + (RanqConfig.temArquivo() ? "" : " (sem ranqueada.json: padrões)")
                + " · temporada " + RanqServico.global.temporada
                + " até " + RanqServico.global.temporadaFim
                + " · " + RanqServico.CONTAS.size() + " conta(s) · " + naFila + " na fila"
                + " · " + RanqServico.ENCONTRADAS.size() + " cartão(ões) · "
                + RanqServico.EM_JOGO.size() + " luta(s) no ar (cota " + reg.partida.maxSimultaneas + ")"
                + " · corte Solo " + RanqServico.global.corteSolo
                + " / Times " + RanqServico.global.corteTimes
                + " · pagamentos guardados " + RanqPremios.quantos()
                + " · Skript " + (RanqPremios.configurado() ? "ligado" : "DESLIGADO")
                + " · arenas 1v1 " + RanqMundo.arena(reg, "1v1", 1, 0)
                + ", 2v2 " + RanqMundo.arena(reg, "2v2", 2, 0)
                + ", 3v3 " + RanqMundo.arena(reg, "3v3", 3, 0)
                + " · plateia " + (reg.assistir.ativo
                        ? RanqAssistir.REG.total() + " assistindo (" + RanqAssistir.resumoLimite()
                                + ", chat " + reg.assistir.chat + ")"
                        : "FECHADA")
                + (RanqConfig.ultimoAviso().isEmpty() ? "" : " · AVISO: " + RanqConfig.ultimoAviso())));
        return 1;
    }

    /**
     * Prints the last n recorded matches, oldest first. With 25 records and n = 10, de is 15 and
     * records 15 to 24 are shown; with fewer records than n, de is clamped to 0 and all are shown.
     */
    private static int log(CommandSourceStack s, int n) {
        List<RanqDados.Registro> todos = RanqServico.PARTIDAS;
        int de = Math.max(0, todos.size() - n);
        for (int i = de; i < todos.size(); i++) {
            RanqDados.Registro r = todos.get(i);
            // A voided match shows its note instead of a winner, and matches that gave no PDL are
            // tagged "[0 PDL]".
            StringBuilder sb = new StringBuilder("#" + r.n + " " + r.formato + " " + r.motivo
                    + (r.anulada ? " ANULADA (" + r.nota + ")" : " venceu " + r.vencedor)
                    + (r.semValor ? " [0 PDL]" : "") + ": ");
            // Each side lists its name, V or D, and PDL before and after the match.
            for (RanqDados.Lado l : r.jogadores) {
                sb.append(l.nome).append(l.venceu ? "(V " : "(D ")
                        .append(l.pdlAntes).append("→").append(l.pdlDepois).append(") ");
            }
            ok(s, Component.m_237113_(sb.toString()));
        }
        if (todos.isEmpty()) ok(s, Component.m_237113_("nenhuma partida registrada ainda"));
        return 1;
    }

    /**
     * Unlike ajustar and tirar, this loops over every resolved profile, sets the flag on each
     * account and marks it for saving through suja, then logs each change with the source's name.
     */
    private static int liberar(CommandContext<CommandSourceStack> c, boolean liberada) throws CommandSyntaxException {
        for (GameProfile alvo : GameProfileArgument.m_94590_(c, "jogador")) {
            ContaRanq conta = RanqServico.conta(alvo.getId(), alvo.getName());
            conta.liberada = liberada;
            RanqServico.suja(conta);
            RanqServico.registrar((liberada ? "portão liberado para " : "portão de volta para ")
                    + alvo.getName() + " por " + c.getSource().m_81368_());
        }
        // One reply is sent after the loop, whatever the number of profiles changed.
        ok(c.getSource(), Component.m_237113_(liberada
                ? "portão liberado (saga e conta nova não travam mais)" : "portão de volta ao normal"));
        return 1;
    }

    // ---------------- Helpers ----------------

    /** Unifica o resultado em string: null ou vazio = ok, texto = recusa mostrada como erro. */
    private static int resp(CommandSourceStack s, String resultado, String okInline) {
        // Any non-empty text is a refusal shown to the source and returns 0; null or empty prints
        // okInline with the prefix and returns 1.
        if (resultado != null && !resultado.isEmpty()) {
            s.m_81352_(Component.m_237113_(resultado));
            return 0;
        }
        ok(s, Component.m_237113_(okInline));
        return 1;
    }

    private static void ok(CommandSourceStack s, Component msg) {
        // Every staff ok message gets the gold "[Ranqueada] " prefix; the text is built inside a
        // supplier given to the source.
        s.m_288197_(() -> Component.m_237113_("[Ranqueada] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(msg), false);
    }

    /** UUID a partir do texto: null, não exceção, quando inválido. */
    static UUID uuid(String texto) {
        try {
            return UUID.fromString(texto);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
