/*
 * Registers two Brigadier command trees. /bosses, available only while BossesChave.ligada() is
 * true, opens a player's menu. /admbosses, gated by m_6761_(2), drives BossesServico. Most admin
 * subcommands run one service call through diga and echo its text as feedback, while iniciar first
 * turns the returned reason code into a readable sentence with texto. recarregar rereads the
 * public points and then the boss config, comparing the switch state and event count from before
 * the reload to report events it closed. Omitted optional arguments are passed on as "".
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public final class BossesComandos {

    private BossesComandos() {}

    /**
     * Both requires predicates are tested each time a source is checked, so turning the switch off
     * hides /bosses without registering again.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // /bosses takes no arguments and runs abrirMenu.
        d.register(Commands.m_82127_("bosses")
                .requires(s -> BossesChave.ligada())
                .executes(BossesComandos::abrirMenu));

        // Subcommands: status, recarregar, the points tree from PontosComandos, ligar, desligar,
        // iniciar <categoria> [boss [ponto]], parar [evento] and fase <fase> [evento]. categoria
        // suggests only mundial and universal, but any single word is passed on. parar and fase
        // take evento as a Brigadier string, so a quoted id works, and they send "" when it is
        // left out.
        d.register(Commands.m_82127_("admbosses")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> diga(ctx, () -> "[bosses] " + BossesServico.estadoTexto())))
                .then(Commands.m_82127_("recarregar")
                        .executes(BossesComandos::recarregar))
                .then(PontosComandos.arvore())
                .then(Commands.m_82127_("ligar")
                        .executes(ctx -> diga(ctx, () -> "[bosses] ligar: " + BossesServico.ligar())))
                .then(Commands.m_82127_("desligar")
                        .executes(ctx -> diga(ctx, () -> "[bosses] desligar: " + BossesServico.desligar())))
                .then(Commands.m_82127_("iniciar")
                        .then(Commands.m_82129_("categoria", StringArgumentType.word())
                                .suggests((ctx, sugestoes) ->
                                        SharedSuggestionProvider.m_82967_(new String[]{"mundial", "universal"}, sugestoes))
                                .executes(ctx -> iniciar(ctx, "", ""))
                                .then(Commands.m_82129_("boss", StringArgumentType.word())
                                        .suggests((ctx, sugestoes) -> {
                                            // Suggests every id BossCatalogo lists; the typed boss
                                            // is not checked here and goes to
                                            // BossesServico.iniciar as it is.
                                            for (String id : BossCatalogo.ids()) sugestoes.suggest(id);
                                            return sugestoes.buildFuture();
                                        })
                                        .executes(ctx -> iniciar(ctx, StringArgumentType.getString(ctx, "boss"), ""))
                                        .then(Commands.m_82129_("ponto", StringArgumentType.word())
                                                .executes(ctx -> iniciar(ctx,
                                                        StringArgumentType.getString(ctx, "boss"),
                                                        StringArgumentType.getString(ctx, "ponto")))))))
                .then(Commands.m_82127_("parar")
                        .executes(ctx -> diga(ctx, () -> "[bosses] parar: " + BossesServico.parar("")))
                        .then(Commands.m_82129_("evento", StringArgumentType.string())
                                .executes(ctx -> diga(ctx, () -> "[bosses] parar: "
                                        + BossesServico.parar(StringArgumentType.getString(ctx, "evento"))))))
                .then(Commands.m_82127_("fase")
                        .then(Commands.m_82129_("fase", StringArgumentType.word())
                                .suggests((ctx, sugestoes) -> {
                                    // INATIVO is left out of the suggestions, but a typed value
                                    // still goes to forcarFase unchanged, and forcarFase decides
                                    // what it accepts.
                                    for (BossFase fase : BossFase.values()) {
                                        if (fase != BossFase.INATIVO) sugestoes.suggest(fase.id());
                                    }
                                    return sugestoes.buildFuture();
                                })
                                .executes(ctx -> diga(ctx, () -> "[bosses] fase: "
                                        + BossesServico.forcarFase("", StringArgumentType.getString(ctx, "fase"))))
                                .then(Commands.m_82129_("evento", StringArgumentType.string())
                                        .executes(ctx -> diga(ctx, () -> "[bosses] fase: "
                                                + BossesServico.forcarFase(StringArgumentType.getString(ctx, "evento"),
                                                StringArgumentType.getString(ctx, "fase")))))))
        );
    }

    /**
     * Succeeds with 1 when BossesServico.abrirMenu accepts the player's name. Otherwise it sends
     * the bosses.comando.indisponivel translation as a failure and returns 0.
     */
    private static int abrirMenu(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String jogador = ctx.getSource().m_81375_().m_36316_().getName();
        if (BossesServico.abrirMenu(jogador)) return 1;
        ctx.getSource().m_81352_(Component.m_237115_("bosses.comando.indisponivel"));
        return 0;
    }

    /**
     * categoria is read from the context, while boss and ponto come from the calling branch, as ""
     * where the command stopped early. The result is always shown as feedback and counted as
     * success, even when the service refused.
     */
    private static int iniciar(CommandContext<CommandSourceStack> ctx, String boss, String ponto) {
        return diga(ctx, () -> "[bosses] iniciar: "
                + texto(BossesServico.iniciar(StringArgumentType.getString(ctx, "categoria"), boss, ponto, true)));
    }

    /**
     * Maps known refusal codes to Portuguese explanations; any other string, such as a success
     * text, is shown as it came.
     */
    private static String texto(String motivo) {
        return switch (motivo) {
            case "desligado" -> "a chave est\u00e1 desligada (/admbosses ligar, ou ativo em bosses.json)";
            case "sem_mapa" -> "mapa do Abismo n\u00e3o colado: Universal n\u00e3o abre";
            case "sem_encontro" -> "nenhum encontro registrado (o bossfight p\u00fablico est\u00e1 no jar?)";
            case "ja_ativo" -> "j\u00e1 h\u00e1 um evento desta categoria (/admbosses status)";
            case "sem_boss" -> "nenhum boss habilitado nesta categoria (habilitados em bosses.json)";
            case "sem_ponto" -> "nenhum ponto de boss no cat\u00e1logo para este planeta (pontos_publicos.json)";
            case "sem_lugar" -> "n\u00e3o achou lugar para a fenda";
            case "sem_nivel" -> "a dimens\u00e3o do ponto n\u00e3o existe neste servidor";
            case "boss_desconhecido" -> "esse boss n\u00e3o existe";
            case "ponto_desconhecido" -> "esse ponto n\u00e3o existe no cat\u00e1logo";
            case "categoria" -> "categoria errada para esse boss (mundial ou universal)";
            case "sem_luta" -> "esse boss n\u00e3o tem luta neste jar: o JSON dele n\u00e3o registrou (ligado em habilitados n\u00e3o basta)";
            case "boss_desligado" -> "esse boss est\u00e1 desligado em habilitados";
            default -> motivo;
        };
    }

    /**
     * Points are reloaded and reported first, so their result shows even if the bosses.json reload
     * then fails.
     */
    private static int recarregar(CommandContext<CommandSourceStack> ctx) {
        String pontos = PontosPublicos.recarregarAdmin();
        ctx.getSource().m_288197_(() -> Component.m_237113_("[bosses] " + pontos), true);

        // Captured before recarregar so the message can tell when the reload turned the switch off
        // while events were running.
        boolean ligadaAntes = BossesChave.ligada();
        int eventosAntes = BossesServico.eventos().size();
        String erro = BossesServico.recarregar();
        // A non-empty error is split on newlines into separate failure lines, and the command
        // returns 0. Warnings from BossesConfig are read only on success.
        if (!erro.isEmpty()) {
            for (String linha : erro.split("\n")) {
                ctx.getSource().m_81352_(Component.m_237113_("[bosses] " + linha));
            }
            return 0;
        }
        String avisos = BossesConfig.ultimosAvisos();
        // Example: with the switch on and 2 events before the reload, and off after it, this
        // appends "; 2 evento(s) fechado(s)..."; if the switch was already off, or no events
        // existed, nothing is added.
        String virada = ligadaAntes && !BossesChave.ligada() && eventosAntes > 0
                ? "; " + eventosAntes + " evento(s) fechado(s) como num rein\u00edcio, pagos pelos golpes at\u00e9 aqui" : "";
        ctx.getSource().m_288197_(() -> Component.m_237113_("[bosses] bosses.json relido; chave "
                + (BossesChave.ligada() ? "ligada" : "desligada") + virada
                + (avisos.isEmpty() ? "" : "; avisos: " + avisos)), true);
        return 1;
    }

    /**
     * The supplier runs here, before the feedback call, so the service action happens once
     * whatever the feedback path does with its own supplier. The return is always 1.
     */
    private static int diga(CommandContext<CommandSourceStack> ctx, java.util.function.Supplier<String> texto) {
        String msg = texto.get();
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }
}
