/*
 * Turns two battle powers into a severity from 0 to 1 on a log scale, then turns that severity
 * into a colour on a four-stop gradient, with an optional pulse near the top. smooth eases a shown
 * severity toward a new one. A NaN severity makes color return the grey UNKNOWN, and a NaN target
 * makes smooth return NaN.
 */
package com.dragonminez.client.events;

import java.math.BigDecimal;
import java.math.MathContext;

/** Maps a target's battle power relative to the observer onto a threat severity and color. */
public final class ChampionsPowerThreat {
    public static final int UNKNOWN = 0xFF9AAEBA;

    private static final int[] COLORS = {0xFF65DBA2, 0xFFE8CE72, 0xFFFF975B, 0xFFFF484D};

    private ChampionsPowerThreat() {
    }

    /**
     * The ratio target/observer maps to log base 8 of twice the ratio. A ratio of 0.5 or less
     * gives 0, equal powers give 1/3, 2 gives 2/3, and 4 or more gives 1.
     */
    public static double severity(BigDecimal observerPower, BigDecimal targetPower) {
        if (observerPower == null || targetPower == null
                || observerPower.signum() < 0 || targetPower.signum() < 0) {
            return Double.NaN;
        }
        if (observerPower.signum() == 0) {
            return targetPower.signum() == 0 ? 0.333333333D : 1.0D;
        }
        BigDecimal ratio = targetPower.divide(observerPower, MathContext.DECIMAL64);
        if (ratio.compareTo(new BigDecimal("0.5")) <= 0) {
            return 0.0D;
        }
        if (ratio.compareTo(BigDecimal.valueOf(4L)) >= 0) {
            return 1.0D;
        }
        return Math.log(ratio.doubleValue() * 2.0D) / Math.log(8.0D);
    }

    public static int color(double severity, long nanos, boolean animated) {
        if (!Double.isFinite(severity)) {
            return UNKNOWN;
        }
        double value = Math.max(0.0D, Math.min(1.0D, severity));
        double scaled = value * 3.0D;
        // The index is capped at 2 so index+1 stays in range. Severity 1 gives scaled 3, index 2
        // and amount 1, which is the last stop.
        int index = Math.min(2, (int) scaled);
        int base = mix(COLORS[index], COLORS[index + 1], scaled - index);
        // The pulse starts only above 0.84. At severity 1 it swings between 0 and 0.09, with a
        // period of about 1.54 s.
        double strength = animated
                ? Math.max(0.0D, (value - 0.84D) / 0.16D)
                * (0.045D + 0.045D * Math.sin(nanos / 1_000_000_000.0D * 2.0D * Math.PI * 0.65D))
                : 0.0D;
        return mix(base, 0xFFFFAC9B, strength);
    }

    public static double smooth(double current, double target, double deltaSeconds) {
        if (!Double.isFinite(target)) {
            return Double.NaN;
        }
        if (!Double.isFinite(current) || deltaSeconds > 0.5D) {
            return target;
        }
        // Easing at rate 12 per second: at 1/60 s alpha is about 0.18.
        double alpha = 1.0D - Math.exp(-Math.max(0.0D, deltaSeconds) * 12.0D);
        return current + (target - current) * alpha;
    }

    private static int mix(int from, int to, double amount) {
        int result = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            result |= (int) Math.round(((from >> shift) & 255) * (1.0D - amount)
                    + ((to >> shift) & 255) * amount) << shift;
        }
        return result;
    }
}
