package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.combat.ChampionsCombatClock;

import net.minecraft.server.MinecraftServer;

/**
 * O relógio da corrida. Em modo tempo-real anda pelos ticks do {@link ChampionsCombatClock};
 * fora dele, pelos ticks do servidor.
 *
 * <ul>
 *   <li>{@code -Ddragonminez.champions.cutsceneRealTime.desafios} vale só aqui;</li>
 *   <li>sem ela segue {@code dragonminez.champions.cutsceneRealTime}; só {@code false} desliga, o padrão é ligado.</li>
 * </ul>
 */
public final class DsRelogio {

    private final boolean real;
    /**
     * MIN_VALUE marks that passos has not been called yet.
     */
    private long ultimo = Long.MIN_VALUE;

    public DsRelogio() {
        // The mode is fixed at construction; later property changes do not affect this clock.
        this.real = ligado();
    }

    public static boolean ligado() {
        String valor = System.getProperty("dragonminez.champions.cutsceneRealTime.desafios");
        if (valor == null || valor.isBlank()) {
            valor = System.getProperty("dragonminez.champions.cutsceneRealTime");
        }
        // Only "false", in any case and trimmed, turns it off. A blank specific property falls
        // back to the general one.
        return valor == null || valor.isBlank() || !"false".equalsIgnoreCase(valor.trim());
    }

    public boolean real() {
        return real;
    }

    /** Os ticks inteiros a avançar desde a chamada anterior (entre 0 e 10; 1 na primeira chamada). */
    public int passos(MinecraftServer servidor) {
        // With no server outside real-time mode, time reads as 0.
        long agora = real ? ChampionsCombatClock.ticks() : (servidor == null ? 0 : servidor.m_129921_());
        if (ultimo == Long.MIN_VALUE) {
            ultimo = agora;
            return 1;
        }
        long decorrido = agora - ultimo;
        ultimo = agora;
        // The result is clamped. A clock going backwards gives 0, and a gap of 25 ticks gives 10,
        // so long stalls drop time instead of catching up.
        return (int) Math.max(0, Math.min(10, decorrido));
    }
}
