/*
 * Registers the staff-only /dmzdivino command tree when Forge fires its command-registration
 * event. Each subcommand resolves a target player by name and hands the work to the divine
 * services or the public divine API. Most player handlers follow the same path: look up the online
 * player and fail with 0 if absent, call the service, send its refusal text as a failure, and
 * otherwise broadcast a success line and return 1. Grant operations pass an identifier built by
 * op, which stamps the command, target and current time. The reload and status commands only read
 * the shared configuration singletons and the service summary.
 */
package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comando de staff do patamar divino: recarregar e consultar a configuração,
 * e conceder ascensão, degraus, ritos, lapidação, maestria, treino e supressão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DivinoComando {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private DivinoComando() {
    }

    /**
     * Forge calls this on the event bus for the mod id given above, once per command-registration
     * event, so the whole tree is registered in one call.
     */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // The root requires permission level 2, which covers every subcommand. Brigadier enforces
        // the integer ranges before any handler runs, so handlers never see values outside them:
        // seconds 0 to 1800, lapidação 0 to 3, points −100 to 100, and form 1 or 2. "estado" and
        // "status" are aliases for the same handler. "patamar2" without a form argument passes 0,
        // which means "grant the rite only". The player argument is a single word, not an entity
        // selector.
        event.getDispatcher().register(Commands.m_82127_("dmzdivino")
                .requires(stack -> stack.m_6761_(2))
                .then(Commands.m_82127_("recarregar")
                        .executes(ctx -> recarregar(ctx.getSource())))
                .then(Commands.m_82127_("estado").executes(ctx -> estado(ctx.getSource())))
                .then(Commands.m_82127_("status").executes(ctx -> estado(ctx.getSource())))
                .then(Commands.m_82127_("ascender")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> ascender(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "jogador")))))
                .then(Commands.m_82127_("degrau")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(ctx -> degrau(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "jogador"),
                                                StringArgumentType.getString(ctx, "id"))))))
                .then(Commands.m_82127_("suprimir")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(0, 1800))
                                        .executes(ctx -> suprimir(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "jogador"),
                                                IntegerArgumentType.getInteger(ctx, "segundos"))))))
                .then(Commands.m_82127_("patamar2")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> patamar2(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "jogador"), 0))
                                .then(Commands.m_82129_("forma", IntegerArgumentType.integer(1, 2))
                                        .executes(ctx -> patamar2(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "jogador"),
                                                IntegerArgumentType.getInteger(ctx, "forma"))))))
                .then(Commands.m_82127_("lapidacao")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("nivel", IntegerArgumentType.integer(0, 3))
                                        .executes(ctx -> lapidacao(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "jogador"),
                                                IntegerArgumentType.getInteger(ctx, "nivel"))))))
                .then(Commands.m_82127_("maestria2")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("pontos", IntegerArgumentType.integer(-100, 100))
                                        .executes(ctx -> maestria2(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "jogador"),
                                                IntegerArgumentType.getInteger(ctx, "pontos"))))))
                .then(Commands.m_82127_("deusverdadeiro")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(ctx -> deusVerdadeiro(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "jogador")))))
                .then(Commands.m_82127_("treino")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(0, 1800))
                                        .executes(ctx -> treino(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "jogador"),
                                                IntegerArgumentType.getInteger(ctx, "segundos")))))));
    }

    /**
     * Looks up an online player by exact name through the server's player list. It yields null
     * when nobody by that name is connected, and every handler checks for that before touching the
     * player.
     */
    private static ServerPlayer jogador(CommandSourceStack stack, String nome) {
        return stack.m_81377_().m_6846_().m_11255_(nome);
    }

    private static int recarregar(CommandSourceStack stack) {
        // aposRecarregar returns null on success or the refusal text. A refused file leaves the
        // previous configuration in place.
        String erro = DivinoServico.aposRecarregar(stack.m_81377_());
        // The config is read after the reload attempt, so it shows whichever configuration is now
        // active.
        DivinoConfig config = Divino.servidor();
        // A patamar II config error is only reported here and never changes the return value. Only
        // a divino.json refusal makes the command return 0.
        if (!ConfigII.ultimoErro().isEmpty()) {
            stack.m_81352_(Component.m_237113_("divino_patamar2.json recusado (ficou o anterior): " + ConfigII.ultimoErro()));
        }
        if (erro != null) {
            stack.m_81352_(Component.m_237113_("divino.json recusado (ficou o anterior): " + erro));
            return 0;
        }
        // The true flag also broadcasts this line to other operators. The status lines below pass
        // false, so only the sender sees them.
        stack.m_288197_(() -> Component.m_237113_("divino.json: presente=" + config.presente
                + " ativo=" + config.ativo + " formas=" + config.formasLigadas()), true);
        return 1;
    }

    private static int estado(CommandSourceStack stack) {
        DivinoConfig c = Divino.servidor();
        stack.m_288197_(() -> Component.m_237113_("divino: arquivo " + Divino.arquivo()
                + " presente=" + c.presente + " ativo=" + c.ativo
                + " formas=" + c.formasLigadas()
                + " x" + c.multiplicador + " dom>=" + c.maestriaDom
                + (Divino.ultimoErro().isEmpty() ? "" : " erro: " + Divino.ultimoErro())), false);
        // All three conditions must hold. For example, forms on and Majin active but
        // danoAdiadoAtivo false reports DESLIGADO, while the raw flags are still printed for
        // diagnosis.
        boolean corpoDeGoma = c.formasLigadas() && c.racaAtiva(RacaDivina.MAJIN) && c.danoAdiadoAtivo;
        stack.m_288197_(() -> Component.m_237113_("Corpo de Goma (Majin): "
                + (corpoDeGoma ? "LIGADO" : "DESLIGADO")
                + " (danoAdiado.ativo=" + c.danoAdiadoAtivo
                + ", cenaNaoMata=" + c.danoAdiadoCenaNaoMata
                + ", sairNaoMata=" + c.danoAdiadoSairNaoMata + ")"), false);
        ConfigII ii = ConfigII.servidor();
        stack.m_288197_(() -> Component.m_237113_("patamar II: arquivo " + ConfigII.arquivo()
                + " presente=" + ii.presente + " ativo=" + ii.ativo
                + " x" + ii.multiplicador + "% dreno=" + ii.drenoCrua + "/" + ii.drenoLapidada
                + " janela>=" + ii.janelaMinMs + "ms deusVerdadeiro=" + ii.deusVerdadeiroAtivo
                + (ConfigII.ultimoErro().isEmpty() ? "" : " erro: " + ConfigII.ultimoErro())), false);
        // Each summary line from the service is sent as its own message with a dash prefix.
        for (String linha : DivinoServico.resumo()) {
            stack.m_288197_(() -> Component.m_237113_(" - " + linha), false);
        }
        return 1;
    }

    /** Identificador de uma operação de staff: o comando, o jogador alvo e o momento. */
    static String op(String carimbo, String jogador) {
        // For example, the lapidação command on player "Nome" yields "staff:lapidacao:Nome:"
        // followed by the epoch milliseconds. Two calls for the same command and player within the
        // same millisecond produce the same string.
        return "staff:" + carimbo + ":" + jogador + ":" + System.currentTimeMillis();
    }

    /**
     * Concede o Segundo Rito; com o argumento de forma (1 ou 2), também põe
     * essa forma no jogador.
     */
    private static int patamar2(CommandSourceStack stack, String nome, int forma) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        // Patamar2Servico signals success with an empty string rather than null, unlike the reload
        // and training calls.
        String erro = Patamar2Servico.concederSegundoRito(jogador, op("patamar2", nome));
        if (!erro.isEmpty()) {
            stack.m_81352_(Component.m_237113_("Segundo Rito recusado para " + nome + ": " + erro));
            return 0;
        }
        // The form is forced only after the rite has been granted. Form 0 appends nothing, and
        // otherwise the text returned by forcarForma is appended to the success message.
        String destino = forma == 0 ? "" : forcarForma(jogador, forma);
        stack.m_288197_(() -> Component.m_237113_("Segundo Rito de " + nome + ": ok (lapidação "
                + Patamar2Servico.lapidacao(jogador) + ", maestria II "
                + Patamar2Servico.maestriaII(jogador) + ")" + destino), true);
        return 1;
    }

    /**
     * Põe a forma I ou II da raça divina do jogador, sincroniza e reconcilia a sessão.
     */
    private static String forcarForma(ServerPlayer jogador, int forma) {
        // The stats capability may be absent. orElse(null) turns that into null, and the check
        // below covers it.
        var opcional = StatsProvider.get(StatsCapability.INSTANCE, jogador);
        StatsData dados = opcional.orElse(null);
        RacaDivina divina = DivinoFormas.racaDe(dados);
        // Both failure cases return an explanatory suffix instead of failing the command. patamar2
        // still returns 1 after granting the rite.
        if (dados == null || divina == null) {
            return "; forma: sem raça divina";
        }
        String grupo = divina.grupo;
        String nome = divina.forma;
        // Form 1 uses the group and form name stored on the divine race itself. Form 2 replaces
        // both with the race's FormaII, when the race has one.
        if (forma == 2) {
            FormaII ii = FormaII.daRaca(divina);
            if (ii == null) {
                return "; forma: sem forma II";
            }
            grupo = ii.grupo();
            nome = ii.forma;
        }
        // The active form is set on the server data before the sync packet is built, so tracking
        // clients and the player receive the new form.
        dados.getCharacter().setActiveForm(grupo, nome);
        try {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(jogador), jogador);
        } catch (RuntimeException | LinkageError ignored) {
            // falha no envio não impede a troca de forma
        }
        // Reconciling after the form change lets the session pick up the new form. The tier
        // reported next is read afterwards, by the player's UUID.
        DivinoServico.reconciliar(jogador);
        return "; forma " + (forma == 2 ? "II" : "I") + " posta (" + grupo + "/" + nome
                + "), sessão no patamar " + DivinoServico.patamarAtivo(jogador.m_20148_());
    }

    private static int lapidacao(CommandSourceStack stack, String nome, int nivel) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        // definirLapidacao validates the requested level. On refusal, the failure message also
        // shows the player's current level, because the step only moves upward.
        String erro = Patamar2Servico.definirLapidacao(jogador, nivel, op("lapidacao", nome));
        if (!erro.isEmpty()) {
            stack.m_81352_(Component.m_237113_("lapidação recusada para " + nome + ": " + erro
                    + " (o degrau só sobe; hoje " + Patamar2Servico.lapidacao(jogador) + ")"));
            return 0;
        }
        stack.m_288197_(() -> Component.m_237113_("lapidação de " + nome + ": "
                + Patamar2Servico.lapidacao(jogador)), true);
        return 1;
    }

    private static int maestria2(CommandSourceStack stack, String nome, int pontos) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        // The points are added to the current Maestria II, so a negative argument such as −10
        // subtracts. The value shown afterwards is the resulting total.
        String erro = Patamar2Servico.somarMaestriaII(jogador, pontos, op("maestria2", nome));
        if (!erro.isEmpty()) {
            stack.m_81352_(Component.m_237113_("Maestria II recusada para " + nome + ": " + erro));
            return 0;
        }
        stack.m_288197_(() -> Component.m_237113_("Maestria II de " + nome + ": "
                + Patamar2Servico.maestriaII(jogador)), true);
        return 1;
    }

    private static int deusVerdadeiro(CommandSourceStack stack, String nome) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        // The "staff" argument is passed to the service alongside the operation identifier.
        String erro = Patamar2Servico.concederDeusVerdadeiro(jogador, "staff", op("deusverdadeiro", nome));
        if (!erro.isEmpty()) {
            stack.m_81352_(Component.m_237113_("Deus Verdadeiro recusado para " + nome + ": " + erro));
            return 0;
        }
        // The receipt is recorded whatever the config flag says. The message shows the current
        // deusVerdadeiroAtivo value so staff can see whether the receipt will appear in form I.
        stack.m_288197_(() -> Component.m_237113_("Deus Verdadeiro de " + nome
                + ": recibo gravado (aparece na forma I com racas.saiyan.deusVerdadeiro.ativo="
                + ConfigII.servidor().deusVerdadeiroAtivo + ")"), true);
        return 1;
    }

    private static int ascender(CommandSourceStack stack, String nome) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        // concederAscensao returns true only when the ascension is newly granted. The command
        // returns 1 in both cases and only the message differs.
        boolean novo = ChampionsDivinoApi.concederAscensao(jogador);
        String raca = ChampionsDivinoApi.racaDivina(jogador);
        stack.m_288197_(() -> Component.m_237113_("ascensão " + raca + " de " + nome
                + (novo ? ": concedida" : ": já tinha")), true);
        return 1;
    }

    private static int degrau(CommandSourceStack stack, String nome, String id) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        boolean novo = ChampionsDivinoApi.concederDegrau(jogador, id);
        // A false result covers both an already held step and an id outside [a-z0-9_.-]{1,40}. The
        // message cannot tell which, and the command still returns 1.
        stack.m_288197_(() -> Component.m_237113_("degrau " + id + " de " + nome
                + (novo ? ": concedido" : ": já tinha ou id inválido")), true);
        return 1;
    }

    private static int suprimir(CommandSourceStack stack, String nome, int segundos) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        // Seconds are multiplied by a long, giving milliseconds without int overflow. For example,
        // 1800 becomes 1,800,000 ms, and 0 passes 0 ms.
        ChampionsDivinoApi.suprimir(jogador, segundos * 1000L);
        stack.m_288197_(() -> Component.m_237113_("suprimido " + nome + " por " + segundos + " s"), true);
        return 1;
    }

    private static int treino(CommandSourceStack stack, String nome, int segundos) {
        ServerPlayer jogador = jogador(stack, nome);
        if (jogador == null) {
            stack.m_81352_(Component.m_237113_("jogador não encontrado: " + nome));
            return 0;
        }
        // The argument's minimum is 0, so this branch runs only for 0, which closes an open
        // training session instead of starting one. It returns 0 when there was no session to
        // close.
        if (segundos <= 0) {
            boolean cortou = ChampionsDivinoApi.encerrarTreino(jogador);
            stack.m_288197_(() -> Component.m_237113_("treino de " + nome + (cortou ? ": fechado" : ": não havia")), true);
            return cortou ? 1 : 0;
        }
        // iniciarTreino returns null on success or the refusal text, which is reported as a
        // failure with return 0.
        String erro = ChampionsDivinoApi.iniciarTreino(jogador, segundos * 1000L);
        if (erro != null) {
            stack.m_81352_(Component.m_237113_("treino recusado: " + erro));
            return 0;
        }
        stack.m_288197_(() -> Component.m_237113_("treino de " + nome + " aberto por " + segundos + " s"), true);
        return 1;
    }
}
