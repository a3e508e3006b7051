package com.dragonminez.champions.fight;

import com.dragonminez.champions.combat.ChampionsUltimateRealTime;

import java.util.Locale;

import net.minecraft.world.level.Level;

/**
 * Chooses per scene between the real-time scene clock and the level game time.
 */
public final class FightRealTime {
    public static final String PROPERTY = "dragonminez.champions.combatSceneRealTime";

    /** Each scene can be switched separately; its own system property overrides
     *  the global one, and real time is on unless set to "false". */
    public enum Scene {
        FINISHER, HEAVY, PURSUIT, VANISH, SUPERDASH, HEAVY_INPUT;

        private final boolean on;

        Scene() {
            // For example "dragonminez.champions.combatSceneRealTime.heavy_input".
            String own = System.getProperty(PROPERTY + "." + name().toLowerCase(Locale.ROOT));
            String all = System.getProperty(PROPERTY);
            String value = own != null ? own : all;
            // Unset means real time; only "false" (trimmed, any case) turns it off.
            this.on = value == null || !"false".equalsIgnoreCase(value.trim());
        }

        public String key() { return name().toLowerCase(Locale.ROOT); }
        public boolean realTime() { return on; }
    }

    private FightRealTime() {}

    /** Current scene instant: real-time scene ticks or the level game time. */
    public static long now(boolean sceneCaptured, Level level) {
        return sceneCaptured
                ? ChampionsUltimateRealTime.sceneTicks() : level.m_46467_();
    }

    public static long now(Scene scene, Level level) {
        return now(scene.realTime(), level);
    }

    /** Number of scene steps per tick; 1 when using game time. */
    public static int steps(boolean sceneCaptured) {
        return sceneCaptured
                ? ChampionsUltimateRealTime.sceneSteps() : 1;
    }

    /** Converts real ticks to server ticks when the scene runs in real time. */
    public static int serverTicks(boolean sceneCaptured, int realTicks) {
        // In game time the count is returned unchanged.
        return sceneCaptured
                ? ChampionsUltimateRealTime.toServerTicks(realTicks) : realTicks;
    }
}
