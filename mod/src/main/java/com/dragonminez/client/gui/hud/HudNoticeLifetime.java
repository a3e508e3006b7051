/*
 * Converts notice ticks into a nanosecond lifetime and tests deadlines.
 */
package com.dragonminez.client.gui.hud;

public final class HudNoticeLifetime {

    private HudNoticeLifetime() {
    }

    public static long durationNanos(int durationTicks) {
        // Uses 50 ms per tick, clamped to 1.5-30 s.
        long millis = Math.max(1_500L, Math.min(30_000L, durationTicks * 50L));
        return millis * 1_000_000L;
    }

    public static boolean expired(long deadlineNanos, long nowNanos) {
        // Comparing the difference tolerates counter wraparound.
        return nowNanos - deadlineNanos >= 0L;
    }
}
