/*
 * Pure functions for solar exposure: an intensity based on distance, and an easing toward a target
 * that does not depend on frame rate.
 */
package com.dragonminez.champions.cosmos;

/** Pure curves for continuous solar exposure. */
public final class SolarExposure {
    private SolarExposure() {}

    public static double intensity(double distance, double radius) {
        if (!Double.isFinite(distance) || !Double.isFinite(radius) || radius <= 0.0) return 0.0;
        // Exposure is full within one radius and falls linearly to zero at three radii. For
        // example, radius 10 gives 1 at distance 10, 0.5 at 20 and 0 at 30.
        return Math.max(0.0, Math.min(1.0, (radius * 3.0 - distance) / Math.max(1.0, radius * 2.0)));
    }

    public static float approach(float current, float target, double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0) return current;
        // Exposure rises faster than it falls. The step is 1 - e^(-t/tau), computed via expm1, so
        // one tau (0.35 s upward) covers about 63% of the gap.
        double tau = target > current ? 0.35 : 0.65;
        return (float) (current + (target - current) * -Math.expm1(-seconds / tau));
    }
}
