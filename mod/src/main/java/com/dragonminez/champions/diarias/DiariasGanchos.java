/*
 * Listens on the Forge event bus for game events and turns each one into daily-mission progress
 * through DiariasServico. Each handler drops events without a usable server player. Most handlers
 * call sinal and then progredir with a fixed mission type key and an amount of 1. The TP handler
 * passes the exact gain instead, and the quest and planet handlers make one extra service call
 * first.
 */
package com.dragonminez.champions.diarias;

import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.flight.FlightDashEvent;
import com.dragonminez.champions.api.planet.PlanetKillRewardEvent;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ganchos no barramento: planeta, mobs, bloqueio, dash, postura, quest, TP e treino mental alimentam as diárias. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DiariasGanchos {

    private DiariasGanchos() {
    }

    /**
     * LOWEST priority makes every handler run after handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void abatePlaneta(PlanetKillRewardEvent e) {
        ServerPlayer p = e.player();
        if (p == null) return;
        DiariasServico.aprender(p, "planetas");
        DiariasServico.sinal(p);
        // The key must equal a mission's tipo for the mission to be credited, since
        // DiariasMissoes.progredir compares the two with equals.
        DiariasServico.progredir(p, "abater_planeta", 1L);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent e) {
        if (e.getSource() == null) return;
        // The kill counts only when the damage source's entity is a server player.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        // Only entities that implement Enemy count, so passive animals and other players are
        // ignored.
        if (e.getEntity() instanceof Enemy) {
            DiariasServico.sinal(p);
            DiariasServico.progredir(p, "abater_mob", 1L);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bloqueio(DMZEvent.PlayerBlockEvent e) {
        // The credit goes to the victim, meaning the player who did the blocking.
        if (e.getVictim() == null) return;
        DiariasServico.sinal(e.getVictim());
        DiariasServico.progredir(e.getVictim(), "bloquear", 1L);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dash(FlightDashEvent e) {
        if (e.getPlayer() == null) return;
        DiariasServico.sinal(e.getPlayer());
        DiariasServico.progredir(e.getPlayer(), "dash_voo", 1L);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void postura(ChampionsPostureBreakEvent e) {
        if (!(e.attacker() instanceof ServerPlayer p)) return;
        DiariasServico.sinal(p);
        DiariasServico.progredir(p, "quebrar_postura", 1L);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void quest(DMZEvent.QuestCompletedEvent e) {
        if (e.getPlayer() == null) return;
        // questConcluida runs before sinal and progredir, in the same order as aprender comes
        // first for planet kills.
        DiariasServico.questConcluida(e.getPlayer());
        DiariasServico.sinal(e.getPlayer());
        DiariasServico.progredir(e.getPlayer(), "missao_saga", 1L);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tp(DMZEvent.TPGainEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        // TP gain skips sinal and passes the exact amount rather than a count of 1.
        DiariasServico.progredirTp(p, e.getTpGainExact());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void treino(TreinoMentalEvento.Terminou e) {
        ServerPlayer p = e.jogador();
        // resultado is checked for null first because a switch on a null enum throws
        // NullPointerException.
        if (p == null || e.resultado() == null) return;
        switch (e.resultado()) {
            case NENHUM, DESISTENCIA, INTERROMPIDA -> { /* treino não concluído não conta */ }
            default -> {
                DiariasServico.sinal(p);
                DiariasServico.progredir(p, "treino_mental", 1L);
            }
        }
    }
}
