package com.dragonminez.champions.client;

/** Deterministic charge-skin displacement. */
public final class ChampionsChargeSurface {
    private ChampionsChargeSurface() {
    }

    /**
     * Radial multiplier for the direction (x, y, z); the direction is normalized first.
     * Returns 1.0 for a zero or non-finite direction or non-finite inputs.
     */
    public static double radius(
            double x, double y, double z, double ticks, double style, long seed) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length <= 0.0
                || !Double.isFinite(length)
                || !Double.isFinite(ticks)
                || !Double.isFinite(style)) {
            return 1.0;
        }
        x /= length;
        y /= length;
        z /= length;

        // The low 24 bits of the seed pick a phase in [0, 2π).
        double phase = (float) (seed & 0xffffff) / 0x1000000 * Math.PI * 2.0;
        double time = (float) ticks * 0.05;
        // Amplitude runs from 0.018 to 0.045. The noise weights sum to 1, so the multiplier stays
        // within 1 ± amount.
        double amount = 0.018 + 0.027 * Math.max(0.0, Math.min(1.0, style));
        double noise = Math.sin(x * 3.1 + y * 2.2 - z * 1.7 - time * 2.7 + phase) * 0.58
                + Math.sin(-x * 2.4 + y * 4.3 + z * 2.6 + time * 3.6 - phase * 0.73) * 0.30
                + Math.sin(x * 5.2 - y * 3.7 + z * 4.1 - time * 4.2 + phase * 1.31) * 0.12;
        return 1.0 + amount * noise;
    }
}
