/*
 * Registers a test command, /admvigilia, when commands are registered, but only if the system
 * property read once at class load passes VigiliaProvaArgs.ligada. The command has three branches:
 * fase, golpe and status. Argument text is first parsed by VigiliaProvaArgs, and the string that
 * VigiliaMecanica returns is sent back to the caller through diz. With no subcommand, the command
 * replies with the help text.
 */
package com.dragonminez.champions.bosses.vigilia;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gancho de prova: registra o comando {@code /admvigilia} (fase, golpe, status) para disparar o motor à mão.
 * Só existe quando a propriedade de sistema {@link VigiliaProvaArgs#PROPRIEDADE} vale "true".
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VigiliaProva {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** A ÚNICA flag do gancho: só liga com a propriedade "true". */
    public static final boolean LIGADA = VigiliaProvaArgs.ligada(System.getProperty(VigiliaProvaArgs.PROPRIEDADE));

    private VigiliaProva() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent evento) {
        // LIGADA is fixed when the class loads, so setting the property later has no effect. When
        // it is off, nothing is registered and no warning is logged.
        if (!LIGADA) return;
        evento.getDispatcher().register(
                Commands.m_82127_("admvigilia")
                        .requires(fonte -> fonte.m_6761_(2))
                        .executes(c -> diz(c, VigiliaProvaArgs.ajuda()))
                        .then(Commands.m_82127_("fase")
                                .then(Commands.m_82129_("n", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                new String[]{"1", "2", "3", "4"}, b))
                                        .executes(c -> {
                                            // fase converts the text to a 0-based index, so "3"
                                            // gives 2; non-numeric text or a value outside 1..4
                                            // gives -1. The suggestions do not limit what can be
                                            // typed, because any single word is accepted.
                                            int fase = VigiliaProvaArgs.fase(StringArgumentType.getString(c, "n"));
                                            if (fase < 0) {
                                                return diz(c, "fase inválida: use 1 a 4 (Roda de Fora, Roda do Meio,"
                                                        + " Roda de Dentro, A Pupila)");
                                            }
                                            return diz(c, VigiliaMecanica.provaFase(fase));
                                        })))
                        .then(Commands.m_82127_("golpe")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                new String[]{"lamina", "lagrimas", "varredura", "clarao", "marcado", "olhar_total"}, b))
                                        .executes(c -> {
                                            String golpe = VigiliaProvaArgs.golpe(StringArgumentType.getString(c, "id"));
                                            // golpe trims and lowercases the name, so " LAMINA_E"
                                            // becomes "lamina_e", and a bare "lamina" becomes
                                            // "lamina_d". Anything not in GOLPES gives null, and
                                            // the help text is added to the reply.
                                            if (golpe == null) return diz(c, "golpe desconhecido. " + VigiliaProvaArgs.ajuda());
                                            return diz(c, VigiliaMecanica.provaGolpe(golpe));
                                        })))
                        .then(Commands.m_82127_("status")
                                .executes(c -> diz(c, VigiliaMecanica.provaStatus())))
        );
        LOG.warn("[Bosses] vigilia: GANCHO DE PROVA LIGADO (-D{}=true): /admvigilia existe. Nunca no live.",
                VigiliaProvaArgs.PROPRIEDADE);
    }

    private static int diz(CommandContext<CommandSourceStack> c, String t) {
        c.getSource().m_288197_(() -> Component.m_237113_(t), false);
        // Returns 1 on every path, including the invalid-input replies, so Brigadier sees each run
        // as a success and only the message text shows the failure.
        return 1;
    }
}
