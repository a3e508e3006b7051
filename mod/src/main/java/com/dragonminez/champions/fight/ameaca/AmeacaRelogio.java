/*
 * Bridges threat timing to ChampionsCombatClock: it reads the combat tick and step count, converts
 * a packet's arrival time into a combat tick, and keeps a moving average of steps per server tick
 * (updated at each tick start, reset on server stop) for converting durations to server ticks.
 */
package com.dragonminez.champions.fight.ameaca;

import com.dragonminez.champions.combat.ChampionsCombatClock;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmeacaRelogio {

    private static final double DESVIO_MAX = 20.0;

    private AmeacaRelogio() {}

    private static double passosMedios = 1.0;

    public static long agora() {
        return ChampionsCombatClock.ticks();
    }

    public static int passos() {
        return ChampionsCombatClock.steps();
    }

    public static long base() {
        return agora() - passos();
    }

    public static long deChegada(long recebidoNs) {
        // A zero timestamp stands for the current time.
        return deChegada(recebidoNs == 0L ? System.nanoTime() : recebidoNs,
                ChampionsCombatClock.spanEndNs(), agora());
    }

    // Converts the arrival time into combat ticks (50 ms each), clamped to +/- DESVIO_MAX.
    static long deChegada(long recebidoNs, long spanEndNs, long agora) {
        if (spanEndNs == 0L) {
            return agora;
        }
        // Dividing nanoseconds by 5e7 yields ticks: arriving 120 ms after span end adds round(2.4)
        // = 2.
        double desde = (recebidoNs - spanEndNs) / 5.0e7;
        return agora + Math.round(Math.max(-DESVIO_MAX, Math.min(DESVIO_MAX, desde)));
    }

    public static int paraTicksDoServidor(int ticksDeCombate) {
        return paraTicksDoServidor(ticksDeCombate, passosMedios);
    }

    static int paraTicksDoServidor(int ticksDeCombate, double passosPorTick) {
        if (ticksDeCombate <= 0) {
            return 0;
        }
        // Any positive input gives at least one server tick; averages below 1 count as 1, so 6
        // combat ticks at 2.0 steps gives 3.
        return Math.max(1, (int) Math.round(ticksDeCombate / Math.max(1.0, passosPorTick)));
    }

    public static double passosMedios() {
        return passosMedios;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        int n = passos();
        // Moves 10% toward the clamped step count: from 1.0 with 3 steps it becomes 1.2.
        passosMedios = passosMedios * 0.9 + Math.max(0, Math.min(5, n)) * 0.1;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        passosMedios = 1.0;
    }
}
