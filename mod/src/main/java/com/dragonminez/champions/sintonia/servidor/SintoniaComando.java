/*
 * Registers two Brigadier command trees on the Forge command-registration event: a
 * permission-gated admin tree that inspects or edits any online player's Sintonia progress, and a
 * player tree that acts on the caller. Each handler resolves its target player first, then replies
 * with an error and returns 0 when the player is missing or no state exists. Otherwise it reads
 * the config from Sintonia.cfg() and the state through SintoniaServico. Editing handlers change
 * the SintoniaEstado in place, then mirror the skill and resend the state so the client sees the
 * change, and report 1 on success.
 */
package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.sintonia.Sintonia;
import com.dragonminez.champions.sintonia.logica.Progressao;
import com.dragonminez.champions.sintonia.logica.Selo;
import com.dragonminez.champions.sintonia.logica.SintoniaConfig;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.common.stats.StatsData;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SintoniaComando {
    private SintoniaComando() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // A single argument node, attached only under "provar"; every other branch builds its own
        // "jogador" node, so alvo(ctx) reads the same argument name throughout.
        RequiredArgumentBuilder<CommandSourceStack, String> alvo =
                Commands.m_82129_("jogador", StringArgumentType.word());
        // Admin tree: only sources passing the level-2 check reach these subcommands. Brigadier
        // enforces the ranges before any handler runs: grau 0 to 3, pontos 0 to 100000, prova 0 or
        // 1.
        event.getDispatcher().register(Commands.m_82127_("dmzsintonia")
                .requires(origem -> origem.m_6761_(2))
                .then(Commands.m_82127_("recarregar")
                        .executes(ctx -> recarregar(ctx.getSource())))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("ver")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> ver(ctx.getSource(), alvo(ctx), true))))
                .then(Commands.m_82127_("grau")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("selo", StringArgumentType.word())
                                        .then(Commands.m_82129_("valor", IntegerArgumentType.integer(0, 3))
                                                .executes(ctx -> mexer(ctx, "grau"))))))
                .then(Commands.m_82127_("pontos")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("selo", StringArgumentType.word())
                                        .then(Commands.m_82129_("pontos",
                                                        DoubleArgumentType.doubleArg(0, 100000))
                                                .executes(ctx -> mexer(ctx, "pontos"))))))
                .then(Commands.m_82127_("prova")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("valor", IntegerArgumentType.integer(0, 1))
                                        .executes(ctx -> mexer(ctx, "prova")))))
                .then(Commands.m_82127_("espera")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> mexer(ctx, "espera"))))
                .then(Commands.m_82127_("zerar")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> mexer(ctx, "zerar"))))
                .then(Commands.m_82127_("conceder")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> mexer(ctx, "conceder"))))
                .then(Commands.m_82127_("licao")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(ctx -> comecar(ctx.getSource(), alvo(ctx),
                                                StringArgumentType.getString(ctx, "id"))))))
                .then(Commands.m_82127_("provar")
                        .then(alvo.executes(ctx -> comecar(ctx.getSource(), alvo(ctx), "prova")))));

        // Player tree with no permission check: each branch targets the calling player rather than
        // a named one.
        event.getDispatcher().register(Commands.m_82127_("sintonia")
                .executes(ctx -> ver(ctx.getSource(), ctx.getSource().m_81375_(), false))
                .then(Commands.m_82127_("licao")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> comecar(ctx.getSource(), ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("prova")
                        .executes(ctx -> comecar(ctx.getSource(), ctx.getSource().m_81375_(), "prova")))
                .then(Commands.m_82127_("desistir")
                        .executes(ctx -> {
                            // True only when the caller had a session to abandon; otherwise the
                            // refusal key is sent and the command reports 0.
                            boolean tinha = SintoniaServico.desistir(ctx.getSource().m_81375_());
                            if (!tinha) {
                                ctx.getSource().m_81352_(
                                        Component.m_237115_("sintonia.recusa.sem_sessao"));
                            }
                            return tinha ? 1 : 0;
                        })));
    }

    /**
     * Looks up an online player by the exact "jogador" argument; callers treat a null result as
     * "player not found".
     */
    private static ServerPlayer alvo(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().m_81377_().m_6846_()
                .m_11255_(StringArgumentType.getString(ctx, "jogador"));
    }

    /**
     * Read-only report of the loaded config: presence and active flags, the file path, and the
     * last load error only when it is non-null and non-empty.
     */
    private static int status(CommandSourceStack origem) {
        SintoniaConfig cfg = Sintonia.cfg();
        origem.m_288197_(() -> Component.m_237113_(
                "sintonia.json: presente=" + cfg.presente + " ativo=" + cfg.ativo
                        + " (" + Sintonia.arquivo() + ")"
                        + (Sintonia.ultimoErro() == null || Sintonia.ultimoErro().isEmpty()
                        ? "" : " erro: " + Sintonia.ultimoErro())), false);
        return 1;
    }

    /**
     * On a rejected reload the error is reported and no player is touched; cfg is read after the
     * reload, so the success line shows the new flags.
     */
    private static int recarregar(CommandSourceStack origem) {
        String erro = Sintonia.recarregar();
        SintoniaConfig cfg = Sintonia.cfg();
        if (erro != null) {
            origem.m_81352_(Component.m_237113_(
                    "sintonia.json recusado (ficou o anterior): " + erro));
            return 0;
        }
        origem.m_288197_(() -> Component.m_237113_(
                "sintonia.json: presente=" + cfg.presente + " ativo=" + cfg.ativo
                        + " (" + Sintonia.arquivo() + ")"), true);
        // Reenvia o estado a todos os jogadores conectados.
        for (ServerPlayer p : origem.m_81377_().m_6846_().m_11314_()) {
            SintoniaServico.espelharSkill(p, SintoniaServico.dados(p));
            SintoniaServico.enviarEstado(p, true);
        }
        return 1;
    }

    /**
     * The key "prova" starts the trial; any other key is treated as a lesson id. A non-null result
     * is a refusal suffix, turned into the translation key "sintonia.recusa.<suffix>".
     */
    private static int comecar(CommandSourceStack origem, ServerPlayer j, String chave) {
        if (j == null) {
            origem.m_81352_(Component.m_237113_("jogador não encontrado"));
            return 0;
        }
        String recusa = "prova".equals(chave)
                ? SintoniaServico.iniciarProva(j)
                : SintoniaServico.iniciarLicao(j, chave);
        if (recusa != null) {
            origem.m_81352_(Component.m_237115_("sintonia.recusa." + recusa));
            return 0;
        }
        return 1;
    }

    /**
     * Prints one line per seal, three lesson lines under each, then a trial line. With admin set,
     * lesson counts also show their reasons, and a final debug line is added.
     */
    private static int ver(CommandSourceStack origem, ServerPlayer j, boolean admin) {
        if (j == null) {
            origem.m_81352_(Component.m_237113_("jogador não encontrado"));
            return 0;
        }
        SintoniaConfig cfg = Sintonia.cfg();
        if (!cfg.ativo) {
            origem.m_81352_(Component.m_237115_("sintonia.recusa.desligado"));
            return 0;
        }
        StatsData d = SintoniaServico.dados(j);
        SintoniaEstado e = SintoniaServico.estado(d);
        if (e == null) {
            return 0;
        }
        String raca = SintoniaServico.raca(d);
        long agora = SintoniaServico.agora();
        for (Selo sl : Selo.values()) {
            // Percent progress toward the next mark: (points mod pontosPorMarca) * 100 /
            // pontosPorMarca, floored. With pontosPorMarca 100 and 250 points this gives 50; once
            // marcas reaches 3 the line shows 100 instead.
            int pct = (int) Math.floor(e.pontos(sl) % cfg.dominio.pontosPorMarca * 100.0
                    / cfg.dominio.pontosPorMarca);
            origem.m_288197_(() -> Component.m_237110_("sintonia.texto.selo",
                    new Object[]{Component.m_237115_("sintonia.selo." + sl.id),
                    e.grau(sl, raca), e.marcas(sl, cfg), e.marcas(sl, cfg) >= 3 ? 100 : pct}), false);
            // Lesson numbers run 1 to 3 per seal; Progressao decides each lesson's situation and
            // uses SintoniaServico.missaoFeita to check missions.
            for (int i = 1; i <= 3; i++) {
                final String idLicao = Progressao.idLicao(sl, i);
                Progressao.Situacao s = Progressao.licao(e, sl, i, raca,
                        missao -> SintoniaServico.missaoFeita(d, missao, cfg), cfg, agora);
                SintoniaEstado.Contagem ct = e.licoes.get(idLicao);
                // Lessons never attempted have no Contagem and show no bracket; otherwise it shows
                // attempts/failures/wins.
                String info = ct == null ? "" : " [" + ct.tentativas + "/" + ct.falhas
                        + "/" + ct.vitorias + (admin ? " " + ct.motivos : "") + "]";
                // Wait time is rounded up to whole seconds: 1500 ms shows 2, 1 ms shows 1, 0 shows
                // 0.
                origem.m_288197_(() -> Component.m_237113_("  " + idLicao + " ").m_7220_(
                        Component.m_237110_("sintonia.estado." + s.estado().name()
                                        .toLowerCase(Locale.ROOT), new Object[]{s.numero(),
                                (s.esperaMs() + 999L) / 1000L})).m_130946_(info), false);
            }
        }
        // The trial situation is rendered through the same "sintonia.estado.<state>" keys as the
        // lessons, followed by the trial's attempt and failure counts.
        Progressao.Situacao sprova = Progressao.prova(e, raca, cfg, agora);
        origem.m_288197_(() -> Component.m_237110_("sintonia.texto.prova",
                new Object[]{Component.m_237110_("sintonia.estado." + sprova.estado().name()
                        .toLowerCase(Locale.ROOT), new Object[]{sprova.numero(),
                        (sprova.esperaMs() + 999L) / 1000L}), e.prova.tentativas, e.prova.falhas}), false);
        if (admin) {
            origem.m_288197_(() -> Component.m_237113_("  prova por movimento "
                    + Arrays.toString(e.prova.falhasPorMovimento)
                    + " rachaduras " + e.prova.rachaduras
                    + " | lutas com ganho " + e.lutasComGanho
                    + " | recusas " + e.recusas
                    + " | raça " + raca + " sust3 " + e.sustentar3
                    + " | staff " + e.staff), false);
        }
        return 1;
    }

    /**
     * Applies one admin edit, named by acao, to the target's state in place. Only a successful
     * edit stamps staff, mirrors the skill and resends the state; refusals and unknown actions
     * return 0 with no side effects.
     */
    private static int mexer(CommandContext<CommandSourceStack> ctx, String acao) {
        CommandSourceStack origem = ctx.getSource();
        ServerPlayer j = alvo(ctx);
        if (j == null) {
            origem.m_81352_(Component.m_237113_("jogador não encontrado"));
            return 0;
        }
        StatsData d = SintoniaServico.dados(j);
        SintoniaEstado e = SintoniaServico.estado(d);
        if (e == null) {
            return 0;
        }
        SintoniaConfig cfg = Sintonia.cfg();
        String raca = SintoniaServico.raca(d);
        switch (acao) {
            case "grau", "pontos" -> {
                // Unknown seal names are refused with the list of valid ids.
                Selo sl = Selo.porId(StringArgumentType.getString(ctx, "selo"));
                if (sl == null) {
                    origem.m_81352_(Component.m_237113_("selo: sentir | conter | sustentar"));
                    return 0;
                }
                if (acao.equals("grau")) {
                    e.definirGrau(sl, IntegerArgumentType.getInteger(ctx, "valor"), raca);
                } else {
                    // Points are capped at three full marks: with pontosPorMarca 100, a request of
                    // 500 stores 300.
                    e.dominio[sl.ordinal()] = Math.min(3.0 * cfg.dominio.pontosPorMarca,
                            DoubleArgumentType.getDouble(ctx, "pontos"));
                }
            }
            case "prova" -> {
                // Setting 0 only clears the won flag; vencidaEm and racaNaVitoria keep their
                // previous values.
                e.prova.vencida = IntegerArgumentType.getInteger(ctx, "valor") == 1;
                if (e.prova.vencida) {
                    e.prova.vencidaEm = SintoniaServico.agora();
                    e.prova.racaNaVitoria = raca;
                }
            }
            case "espera" -> {
                // Clears the cooldown of every recorded lesson and of the trial without touching
                // counts or progress.
                e.licoes.values().forEach(c -> c.esperaAte = 0L);
                e.prova.esperaAte = 0L;
            }
            case "zerar" -> e.zerar();
            // Grants everything at once: grade 3 and full points on every seal, plus a won trial
            // stamped with the current time and race.
            case "conceder" -> {
                for (Selo sl : Selo.values()) {
                    e.definirGrau(sl, 3, raca);
                    e.dominio[sl.ordinal()] = 3.0 * cfg.dominio.pontosPorMarca;
                }
                e.prova.vencida = true;
                e.prova.vencidaEm = SintoniaServico.agora();
                e.prova.racaNaVitoria = raca;
            }
            default -> {
                return 0;
            }
        }
        // Records which edit was made and by whom; this also makes vazio() false for the player's
        // saved data.
        e.staff = acao + " por " + origem.m_81368_();
        SintoniaServico.espelharSkill(j, d);
        SintoniaServico.enviarEstado(j, true);
        origem.m_288197_(() -> Component.m_237113_(
                "sintonia de " + j.m_36316_().getName() + ": " + acao + " feito"), true);
        return 1;
    }
}
