/*
 * Registers the Almas proof hooks when the server is about to start, and the admin commands when
 * commands are registered. At server start, the prova_entrar action and the prova field are handed
 * to AlmasExtensao, both backed by AlmaProvaServico. The /treinomental prova command has two
 * subcommands: iniciar and conceder. iniciar rebuilds the same field text the action sends and
 * enters with forcing on. conceder records the proof with the admin receipt and no fight. Both
 * report back to the command source and return 1 on success, 0 otherwise.
 */
package com.dragonminez.champions.almas.prova;

import com.dragonminez.champions.almas.servidor.AlmasExtensao;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registra a acao e o campo da prova nas extensoes das Almas e os comandos de administracao
 * da prova.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AlmaProvaSetup {

    private AlmaProvaSetup() {}

    @SubscribeEvent
    public static void servidor(ServerAboutToStartEvent e) {
        // Fields sent by the action are parsed by lerPedido, and unparseable text is refused with
        // the MOTIVO_MUDOU reason and the INVALID code.
        AlmasExtensao.acao("prova_entrar", AlmaProvaServico::entrar);
        AlmasExtensao.campo("prova", AlmaProvaServico::campo);
    }

    /** {@code /treinomental prova conceder|iniciar <jogador> <alma> <estrela>}, permissao 2. */
    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        registrar(e.getDispatcher());
    }

    /**
     * Both subcommands share one argument chain, and the integer argument limits estrela to 4..5,
     * the only stars nivelDe maps to a level.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("treinomental")
                .then(Commands.m_82127_("prova").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("conceder")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("alma", StringArgumentType.string())
                                                .then(Commands.m_82129_("estrela", IntegerArgumentType.integer(4, 5))
                                                        .executes(AlmaProvaSetup::conceder)))))
                        .then(Commands.m_82127_("iniciar")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("alma", StringArgumentType.string())
                                                .then(Commands.m_82129_("estrela", IntegerArgumentType.integer(4, 5))
                                                        .executes(AlmaProvaSetup::iniciar)))))));
    }

    /** Inicia a prova do jogador pela mesma entrada da acao, forcada (sem espera). */
    private static int iniciar(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer alvo = EntityArgument.m_91474_(c, "jogador");
        // For example, alma u and estrela 5 become "alma=u;estrela=5"; lerPedido rejects anything
        // that is not a UUID, such as a slug like kuririn.
        String campos = "alma=" + StringArgumentType.getString(c, "alma") + ";estrela="
                + IntegerArgumentType.getInteger(c, "estrela");
        // Forcing only zeroes the wait and is passed on to iniciarProva; every other refusal check
        // still applies.
        String r = com.dragonminez.champions.almas.prova.AlmaProvaServico.entrar(alvo, campos, true);
        c.getSource().m_288197_(
                () -> Component.m_237113_("[Almas] Prova: " + r), false);
        // entrar returns ResultCode names, and SUCCESS also comes back when the same proof is
        // already running.
        return "SUCCESS".equals(r) ? 1 : 0;
    }

    private static int conceder(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer alvo = EntityArgument.m_91474_(c, "jogador");
        // The last argument is written as the grantor in the warning log.
        String motivo = AlmaProvaServico.conceder(alvo, StringArgumentType.getString(c, "alma"),
                IntegerArgumentType.getInteger(c, "estrela"), c.getSource().m_81368_());
        if (!motivo.isEmpty()) {
            // The reason is either an almas.* translation key or a Core ResultCode name, and texto
            // shows the latter verbatim.
            c.getSource().m_81352_(AlmaProvaServico.texto(motivo));
            return 0;
        }
        // Only the proof is recorded here; the star itself is not raised by this command.
        c.getSource().m_288197_(
                () -> Component.m_237113_("[Almas] Prova concedida. A estrela segue pelo Despertar."), true);
        return 1;
    }
}
