/*
 * Decides timing windows for heavy input on one of two clocks: server ticks normally, and wall
 * milliseconds in slow motion, where TICK_MS (50 ms) converts between the two.
 */
package com.dragonminez.champions.fight.heavy;

public final class HeavyInputTiming {
    public static final long TICK_MS = 50L;
    /** Extra server-clock slack allowed for slow-motion cleanup. */
    public static final long SLOW_CLEANUP_SLACK_MS = 500L;

    private HeavyInputTiming() {
    }

    public static boolean chainAlive(boolean slowMotion, long now, long lastTick, long nowMs, long lastMs) {
        if (!slowMotion) {
            // The chain stays alive for 16 ticks; the slow-motion branch allows 800 ms of wall
            // time instead.
            return now >= lastTick && now - lastTick <= 16;
        }
        return nowMs - lastMs <= 800L;
    }

    public static double heldTicks(boolean slowMotion, long startTick, long releaseTick, long startMs, long releaseMs) {
        // In slow motion, held time comes back in fractional ticks; for example, 375 ms gives 7.5.
        return slowMotion ? (releaseMs - startMs) / (double) TICK_MS : releaseTick - startTick;
    }

    public static boolean releaseExpired(boolean slowMotion, long now, long releaseTick, long nowMs, long releaseMs) {
        if (!slowMotion) {
            return now < releaseTick || now - releaseTick > 12L;
        }
        return nowMs < releaseMs || nowMs - releaseMs > 600L;
    }

    public static boolean releaseCleanup(boolean slowMotion, long now, long releaseTick, long nowMs, long releaseMs) {
        if (!slowMotion) {
            return now < releaseTick || now - releaseTick > 12L;
        }
        // Unlike releaseExpired, this slow-motion branch only checks the upper bound of 1100 ms,
        // which is 600 ms plus SLOW_CLEANUP_SLACK_MS.
        return nowMs - releaseMs > 1_100L;
    }

    public static boolean overCeiling(boolean slowMotion, long startTick, long releaseTick, long startMs, long releaseMs,
            int ceilingTicks) {
        if (slowMotion) return releaseMs - startMs > ceilingTicks * TICK_MS;
        return releaseTick - startTick > ceilingTicks;
    }

    public static boolean lightBreaksCharge(boolean slowMotion, long now, long startTick, long requestMs,
            long startMs, int ticks) {
        if (!slowMotion) return now < startTick || now - startTick > ticks;
        return requestMs - startMs > ticks * TICK_MS;
    }

    public static int remaining(boolean slowMotion, long now, long armedTick, long nowMs, long armedMs) {
        // Slow-motion elapsed time rounds up to whole ticks, so 120 ms counts as 3 and leaves 14
        // of the 17.
        long elapsed = slowMotion ? (long) Math.ceil(Math.max(0L, nowMs - armedMs) / (double) TICK_MS) : now - armedTick;
        return (int) Math.max(0L, 17L - elapsed);
    }
}
