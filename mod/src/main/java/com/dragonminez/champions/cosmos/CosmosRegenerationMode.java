/*
 * Parses a mode name case-insensitively after trimming; null, blank or unknown names fall back to
 * ORES_ONLY.
 */
package com.dragonminez.champions.cosmos;

public enum CosmosRegenerationMode {
    ORES_ONLY,
    FULL_SURFACE;

    public static CosmosRegenerationMode parse(String value) {
        try {
            return value == null ? ORES_ONLY : valueOf(value.trim().toUpperCase());
        } catch (RuntimeException ignored) {
            return ORES_ONLY;
        }
    }
}
