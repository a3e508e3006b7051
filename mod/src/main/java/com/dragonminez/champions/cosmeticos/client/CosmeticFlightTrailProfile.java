package com.dragonminez.champions.cosmeticos.client;

/** Client-only tuning for flight trails drawn from the hands. */
final class CosmeticFlightTrailProfile {
    private CosmeticFlightTrailProfile() {
    }

    /** Hand-sized variant of the trail settings: caps width, spacing, wave amplitude and particle size and spread. */
    static CosmeticTrailHistory.Settings hands(CosmeticTrailHistory.Settings source) {
        // Scaled values are capped, e.g. width 0.1 becomes 0.125, while width 0.3 stops at 0.24;
        // lifetime, timing and counts are kept.
        return new CosmeticTrailHistory.Settings(
                Math.min(0.24, source.width() * 1.25),
                Math.min(0.85, source.alpha() * 1.35),
                source.lifetime(), source.minDistance(), source.teleportDistance(), 0.0,
                source.frames(), source.fps(), source.particleFrames(),
                source.ribbons(), Math.min(0.07, source.ribbonSpacing()),
                Math.min(0.06, source.waveAmplitude()), source.waveFrequency(),
                source.particleCount(), Math.min(0.18, source.particleSize() * 1.25),
                Math.min(0.12, source.particleSpread()), source.particleRise(), source.particleSpin());
    }

    /** Hand trails replace the default trail only while flying, active and with both hands drawable. */
    static boolean replaces(boolean flying, boolean active, boolean rightDrawable, boolean leftDrawable) {
        // All four must hold; if either hand cannot be drawn, the default trail stays.
        return flying && active && rightDrawable && leftDrawable;
    }
}
