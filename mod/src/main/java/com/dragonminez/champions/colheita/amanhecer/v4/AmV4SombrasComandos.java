/*
 * Builds the admin command tree for the Shadows piece when commands are registered, and routes
 * each branch to a handler that changes the in-memory server config. A bare `sombras` only
 * reports; `ativo`, every flag in AmV4SombrasVisual.BOOLS and every number in NUMS write their
 * option, push a sync to the clients, then echo the status line. Each handler returns 1 whether or
 * not the sync worked.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.servidor.AmV4Ponte;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /amanhecerv4 sombras} (level 2): with no arguments it shows the state; {@code sombras ativo <true|false>} sets the
 * piece's toggle; {@code sombras <chave> <valor>} sets one visual option. Every change is synchronized right away.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4SombrasComandos {

    private AmV4SombrasComandos() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // Bare `sombras` with no argument runs mostrar, which changes nothing.
        LiteralArgumentBuilder<CommandSourceStack> so = Commands.m_82127_("sombras").executes(AmV4SombrasComandos::mostrar);
        so.then(Commands.m_82127_("ativo")
            .then(Commands.m_82129_("valor", BoolArgumentType.bool())
                .executes(AmV4SombrasComandos::ativo)));
        // One literal per flag name; the lambda captures the name, so definir only ever gets names
        // from BOOLS.
        for (String k : AmV4SombrasVisual.BOOLS)
            so.then(Commands.m_82127_(k)
                .then(Commands.m_82129_("valor", BoolArgumentType.bool())
                    .executes(c -> definir(c, k))));
        // k[1] and k[2] become the argument's min and max, so out-of-range input is rejected
        // before numero runs; for example, reflexoEscala takes 0.1 to 0.5.
        for (String[] k : AmV4SombrasVisual.NUMS)
            so.then(Commands.m_82127_(k[0])
                .then(Commands.m_82129_("valor",
                        DoubleArgumentType.doubleArg(Double.parseDouble(k[1]), Double.parseDouble(k[2])))
                    .executes(c -> numero(c, k[0]))));
        // The level-2 check sits on the root, so it gates every subcommand beneath it.
        d.register(Commands.m_82127_("amanhecerv4")
            .requires(s -> s.m_6761_(2))
            .then(so));
    }

    /** Status line shown by every subcommand. */
    static String linha() {
        return AmV4SombrasReserva.status() + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada: os 50% da v3)");
    }

    static int mostrar(CommandContext<CommandSourceStack> c) {
        // The line is built once, before the lambda, so the message shows the state at this
        // moment.
        String l = linha();
        c.getSource().m_288197_(() -> Component.m_237113_(l), false);
        return 1;
    }

    /** Sets the piece's toggle in memory. */
    public static void ativo(boolean v) {
        AmV4Config cf = AmV4Servidor.cfg();
        // The Sombras section may be absent from the config; it is created here so the toggle has
        // somewhere to live.
        if (cf.sombras == null) cf.sombras = new AmV4Config.Sombras();
        cf.sombras.ativo = v;
    }

    static int ativo(CommandContext<CommandSourceStack> c) {
        // Set first, then sync, then report, so the echoed line already reflects the change.
        ativo(BoolArgumentType.getBool(c, "valor"));
        sincronizar(c);
        String l = linha();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }

    /** Changes one flag and shows the state. */
    static int definir(CommandContext<CommandSourceStack> c, String chave) {
        AmV4SombrasReserva.visualCfg().bool(chave, BoolArgumentType.getBool(c, "valor"));
        sincronizar(c);
        String l = linha();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }

    /** Changes one number and shows the state. */
    static int numero(CommandContext<CommandSourceStack> c, String chave) {
        // num also runs normalizar, clamping the value a second time after the argument bounds.
        AmV4SombrasReserva.visualCfg().num(chave, DoubleArgumentType.getDouble(c, "valor"));
        sincronizar(c);
        String l = linha();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }

    /** Synchronizes the clients right away; failures are ignored. */
    static void sincronizar(CommandContext<CommandSourceStack> c) {
        // LinkageError is caught as well, so a bridge that fails to load does not abort the
        // command.
        try { AmV4Ponte.sincronizarJa(c.getSource().m_81377_()); }
        catch (RuntimeException | LinkageError ignored) {}
    }
}
