/*
 * Registers a server command, limited to permission level 2, that shows or sets three boolean
 * switches of the v4 pull config. The bare subcommand prints a status line. Each of the three
 * subcommands writes its value and then prints the updated line. Both paths go through puxao(), so
 * they read and change the same shared config section.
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

/** Comandos dos interruptores do puxão v4 (ativo, janela, reduzido). */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4PuxaoComandos {

    private AmV4PuxaoComandos() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        d.register(Commands.m_82127_("amanhecerv4").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("puxao")
                        .executes(AmV4PuxaoComandos::mostrar)
                        .then(Commands.m_82127_("ativo").then(Commands.m_82129_("valor", BoolArgumentType.bool())
                                .executes(c -> definir(c, "ativo"))))
                        .then(Commands.m_82127_("janela").then(Commands.m_82129_("valor", BoolArgumentType.bool())
                                .executes(c -> definir(c, "janela"))))
                        .then(Commands.m_82127_("reduzido").then(Commands.m_82129_("valor", BoolArgumentType.bool())
                                .executes(c -> definir(c, "reduzido"))))));
    }

    static AmV4Config.Puxao puxao() {
        AmV4Config c = AmV4Servidor.cfg();
        // The missing section is created and stored back into the config, so a later set lands on
        // the object that the next read sees.
        if (c.puxao == null) c.puxao = new AmV4Config.Puxao();
        return c.puxao;
    }

    static String linha() {
        AmV4Config.Puxao p = puxao();
        return "puxão v4: ativo=" + p.ativo + " janela=" + p.janela + " reduzido=" + p.reduzido
                + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");
    }

    static int mostrar(CommandContext<CommandSourceStack> c) {
        String l = linha();
        // False keeps this readout from being broadcast to other operators, while definir passes
        // true so changes are.
        c.getSource().m_288197_(() -> Component.m_237113_(l), false);
        return 1;
    }

    static int definir(CommandContext<CommandSourceStack> c, String chave) {
        boolean v = BoolArgumentType.getBool(c, "valor");
        AmV4Config.Puxao p = puxao();
        switch (chave) {
            case "ativo" -> p.ativo = v;
            case "janela" -> p.janela = v;
            // Only "ativo", "janela" and "reduzido" are passed from registrar, so the default
            // branch handles "reduzido".
            default -> p.reduzido = v;
        }
        // The line is built after the assignment, so the reply shows the new value.
        String l = linha();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }
}
