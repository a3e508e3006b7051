package com.dragonminez.champions.fight.chase;

/**
 * The pure half of rewind-for-combat: no Minecraft types, so the clamps and gates are testable
 * without a running game. {@link ChaseRewind} owns the live buffers and feeds these.
 */
public final class ChaseMath {

    private ChaseMath() {
    }

    /**
     * How far back to look: half the round trip, with the round trip capped by
     * {@code roundTripCapMs}, then capped at {@code maxMs} and floored to whole milliseconds.
     * Negative or non-finite inputs count as zero.
     */
    public static long windowMs(double roundTripMs, double roundTripCapMs, double maxMs) {
        // RTT 180, cap 300, max 100 gives 90. RTT 500 gives 250 after the cap, then 100 after the
        // max.
        double oneWay = Math.min(nonNeg(roundTripMs), nonNeg(roundTripCapMs)) / 2.0;
        return (long) Math.floor(Math.max(0, Math.min(nonNeg(maxMs), oneWay)));
    }

    /**
     * Absolute sample times from {@code anchor} back through {@code window}: {@code anchor - k*step}
     * while inside the window, always ending with {@code anchor - window}. The grid stops one short of
     * a full array so that last entry always fits.
     *
     * @return how many of {@code out} were filled.
     */
    public static int sampleTimes(long anchor, long window, long step, long[] out) {
        if (out == null || out.length == 0) return 0;
        long s = Math.max(1, step);
        long w = Math.max(0, window);
        int n = 0;
        // Anchor 1000, window 60, step 25 gives 1000, 975, 950, then the closing 940.
        for (long back = 0; back < w && n < out.length - 1; back += s) {
            out[n++] = anchor - back;
        }
        // A zero or negative window yields just the anchor.
        out[n++] = anchor - w;
        return n;
    }

    /**
     * Hermite smoothstep: {@code 0} at {@code e0}, {@code 1} at {@code e1}, flat either side. An
     * inverted or empty span collapses to a step at {@code e1}.
     */
    public static double smooth(double e0, double e1, double x) {
        // smooth(5, 5, 5) is 1 and smooth(5, 5, 4.9) is 0.
        if (e1 <= e0) return x >= e1 ? 1 : 0;
        double t = Math.max(0, Math.min(1, (x - e0) / (e1 - e0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * The speed factor for a mover moving away along {@code m} from direction {@code e}
     * (1 = unchanged). How directly the motion points against {@code e} scales the effect in between
     * {@code cosStart} and {@code cosFull}; the look {@code l} blends the full factor from
     * {@code flee} (looking away) to {@code backpedal} (looking along {@code e}). Degenerate
     * directions yield 1.
     */
    public static double retreatFactor(
            double mx, double my, double mz,
            double ex, double ey, double ez,
            double lx, double ly, double lz,
            double backpedal, double flee,
            double cosStart, double cosFull) {
        double m = Math.sqrt(mx * mx + my * my + mz * mz);
        double e = Math.sqrt(ex * ex + ey * ey + ez * ez);
        if (m < 1.0e-6 || e < 1.0e-6) return 1;

        // c is 1 when the motion points exactly opposite e, and -1 when it points along e.
        double c = -(mx * ex + my * ey + mz * ez) / (m * e);
        double k = smooth(cosStart, cosFull, c);
        // Returns before the look is read, so a mover not heading away is never slowed.
        if (k <= 0) return 1;

        double l = Math.sqrt(lx * lx + ly * ly + lz * lz);
        // A zero-length look counts as fully facing e, so it gets the backpedal factor.
        double facing = l < 1.0e-6 ? 1 : smooth(-0.3, 0.3, (lx * ex + ly * ey + lz * ez) / (l * e));
        double full = unit(flee) + (unit(backpedal) - unit(flee)) * facing;
        // Backpedal 0.8, flee 0.6 and facing 1 give full 0.8; at k 0.5 the result is 0.9.
        return 1 - (1 - full) * k;
    }

    /** {@code 1} within {@code radius}, easing to {@code 0} across {@code fade}; no fade cuts off at the radius. */
    public static double distanceWeight(double d, double radius, double fade) {
        if (d <= radius) return 1;
        if (fade <= 0) return 0;
        return 1 - smooth(radius, radius + fade, d);
    }

    /** Applies {@code factor} at strength {@code weight}: weight 0 gives 1, weight 1 gives the factor. */
    public static double weighted(double factor, double weight) {
        // Factor 0.6 at weight 0.5 gives 0.8. A non-finite factor reads as 1, which means no
        // change.
        return 1 - (1 - unit(factor)) * unit(weight);
    }

    /** {@code NaN}/infinite inputs collapse to zero instead of propagating. */
    private static double nonNeg(double v) {
        return Double.isFinite(v) ? Math.max(0, v) : 0;
    }

    /** Clamps to {@code [0, 1]}; non-finite inputs read as {@code 1}. */
    private static double unit(double v) {
        return Double.isFinite(v) ? Math.max(0, Math.min(1, v)) : 1;
    }
}
