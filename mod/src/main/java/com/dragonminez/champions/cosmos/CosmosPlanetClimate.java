/*
 * Picks a planet climate from a profile name, or from a surface profile plus the planet's base
 * colour, and falls back to seeded rolls when the name matches no known profile. Each climate
 * carries a fauna palette name, which factions match against, and a sea level, which is -1 for the
 * arid, barren, lunar and gas climates. unit is a seeded hash into [0, 1) that the other cosmos
 * classes also call.
 */
package com.dragonminez.champions.cosmos;

import java.util.Locale;

public enum CosmosPlanetClimate {

    TEMPERATE("ROCKY", 38),
    ARID("DESERT", -1),
    FROZEN("ICE", 38),
    BARREN("DESERT", -1),
    LUNAR("LUNAR", -1),
    VOLCANIC("VOLCANIC", 36),
    CRYSTALLINE("CRYSTALLINE", 37),
    OCEANIC("OCEAN", 44),
    ALIEN("ALIEN", 38),
    GAS("GAS_GIANT", -1);

    public final String faunaPalette;

    public final int seaLevel;

    CosmosPlanetClimate(String faunaPalette, int seaLevel) {
        this.faunaPalette = faunaPalette;
        this.seaLevel = seaLevel;
    }

    public boolean temNuvens() {
        return this == TEMPERATE || this == OCEANIC || this == ALIEN || this == FROZEN;
    }

    /**
     * An exact constant name wins first; anything else, including null as the empty string, goes
     * through the profile table with no colour, so the default case relies on the roll alone.
     */
    public static CosmosPlanetClimate parse(String profile, long seed) {
        String value = profile == null ? "" : profile.trim().toUpperCase(Locale.ROOT);
        for (CosmosPlanetClimate climate : values()) {
            if (climate.name().equals(value)) return climate;
        }
        return fromProfile(value, seed, Float.NaN, Float.NaN, Float.NaN);
    }

    public static CosmosPlanetClimate choose(String surfaceProfile, PlanetVisualDefinition visual, long seed) {
        String surface = surfaceProfile == null ? "" : surfaceProfile.trim().toUpperCase(Locale.ROOT);
        // Ice, frozen or desert surfaces decide the climate before the visual is consulted.
        if (surface.equals("ICE") || surface.equals("FROZEN")) return FROZEN;
        if (surface.equals("DESERT")) return ARID;
        if (visual == null) return fromProfile(surface, seed, Float.NaN, Float.NaN, Float.NaN);
        PlanetVisualDefinition.Color c = visual.baseColor();
        float light = c.red() * 0.30F + c.green() * 0.59F + c.blue() * 0.11F;
        // Warmth is red minus blue, and saturation is the max channel minus the min channel.
        float warmth = c.red() - c.blue();
        float saturation = Math.max(c.red(), Math.max(c.green(), c.blue())) - Math.min(c.red(), Math.min(c.green(), c.blue()));
        return fromProfile(visual.visualProfile(), seed, light, warmth, saturation);
    }

    private static CosmosPlanetClimate fromProfile(String profile, long seed, float light, float warmth, float saturation) {
        // The roll depends only on the seed, so a planet keeps the same climate across calls.
        double roll = unit(seed, 96541310L);
        return switch (profile) {
            case "ICE", "FROZEN" -> FROZEN;
            case "DESERT" -> ARID;
            case "OCEAN" -> OCEANIC;
            case "ALIEN" -> ALIEN;
            case "VOLCANIC" -> VOLCANIC;
            case "CRYSTALLINE" -> CRYSTALLINE;
            case "LUNAR" -> LUNAR;
            case "GAS_GIANT" -> GAS;
            // A barren profile yields BARREN on rolls below 0.6 and ARID otherwise.
            case "BARREN" -> roll < 0.6 ? BARREN : ARID;
            // With no colour the roll gives TEMPERATE below 0.4, ARID below 0.72, and FROZEN
            // otherwise. With colour, a saturated warm base forces ARID; e.g. red 1.0, green 0.3,
            // blue 0.2 gives saturation 0.8 and warmth 0.8, so ARID.
            default -> Float.isNaN(saturation) ? (roll < 0.4 ? TEMPERATE : roll < 0.72 ? ARID : FROZEN)
                    : (saturation > 0.55F && warmth > 0.50F ? ARID : (roll < 0.4 ? TEMPERATE : roll < 0.72 ? ARID : FROZEN));
        };
    }

    /**
     * Applies the SplitMix64 finalizer to seed xor salt, then scales the top 53 bits into [0, 1).
     */
    public static double unit(long seed, long salt) {
        long z = seed ^ salt;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (z >>> 11) * (1.0 / (1L << 53));
    }
}
