/*
 * Registers /amanhecerv4 quartos, limited to sources at permission level 2. Calling it bare prints
 * the quartos status line. "leve <bool>" writes the flag into the v4 config through
 * AmV4Noite.quartos(), which creates the section if it is missing, then echoes the updated line.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Controle dos quartos: {@code /amanhecerv4 quartos ...}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4NoiteComandos {

    private AmV4NoiteComandos() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        d.register(
                        Commands.m_82127_("amanhecerv4").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("quartos")
                        .executes(AmV4NoiteComandos::mostrar)
                        .then(Commands.m_82127_("leve")
                                .then(Commands.m_82129_("valor", BoolArgumentType.bool())
                                        .executes(AmV4NoiteComandos::leve)))));
    }

    /**
     * When AmV4Servidor.ligado() is false the setting is still stored, but the reply notes that v4
     * is off.
     */
    static String linha() {
        return "quartos v4: " + AmV4Noite.status()
                + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");
    }

    static int mostrar(CommandContext<CommandSourceStack> c) {
        String l = linha();
        c.getSource().m_288197_(() -> Component.m_237113_(l), false);
        return 1;
    }

    static int leve(CommandContext<CommandSourceStack> c) {
        // The config object is changed in memory only; nothing here saves it.
        AmV4Noite.quartos().leve = BoolArgumentType.getBool(c, "valor");
        String l = linha();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }
}
