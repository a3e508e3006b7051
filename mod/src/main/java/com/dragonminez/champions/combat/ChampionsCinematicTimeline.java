/*
 * Fixes the tick schedule of the cinematic ultimate and the easing curves used through it. phaseAt
 * maps elapsed ticks to phase names, and phaseEnd gives the closing tick for each name. Teleport
 * beats, charge and recovery progress, and the input and HUD locks are all measured against the
 * same constants.
 */
package com.dragonminez.champions.combat;

import java.util.Arrays;

public final class ChampionsCinematicTimeline {
    public static final int IMPACT_INTRO_END = 8;
    public static final int ATTACKER_CLOSE_END = 20;
    public static final int VICTIM_CLOSE_END = 30;
    public static final int PREPARATION_VANISH = VICTIM_CLOSE_END;
    public static final int HANDS_CLOSE_END = 40;
    public static final int CHARGE_START = HANDS_CLOSE_END;
    public static final int ORBIT_START = 96;
    public static final int FINAL_ALIGNMENT_START = 141;
    public static final int RELEASE_TICK = 153;
    public static final int IMPACT_TICK = 260;
    public static final int RECOVERY_TICK = 274;
    public static final int TOTAL_TICKS = 298;

    // Sorted elapsed ticks at which a teleport happens: the preparation vanish, then every
    // 3 ticks through the orbit up to the final alignment.
    private static final int[] TELEPORT_TICKS = {
        PREPARATION_VANISH,
        ORBIT_START,
        ORBIT_START + 3,
        ORBIT_START + 6,
        ORBIT_START + 9,
        ORBIT_START + 12,
        ORBIT_START + 15,
        ORBIT_START + 18,
        ORBIT_START + 21,
        ORBIT_START + 24,
        ORBIT_START + 27,
        ORBIT_START + 30,
        ORBIT_START + 33,
        ORBIT_START + 36,
        ORBIT_START + 39,
        ORBIT_START + 42,
        FINAL_ALIGNMENT_START
    };

    private ChampionsCinematicTimeline() {}

    public static int teleportCount() { return TELEPORT_TICKS.length; }
    /**
     * An out-of-range index gives -1 instead of throwing.
     */
    public static int teleportTick(int index) { return index >= 0 && index < TELEPORT_TICKS.length ? TELEPORT_TICKS[index] : -1; }
    /**
     * Binary search works only while the array stays ascending, so inserting a tick out of order
     * breaks this lookup.
     */
    public static boolean isTeleportBeat(int elapsed) { return Arrays.binarySearch(TELEPORT_TICKS, elapsed) >= 0; }

    /**
     * Upper bounds are checked in ascending order, so each phase runs from its start up to but not
     * including the next constant: elapsed 100 is ORBIT and 152 is FINAL_ALIGNMENT. impactActive
     * only changes the label for ticks 153 through 273.
     */
    public static String phaseAt(int elapsed, boolean impactActive) {
        if (elapsed < IMPACT_INTRO_END) return "IMPACT_INTRO";
        if (elapsed < ATTACKER_CLOSE_END) return "CLOSE_ATTACKER";
        if (elapsed < VICTIM_CLOSE_END) return "CLOSE_VICTIM";
        if (elapsed < HANDS_CLOSE_END) return "CLOSE_HANDS";
        if (elapsed < ORBIT_START) return "CHARGE";
        if (elapsed < FINAL_ALIGNMENT_START) return "ORBIT";
        if (elapsed < RELEASE_TICK) return "FINAL_ALIGNMENT";
        if (elapsed < RECOVERY_TICK) return impactActive ? "IMPACT" : "RELEASE";
        return "RECOVERY";
    }

    public static float chargeProgress(double elapsed) {
        // Runs from CHARGE_START to RELEASE_TICK over 113 ticks, clamped to 0..1: elapsed 96.5
        // gives 0.5.
        return (float) Math.max(0, Math.min(1, (elapsed - CHARGE_START) / (double) (RELEASE_TICK - CHARGE_START)));
    }

    /**
     * A negative confirmed tick means nothing is locked, and the lock ends at RECOVERY_TICK.
     * hudHidden uses the same range.
     */
    public static boolean controlsLocked(int confirmed) { return confirmed >= 0 && confirmed < RECOVERY_TICK; }
    public static boolean hudHidden(int confirmed) { return confirmed >= 0 && confirmed < RECOVERY_TICK; }

    public static double recoveryProgress(double elapsed) {
        // Eases across the 24 ticks from RECOVERY_TICK to TOTAL_TICKS: elapsed 286 gives 0.5 both
        // before and after easing.
        return smoothstep((elapsed - RECOVERY_TICK) / (TOTAL_TICKS - RECOVERY_TICK));
    }

    public static double smoothstep(double value) {
        double clamped = Math.max(0, Math.min(1, value));
        // Computes 3x^2 - 2x^3 on the clamped input, which has zero slope at 0 and at 1.
        return clamped * clamped * (3 - 2 * clamped);
    }

    public static double smootherstep(double value) {
        double clamped = Math.max(0, Math.min(1, value));
        // Computes 6x^5 - 15x^4 + 10x^3, which also has zero second derivative at both ends; 0.5
        // maps to 0.5.
        return clamped * clamped * clamped * (clamped * (clamped * 6 - 15) + 10);
    }

    public static double openingSpeed(double travelled) {
        // Travel is clamped to 0..4. Speed ramps as 0.24 + 0.48d, is capped at 0.72, then falls to
        // the 4 - d still left: d of 0 gives 0.24, 1 gives 0.72, 3.5 gives 0.5 and 4 gives 0.
        double distance = Math.max(0, Math.min(4, travelled));
        double ceiling = 0.24 + distance * 0.48;
        return Math.min(0.72, Math.min(ceiling, 4 - distance));
    }

    public static int phaseEnd(String phase) {
        // Null and unknown names both fall through to TOTAL_TICKS. RELEASE closes at IMPACT_TICK
        // and IMPACT closes at RECOVERY_TICK.
        return switch (phase == null ? "" : phase) {
            case "IMPACT_INTRO" -> IMPACT_INTRO_END;
            case "CLOSE_ATTACKER" -> ATTACKER_CLOSE_END;
            case "CLOSE_VICTIM" -> VICTIM_CLOSE_END;
            case "CLOSE_HANDS" -> HANDS_CLOSE_END;
            case "CHARGE" -> ORBIT_START;
            case "ORBIT" -> FINAL_ALIGNMENT_START;
            case "FINAL_ALIGNMENT" -> RELEASE_TICK;
            case "RELEASE" -> IMPACT_TICK;
            case "IMPACT" -> RECOVERY_TICK;
            case "RECOVERY" -> TOTAL_TICKS;
            default -> TOTAL_TICKS;
        };
    }
}
