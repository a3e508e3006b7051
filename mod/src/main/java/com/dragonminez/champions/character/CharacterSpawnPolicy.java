package com.dragonminez.champions.character;

import java.util.function.Supplier;

/** Small, deterministic pieces of the new-character spawn contract. */
public final class CharacterSpawnPolicy {
    private CharacterSpawnPolicy() {}

    /** A preview never teleports; the first character and later committed switches do. */
    public static boolean needsSpawn(boolean preview, boolean firstCharacter, boolean committedSwitch) {
        // A preview gives false whatever the other flags are.
        return !preview && (firstCharacter || committedSwitch);
    }

    /** Returns the first non-null target of the configured, legacy and world suppliers. */
    static <T> T resolve(Supplier<T> canonical,
                         Supplier<T> compatibility,
                         Supplier<T> worldDefault) {
        T value = canonical.get();
        // Each supplier is called only if the one before it returned null; the result is null if
        // worldDefault returns null too.
        if (value == null) value = compatibility.get();
        return value != null ? value : worldDefault.get();
    }

    static boolean valid(double x, double y, double z, float yaw, float pitch,
                         int minimumY, int maximumHeight) {
        // Non-finite values and an x or z of magnitude 30,000,000 or more are rejected; y must lie
        // in [minimumY, maximumHeight).
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Float.isFinite(yaw) && Float.isFinite(pitch)
                && Math.abs(x) < 30_000_000D && Math.abs(z) < 30_000_000D
                && y >= minimumY && y < maximumHeight;
    }
}
