/*
 * Picks the tick source for boss-fight scenes. By default it uses ChampionsCombatClock ticks; if
 * the bossfight property, or failing that the general property, is "false", it uses the server
 * tick count.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.combat.ChampionsCombatClock;

import net.minecraft.server.MinecraftServer;

public final class BossFightClock {
    private BossFightClock() {}

    public static boolean tempoReal() {
        String v = System.getProperty("dragonminez.champions.cutsceneRealTime.bossfight");
        if (v == null || v.isBlank()) v = System.getProperty("dragonminez.champions.cutsceneRealTime");
        // Only "false" (any case, trimmed) turns real time off; a blank bossfight value falls
        // through to the general property.
        return v == null || v.isBlank() || !"false".equalsIgnoreCase(v.trim());
    }

    public static long agora(MinecraftServer server, boolean tempoReal) {
        // A null server gives 0.
        return tempoReal ? ChampionsCombatClock.ticks() : (server == null ? 0L : server.m_129921_());
    }
}
