/*
 * Builds the participa command subtree so an operator can read and change the participa config
 * while the server runs. Running participa alone, or a text key with no value, prints
 * AmV4Participa.status(); each boolean, number or text key takes a valor argument, passes it to
 * the matching setter on cfg(), then replies with the fresh status line. Key names and numeric
 * bounds are read from the static arrays in AmV4ParticipaConfig, so a key listed there and handled
 * in its switch is exposed here.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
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
 * {@code /amanhecerv4 participa}: mostra e altera, ao vivo, as chaves do bloco participa
 * (nível de permissão 2).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4ParticipaComandos {

    private AmV4ParticipaComandos() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();

        LiteralArgumentBuilder<CommandSourceStack> pa =
                Commands.m_82127_("participa")
                        .executes(AmV4ParticipaComandos::mostrar);
        // The lambda captures k, so each subcommand hands its own key name to definir.
        for (String k : AmV4ParticipaConfig.BOOLS) {
            pa.then(Commands.m_82127_(k)
                    .then(Commands.m_82129_("valor", BoolArgumentType.bool())
                            .executes(c -> definir(c, k))));
        }
        // Bounds come from the NUMS strings, so out-of-range input is refused before numero runs;
        // for example nivelPadrao accepts 0 to 3. A malformed bound string would throw here, at
        // registration.
        for (String[] k : AmV4ParticipaConfig.NUMS) {
            pa.then(Commands.m_82127_(k[0])
                    .then(Commands.m_82129_("valor",
                            DoubleArgumentType.doubleArg(Double.parseDouble(k[1]), Double.parseDouble(k[2])))
                            .executes(c -> numero(c, k[0]))));
        }
        // TEXTOS: sem argumento mostra o status; com argumento grava o texto inteiro.
        for (String k : AmV4ParticipaConfig.TEXTOS) {
            pa.then(Commands.m_82127_(k)
                    .executes(AmV4ParticipaComandos::mostrar)
                    .then(Commands.m_82129_("valor", StringArgumentType.greedyString())
                            .executes(c -> texto(c, k, StringArgumentType.getString(c, "valor")))));
        }

        d.register(Commands.m_82127_("amanhecerv4")
                .requires(s -> s.m_6761_(2))
                .then(pa));
    }

    static int mostrar(CommandContext<CommandSourceStack> c) {
        // The note is added because status() alone would only print off, without saying that the
        // whole v4 is the cause.
        String l = AmV4Participa.status()
                + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");
        c.getSource().m_288197_(() -> Component.m_237113_(l), false);
        return 1;
    }

    static int definir(CommandContext<CommandSourceStack> c, String chave) {
        // Booleans are stored as given, with no normalizar pass, unlike numbers and text.
        AmV4Participa.cfg().bool(chave, BoolArgumentType.getBool(c, "valor"));
        String l = AmV4Participa.status();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }

    static int texto(CommandContext<CommandSourceStack> c, String chave, String valor) {
        AmV4Participa.cfg().texto(chave, valor);
        String l = AmV4Participa.status();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }

    static int numero(CommandContext<CommandSourceStack> c, String chave) {
        AmV4Participa.cfg().num(chave, DoubleArgumentType.getDouble(c, "valor"));
        String l = AmV4Participa.status();
        c.getSource().m_288197_(() -> Component.m_237113_(l), true);
        return 1;
    }
}
