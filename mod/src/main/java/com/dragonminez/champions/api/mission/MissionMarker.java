/*
 * Describes where a mission marker points: either a fixed position in a dimension or a tracked
 * entity. It also carries display settings such as color, icon, beam and arrival radius. The
 * compact constructor normalizes every instance, however it is built.
 */
package com.dragonminez.champions.api.mission;

import java.util.UUID;

public record MissionMarker(
        String dimension,
        double x,
        double y,
        double z,
        UUID entityId,
        int color,
        String icon,
        boolean beam,
        double arrivalRadius
) {

    /**
     * The dimension may be null, as the entity factories pass it; it is only truncated when longer
     * than 128 characters.
     */
    public MissionMarker {
        if (dimension != null && dimension.length() > 128) {
            dimension = dimension.substring(0, 128);
        }
        if (icon == null || icon.isBlank()) {
            icon = "minecraft:compass";
        }
        if (icon.length() > 128) {
            icon = icon.substring(0, 128);
        }
        // Colors given without an alpha channel become fully opaque
        if ((color & 0xFF000000) == 0) {
            color |= 0xFF000000;
        }
        // The radius is clamped into 0 to 128, so -3 becomes 0 and 500 becomes 128.
        arrivalRadius = Math.max(0.0D, Math.min(128.0D, arrivalRadius));
    }

    /**
     * A fixed marker has a null entityId, so isEntity() reports false.
     */
    public static MissionMarker fixed(String dimension, double x, double y, double z) {
        return new MissionMarker(dimension, x, y, z, null, 0xFFB52E,
                "minecraft:compass", false, 2.0D);
    }

    /**
     * Coordinates are zero and the dimension is null, so the entity id is the only location data.
     */
    public static MissionMarker entity(UUID entityId) {
        return new MissionMarker(null, 0.0D, 0.0D, 0.0D, entityId, 0xFFB52E,
                "minecraft:compass", false, 2.0D);
    }

    public static MissionMarker entity(UUID entityId, int color, String icon,
                                        boolean beam, double arrivalRadius) {
        return new MissionMarker(null, 0.0D, 0.0D, 0.0D, entityId, color, icon, beam, arrivalRadius);
    }

    public boolean isEntity() {
        return entityId != null;
    }
}
