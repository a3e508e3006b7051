/*
 * Records when a points value first reaches 500, then turns the time since then into a 2.4-second
 * fade and a short slide for a notice.
 */
package com.dragonminez.champions.client;

public final class UltimateReadyNoticeState {
    private int previous;
    private long started = -1L;

    public void accept(int points, long now) {
        // Only the upward crossing starts the clock; staying at 500 or more keeps the first start
        // time.
        if (points >= 500 && previous < 500) {
            started = now;
        }
        if (points < 500) {
            started = -1L;
        }
        previous = points;
    }

    public void reset() {
        previous = 0;
        started = -1L;
    }

    public double age(long now) {
        // Nanoseconds become seconds, and -1 means the notice is not active.
        return started < 0L ? -1.0 : Math.max(0.0, (now - started) / 1.0E9);
    }

    public static float opacity(double age) {
        // Fades in over 0.24 s and out over the last 0.5 s, fully visible in between; at age 1.0
        // opacity is 1.
        if (age < 0.0 || age >= 2.4) {
            return 0.0F;
        }
        double enter = Math.min(1.0, age / 0.24);
        double exit = Math.min(1.0, (2.4 - age) / 0.50);
        return (float) (smooth(enter) * smooth(exit));
    }

    public static float offset(double age) {
        return (float) (6.0 * (1.0 - smooth(Math.max(0.0, Math.min(1.0, age / 0.32)))));
    }

    private static double smooth(double t) {
        // Smoothstep, with zero slope at 0 and 1.
        return t * t * (3.0 - 2.0 * t);
    }
}
