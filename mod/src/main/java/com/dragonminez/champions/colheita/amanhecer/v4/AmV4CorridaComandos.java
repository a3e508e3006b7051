/*
 * Adds a "corrida" branch under the "amanhecerv4" command when Forge fires the command
 * registration event, letting operators read and change the run settings. Every handler edits the
 * one AmV4CorridaConfig object that cfg() keeps on the server config. Each handler writes its
 * field and calls normalizar, or for the boolean keys goes through definir. It then replies with
 * AmV4Ritmo.status(). Running the bare "corrida" node only shows that status. The dragon commands
 * also register an "amanhecerv4" root, and Brigadier merges same-named nodes, so both branches end
 * up under one command.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge finds this class through the annotation and calls its static subscriber when commands are
 * registered.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4CorridaComandos {

    private AmV4CorridaComandos() {
    }

    /**
     * Each name becomes a child that takes a boolean "valor" and is routed to definir. "corre" has
     * no case of its own and reaches marchaCorre through the default branch. A key added here
     * without a matching case would therefore also set marchaCorre.
     */
    static final String[] CHAVES = {"ativo", "feixes", "reduzido", "calibragem",
            "carga", "antiafk", "corre", "luzes", "hdr"};

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent evento) {
        CommandDispatcher<CommandSourceStack> despachante = evento.getDispatcher();

        LiteralArgumentBuilder<CommandSourceStack> corrida = Commands.m_82127_("corrida")
                .executes(AmV4CorridaComandos::mostrar);

        // The lambda captures the loop variable of this iteration, so each child passes its own
        // key to definir.
        for (String chave : CHAVES) {
            corrida.then(Commands.m_82127_(chave)
                    .then(Commands.m_82129_("valor", BoolArgumentType.bool())
                            .executes(ctx -> definir(ctx, chave))));
        }
        // The suggestions are only hints, and any single word is accepted. normalizar then trims
        // and lower-cases the word and turns anything unknown into "normal". For example,
        // "Dificil" becomes "dificil" and "hard" becomes "normal".
        corrida.then(Commands.m_82127_("dificuldade")
                .then(Commands.m_82129_("nivel", StringArgumentType.word())
                        .suggests((ctx, sugestoes) -> {
                            for (String opcao : new String[]{"facil", "normal", "dificil"}) {
                                sugestoes.suggest(opcao);
                            }
                            return sugestoes.buildFuture();
                        })
                        .executes(ctx -> {
                            cfg().dificuldade = StringArgumentType.getString(ctx, "nivel");
                            cfg().normalizar();
                            return mostrar(ctx);
                        })));
        // The argument range 0 to 1 is the same as the bounds normalizar enforces, so the value is
        // kept as typed.
        corrida.then(Commands.m_82127_("somamacia")
                .then(Commands.m_82129_("k", DoubleArgumentType.doubleArg(0, 1))
                        .executes(ctx -> {
                            cfg().somaMacia = DoubleArgumentType.getDouble(ctx, "k");
                            cfg().normalizar();
                            return mostrar(ctx);
                        })));
        corrida.then(Commands.m_82127_("luzganho")
                .then(Commands.m_82129_("k", DoubleArgumentType.doubleArg(0, 4))
                        .executes(ctx -> {
                            cfg().luzGanho = DoubleArgumentType.getDouble(ctx, "k");
                            cfg().normalizar();
                            return mostrar(ctx);
                        })));
        corrida.then(Commands.m_82127_("luzteto")
                .then(Commands.m_82129_("k", DoubleArgumentType.doubleArg(1, 8))
                        .executes(ctx -> {
                            cfg().luzTeto = DoubleArgumentType.getDouble(ctx, "k");
                            cfg().normalizar();
                            return mostrar(ctx);
                        })));
        // Only whole numbers from 0 to 100 are accepted, the same range normalizar clamps
        // feixesMinimo to.
        corrida.then(Commands.m_82127_("minimo")
                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 100))
                        .executes(ctx -> {
                            cfg().feixesMinimo = IntegerArgumentType.getInteger(ctx, "n");
                            cfg().normalizar();
                            return mostrar(ctx);
                        })));
        // Negative values are allowed, down to -400 ms, the lower bound normalizar also uses.
        corrida.then(Commands.m_82127_("latencia")
                .then(Commands.m_82129_("ms", DoubleArgumentType.doubleArg(-400, 400))
                        .executes(ctx -> {
                            cfg().latenciaMs = DoubleArgumentType.getDouble(ctx, "ms");
                            cfg().normalizar();
                            return mostrar(ctx);
                        })));
        // The two argument ranges are checked separately, but normalizar then raises bomMs to at
        // least perfeitoMs. For example, "janela 120 80" stores perfeitoMs 120 and bomMs 120.
        corrida.then(Commands.m_82127_("janela")
                .then(Commands.m_82129_("perfeitoMs", DoubleArgumentType.doubleArg(10, 250))
                        .then(Commands.m_82129_("bomMs", DoubleArgumentType.doubleArg(10, 400))
                                .executes(ctx -> {
                                    AmV4CorridaConfig config = cfg();
                                    config.perfeitoMs = DoubleArgumentType.getDouble(ctx, "perfeitoMs");
                                    config.bomMs = DoubleArgumentType.getDouble(ctx, "bomMs");
                                    config.normalizar();
                                    return mostrar(ctx);
                                }))));

        // The requires predicate is checked before any child runs, so a source that fails it
        // cannot use any corrida command.
        despachante.register(Commands.m_82127_("amanhecerv4")
                .requires(fonte -> fonte.m_6761_(2))
                .then(corrida));
    }

    /**
     * Creates the corrida section on first use and stores it back on the shared config, so later
     * calls return the same instance.
     */
    static AmV4CorridaConfig cfg() {
        AmV4Config config = AmV4Servidor.cfg();
        if (config.corrida == null) {
            config.corrida = new AmV4CorridaConfig();
        }
        return config.corrida;
    }

    /**
     * Appends a note when the v4 server is off, so the settings can still be seen while they have
     * no effect. Returns 1 as the command result.
     */
    static int mostrar(CommandContext<CommandSourceStack> ctx) {
        String texto = AmV4Ritmo.status()
                + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");
        ctx.getSource().m_288197_(() -> Component.m_237113_(texto), false);
        return 1;
    }

    /**
     * Booleans need no clamping, so this handler skips normalizar. Its reply also leaves out the
     * "desligada" note that mostrar adds.
     */
    static int definir(CommandContext<CommandSourceStack> ctx, String chave) {
        boolean novo = BoolArgumentType.getBool(ctx, "valor");
        AmV4CorridaConfig corrida = cfg();
        switch (chave) {
            case "ativo" -> corrida.ativo = novo;
            case "feixes" -> corrida.feixes = novo;
            case "reduzido" -> corrida.feixesReduzido = novo;
            case "calibragem" -> corrida.calibragemAuto = novo;
            case "carga" -> corrida.cargaContinua = novo;
            case "antiafk" -> corrida.antiAfk = novo;
            case "luzes" -> corrida.luzes = novo;
            case "hdr" -> corrida.hdr = novo;
            // "corre"
            default -> corrida.marchaCorre = novo;
        }
        String texto = AmV4Ritmo.status();
        ctx.getSource().m_288197_(() -> Component.m_237113_(texto), true);
        return 1;
    }
}
