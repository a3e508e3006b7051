/*
 * Forge event hooks for the pact. At server start they register the pact service with the invasion
 * director, along with an extra weight function and three network actions. A lowest-priority
 * damage handler interrupts executions and forwards player-versus-player hits. The /pacto command
 * shows the pact members, with subcommands to accept an invite or leave.
 */
package com.dragonminez.champions.invasao.pacto;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eventos do pacto: registro no diretor e na rede, golpes entre jogadores e o comando /pacto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PactoEventos {
    /**
     * Kept as a constant so the same function object is handed to the director at each server
     * start.
     */
    private static final ToDoubleBiFunction<InvasaoSala, UUID> PESO = PactoServico::pesoExtra;

    private PactoEventos() { }

    @SubscribeEvent
    public static void subindo(ServerAboutToStartEvent e) {
        InvasaoDiretor.ouvir(PactoServico.INSTANCIA);
        InvasaoDiretor.pesoExtra(PESO);
        InvasaoRede.aoAcao("gesto", PactoServico::gesto);
        InvasaoRede.aoAcao("segurando", PactoServico::segurando);
        InvasaoRede.aoAcao("soltou", PactoServico::soltou);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void golpe(ChampionsDamageCommittedEvent e) {
        // Só age com alguma invasão ativa e dano real num jogador que não está sendo executado.
        if (!InvasaoDiretor.algumaAtiva() || !(e.getTarget() instanceof ServerPlayer b)
                || EstadoCaido.executando(b) || e.getAmount().signum() <= 0) return;
        PactoServico.interromperExecucao(b);
        if (e.getAttacker() instanceof ServerPlayer a && a != b) {
            InvasaoDiretor.seguro(() -> PactoServico.golpePvp(a, b), "pacto.golpe");
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("pacto")
                .executes(PactoEventos::ver)
                .then(Commands.m_82127_("aceitar").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    // The command result is 1 if the invite was accepted and 0 otherwise.
                    return PactoServico.aceitarConvite(p) ? 1 : 0;
                }))
                .then(Commands.m_82127_("sair").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    InvasaoSala s = InvasaoDiretor.salaDe(p);
                    if (s == null) return diz(c, Component.m_237115_("invasao.pacto.fora"));
                    PactoServico.sair(s, PactoServico.de(s), p, true);
                    return diz(c, Component.m_237115_("invasao.pacto.saiu"));
                })));
    }

    private static int ver(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // This throws CommandSyntaxException when the command source is not a player. The reply
        // says the player is outside a room, has no pact, or lists the members joined with ", ".
        ServerPlayer p = c.getSource().m_81375_();
        if (InvasaoDiretor.salaDe(p) == null) return diz(c, Component.m_237115_("invasao.pacto.fora"));
        List<String> m = PactoServico.membros(p);
        return diz(c, m.isEmpty() ? Component.m_237115_("invasao.pacto.sem")
                : Component.m_237110_("invasao.pacto.com", String.join(", ", m)));
    }

    private static int diz(CommandContext<CommandSourceStack> c, Component t) {
        // The feedback goes only to the sender, not to operators. Every reply returns 1, so even
        // the "outside a room" message counts as success.
        c.getSource().m_288197_(() -> t, false);
        return 1;
    }
}
