package com.dragonminez.champions.cosmos;

public final class CosmosAsteroidGeometry {
    private CosmosAsteroidGeometry() {}

    /**
     * Deterministic radius multiplier built from layered sinusoids of latitude and
     * longitude, clamped to the range [0.62, 1.10].
     */
    public static double radiusMultiplier(long seed, double latitude, double longitude) {
        // Turns the seed into a small angle offset; for example, seed 10,000,000,000 gives a phase
        // of 1.7 radians.
        double phase = seed * 0.000000000170;
        double value = Math.sin(latitude * 3.0 + longitude * 2.0 + phase)
                + 0.55 * Math.sin(latitude * 7.0 - longitude * 5.0 - phase * 1.7)
                + 0.25 * Math.cos(latitude * 11.0 + longitude * 9.0 + phase * 0.41);
        // The weighted sines add up to at most ±1.8, so the unclamped result spans about 0.617 to
        // 1.103.
        return Math.max(0.62, Math.min(1.10, 0.86 + value * 0.135));
    }

    public static double radiusMultiplier(long seed, double nx, double ny, double nz) {
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length direction has no angle, so it gets the pattern's centre value.
        if (length < 1.0e-9) return 0.86;
        // Rounding can push ny/length just past ±1, where asin would return NaN.
        double latitude = Math.asin(Math.max(-1.0, Math.min(1.0, ny / length)));
        double longitude = Math.atan2(nz, nx);
        return radiusMultiplier(seed, latitude, longitude);
    }

    /** Returns the base radius scaled by the multiplier for the given direction, never below 0.25. */
    public static double supportRadius(long seed, double baseRadius, double nx, double ny, double nz) {
        return Math.max(0.25, baseRadius * radiusMultiplier(seed, nx, ny, nz));
    }
}
