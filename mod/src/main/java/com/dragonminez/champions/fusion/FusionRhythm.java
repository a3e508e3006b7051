package com.dragonminez.champions.fusion;

/**
 * Pure timing rules of the fusion rhythm minigame, in server ticks.
 */
public final class FusionRhythm {

    public static final int FU = 0;
    public static final int SION = 1;
    public static final int HA = 2;

    /**
     * Presses within ±250 ms of a beat count as hits.
     */
    public static final int WINDOW_MS = 250;
    /**
     * Presses more than 600 ms early are ignored instead of counted as a miss.
     */
    public static final int EARLY_MS = 600;
    /**
     * At least two of the three beats must be hit, one of them ha.
     */
    public static final int REQUIRED = 2;

    /** Ticks of the three impact beats: full 2.9/4.2/5.7 s, compact exactly half. */
    public static final int[] BEATS_FULL = {58, 84, 114};
    /**
     * Compact beats are half of the full ones: 58/84/114 become 29/42/57.
     */
    public static final int[] BEATS_COMPACT = {29, 42, 57};
    /** The result lands 1 s after ha. */
    public static final int RESOLVE = 20;
    /**
     * 12 ticks is 0.6 s at 20 ticks per second, matching EARLY_MS.
     */
    public static final int SERVER_EARLY = 12;

    private FusionRhythm() {}

    public static int[] beats(boolean compact) {
        return compact ? BEATS_COMPACT : BEATS_FULL;
    }

    /** The resolve tick is ha + RESOLVE. */
    public static int resolveTick(boolean compact) {
        // Full gives 114 + 20 = 134 ticks; compact gives 57 + 20 = 77.
        return beats(compact)[HA] + RESOLVE;
    }

    public static Judge judge(long offsetMs) {
        // For example, -700 ms is ignored, -200 ms is a hit and +300 ms is a miss.
        if (offsetMs < -EARLY_MS) return Judge.IGNORE;
        return Math.abs(offsetMs) <= WINDOW_MS ? Judge.HIT : Judge.MISS;
    }

    /** True when the press arrives after the hit window closed. */
    public static boolean late(long offsetMs) {
        return offsetMs > WINDOW_MS;
    }

    /** A press is plausible only close in time to its beat. */
    public static boolean plausible(int beatTick, long serverT) {
        // For a beat at tick 58, presses from tick 46 through 84 are accepted.
        return serverT >= beatTick - SERVER_EARLY && serverT <= beatTick + RESOLVE + 6;
    }

    public static boolean synced(boolean[] hits) {
        int n = 0;
        for (boolean h : hits) if (h) n++;
        // {true, false, true} is synced; {true, true, false} is not, because ha was missed.
        return hits[HA] && n >= REQUIRED;
    }

    public enum Judge { HIT, MISS, IGNORE }

    /**
     * Server-side score of one session: one result per player and beat; duplicates and
     * out-of-range presses are rejected.
     */
    public static final class Score {
        /**
         * Rows are players 0 and 1, columns are beats FU, SION and HA.
         */
        private final boolean[][] hit = new boolean[2][3];
        /**
         * Kept apart from hit so that a recorded miss still blocks a second press on the same
         * beat.
         */
        private final boolean[][] got = new boolean[2][3];

        /** Records one beat result; returns false for invalid indices or an already recorded beat. */
        public boolean record(int who, int beat, boolean ok) {
            if (who < 0 || who > 1 || beat < 0 || beat > 2 || got[who][beat]) return false;
            got[who][beat] = true;
            hit[who][beat] = ok;
            return true;
        }

        public boolean got(int who, int beat) {
            // No bounds check, so indices outside 0..1 or 0..2 throw.
            return got[who][beat];
        }

        public boolean hit(int who, int beat) {
            return hit[who][beat];
        }

        public boolean perfect() {
            // Both players must be synced for the session to count as perfect.
            return synced(hit[0]) && synced(hit[1]);
        }
    }
}
