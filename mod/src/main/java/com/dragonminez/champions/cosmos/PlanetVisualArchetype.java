package com.dragonminez.champions.cosmos;

import java.util.Locale;

/**
 * The look family of a generated body. Stored by name in the body's visual_profile.
 */
public enum PlanetVisualArchetype {
    ROCKY, BARREN, LUNAR, VOLCANIC, CRYSTALLINE, GAS_GIANT, DESERT, ICE, OCEAN, ALIEN;

    /**
     * Case and outer whitespace are ignored; FROZEN names ICE. Null, blank or unknown names give
     * ROCKY.
     */
    public static PlanetVisualArchetype parse(String value) {
        if (value == null || value.isBlank()) return ROCKY;
        String name = value.trim().toUpperCase(Locale.ROOT);
        if ("FROZEN".equals(name)) return ICE;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return ROCKY;
        }
    }

    /**
     * The default look of a body kind: moons are lunar, gas and ringed giants gaseous, asteroids
     * barren, the rest rocky. A null kind gives ROCKY.
     */
    public static PlanetVisualArchetype fromBodyKind(CosmosBodyKind kind) {
        if (kind == null) return ROCKY;
        return switch (kind) {
            case MOON -> LUNAR;
            case GAS_GIANT, RINGED_PLANET -> GAS_GIANT;
            case ASTEROID -> BARREN;
            default -> ROCKY;
        };
    }
}
