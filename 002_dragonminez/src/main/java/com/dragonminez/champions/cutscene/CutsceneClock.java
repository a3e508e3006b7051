package com.dragonminez.champions.cutscene;

import com.dragonminez.champions.combat.ChampionsCombatClock;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/** Clock selector for cutscene families. */
public final class CutsceneClock {
    public static final String PROPERTY = "dragonminez.champions.cutsceneRealTime";

    public enum Family {
        TRAVESSIA, DUEL, FUSION, PRESTIGE, GALACTIC, SHENLONG,
        GRAB, TRANSMISSAO, MENTAL, COSMOS;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean realTime() {
            return CutsceneClock.enabled(this);
        }
    }

    private CutsceneClock() {
    }

    /** Real time unless the family property, or else the global property, is "false". */
    public static boolean enabled(Family family) {
        // The family property comes first, for example
        // "dragonminez.champions.cutsceneRealTime.duel". If it is missing or blank, the global
        // property is used.
        String value = System.getProperty(PROPERTY + "." + family.key());
        if (value == null || value.isBlank()) {
            value = System.getProperty(PROPERTY);
        }
        // Only "false" turns real time off, ignoring case and surrounding spaces. A missing, blank
        // or any other value keeps it on.
        return value == null || value.isBlank() || !"false".equalsIgnoreCase(value.trim());
    }

    /** Combat clock ticks in real-time mode, otherwise the server tick count (0 without a server). */
    public static long ticks(MinecraftServer server, boolean realTime) {
        // A null server gives 0 only in tick mode. Real-time mode never touches the server.
        return realTime ? ChampionsCombatClock.ticks() : server == null ? 0L : server.m_129921_();
    }
}
