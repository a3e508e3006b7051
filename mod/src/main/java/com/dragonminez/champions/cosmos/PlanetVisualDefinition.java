/*
 * Holds one planet's visual recipe as a record whose compact constructor normalizes every field
 * except the seed, so any instance is already in range whatever the caller passed. The profile
 * goes through PlanetVisualArchetype.parse, the version is clamped, and null colors become mid
 * grey. Each float is clamped into its own range, with NaN or infinity falling to that range's
 * minimum. Color applies the same idea to each channel and snaps it to 1/255 steps, so packedRgb
 * is stable.
 */
package com.dragonminez.champions.cosmos;

/**
 * Immutable, quantized recipe for one planet's simulated texture composition.
 */
public record PlanetVisualDefinition(
        long visualSeed,
        String visualProfile,
        int visualGenerationVersion,
        Color baseColor,
        Color secondaryColor,
        Color accentColor,
        Color cloudColor,
        Color atmosphereColor,
        Color emissiveColor,
        float surfaceScale,
        float detailScale,
        float craterScale,
        float continentThreshold,
        float fissureIntensity,
        float crystalIntensity,
        float cloudCoverage,
        float cloudSpeed,
        float bandIntensity,
        float stormIntensity,
        float atmosphereStrength,
        float emissiveStrength,
        float rotationDegrees
) {
    public PlanetVisualDefinition {
        visualProfile = PlanetVisualArchetype.parse(visualProfile).name();
        // Clamps to 1..255, so 0 or a negative version becomes 1 and 300 becomes 255.
        visualGenerationVersion = Math.max(1, Math.min(255, visualGenerationVersion));
        baseColor = safe(baseColor);
        secondaryColor = safe(secondaryColor);
        accentColor = safe(accentColor);
        cloudColor = safe(cloudColor);
        atmosphereColor = safe(atmosphereColor);
        emissiveColor = safe(emissiveColor);
        // Scale fields have a floor of 0.25 rather than 0, so a NaN scale becomes 0.25 here.
        surfaceScale = bounded(surfaceScale, 0.25F, 4.0F);
        detailScale = bounded(detailScale, 0.25F, 4.0F);
        craterScale = bounded(craterScale, 0.0F, 4.0F);
        continentThreshold = bounded(continentThreshold, 0.0F, 1.0F);
        fissureIntensity = bounded(fissureIntensity, 0.0F, 1.0F);
        crystalIntensity = bounded(crystalIntensity, 0.0F, 1.0F);
        cloudCoverage = bounded(cloudCoverage, 0.0F, 1.0F);
        cloudSpeed = bounded(cloudSpeed, 0.0F, 1.0F);
        bandIntensity = bounded(bandIntensity, 0.0F, 1.0F);
        stormIntensity = bounded(stormIntensity, 0.0F, 1.0F);
        atmosphereStrength = bounded(atmosphereStrength, 0.0F, 1.0F);
        emissiveStrength = bounded(emissiveStrength, 0.0F, 4.0F);
        // Rotation has no bounds; only a non-finite value is replaced with 0.
        rotationDegrees = finite(rotationDegrees) ? rotationDegrees : 0.0F;
    }

    public record Color(float red, float green, float blue) {
        public Color {
            red = quantized(red); green = quantized(green); blue = quantized(blue);
        }
        /**
         * Rounds each channel to 0..255 and packs red into bits 16-23, green into bits 8-15 and
         * blue into bits 0-7. Channels already lie in 0..1, so no channel spills into the next
         * byte.
         */
        public int packedRgb() {
            return ((int) (red * 255.0F + 0.5F) << 16)
                    | ((int) (green * 255.0F + 0.5F) << 8)
                    | (int) (blue * 255.0F + 0.5F);
        }
        private static float quantized(float value) {
            float safe = bounded(value, 0.0F, 1.0F);
            // Example: 0.5 becomes round(127.5) = 128, stored as 128/255 ≈ 0.50196.
            return Math.round(safe * 255.0F) / 255.0F;
        }
    }

    /**
     * A null color falls back to grey 0.5, which quantizes to 128/255 per channel.
     */
    private static Color safe(Color value) { return value == null ? new Color(0.5F, 0.5F, 0.5F) : value; }
    private static float bounded(float value, float min, float max) {
        return finite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
    private static boolean finite(float value) { return Float.isFinite(value); }
}
