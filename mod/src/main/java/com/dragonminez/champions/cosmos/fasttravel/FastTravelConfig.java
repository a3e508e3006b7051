/*
 * Keeps the live fast-travel settings in one volatile reference. load reads fast_travel.json
 * through PlanetJson, and set replaces the settings in code. Both pass through normalized so
 * readers only see values that are within range. get hands out the shared instance, so edits made
 * to it in place are seen by every caller.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import com.dragonminez.champions.planet.PlanetJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FastTravelConfig {

    public static final String FILE = "fast_travel.json";

    private FastTravelConfig() {}

    /**
     * Starts as normalized defaults, so get() never returns null, even before load runs.
     */
    private static volatile Values current = new Values().normalized();

    private static volatile String lastError;

    public static Values get() { return current; }

    public static String lastError() { return lastError; }

    /**
     * Synchronized so two reloads cannot interleave their writes to current and lastError. A null
     * parsed value falls back to defaults, and lastError is null after a clean load.
     */
    public static synchronized String load() {
        PlanetJson.Loaded<Values> loaded = PlanetJson.load(FILE, Values.class, Values::new);
        current = (loaded.value() == null ? new Values() : loaded.value()).normalized();
        lastError = loaded.error();
        return lastError;
    }

    public static void set(Values values) {
        current = values == null ? new Values().normalized() : values.normalized();
    }

    public static final class Values {

        public int configVersion = 1;

        public boolean enabled = true;

        public List<String> worlds = new ArrayList<>();

        public String permission = "";

        public String freePermission = "";

        public String noCooldownPermission = "";

        public List<String> blockedTargets = new ArrayList<>();

        public List<String> alwaysUnlocked = new ArrayList<>();

        public Cost cost = new Cost();

        public int cooldownSeconds = 60;

        public double minDistance = 1000.0;

        public boolean autoLand = true;

        public boolean unlockOnLanding = true;

        public boolean seedVisitedDimensions = true;

        public boolean cinematic = true;

        public int maxUnlocks = 4096;

        /**
         * Mutates and returns this. Null lists become empty and blank entries are dropped. Null
         * permission strings become "". cooldownSeconds is clamped to 0..86400. A non-finite
         * minDistance resets to 1000, and a negative one becomes 0. maxUnlocks is kept in
         * 16..65536, so 5 becomes 16 and 100000 becomes 65536.
         */
        public Values normalized() {
            if (worlds == null) worlds = new ArrayList<>();
            worlds.removeIf(w -> w == null || w.isBlank());
            if (blockedTargets == null) blockedTargets = new ArrayList<>();
            blockedTargets.removeIf(w -> w == null || w.isBlank());
            if (alwaysUnlocked == null) alwaysUnlocked = new ArrayList<>();
            alwaysUnlocked.removeIf(w -> w == null || w.isBlank());
            if (permission == null) permission = "";
            if (freePermission == null) freePermission = "";
            if (noCooldownPermission == null) noCooldownPermission = "";
            if (cost == null) cost = new Cost();
            cost.normalized();
            cooldownSeconds = Math.max(0, Math.min(86_400, cooldownSeconds));
            minDistance = Double.isFinite(minDistance) ? Math.max(0.0, minDistance) : 1000.0;
            maxUnlocks = Math.max(16, Math.min(65_536, maxUnlocks));
            return this;
        }
    }

    public static final class Cost {
        public String resource = "zeni";

        public long base = 20_000L;

        public double perKm = 2_000.0;

        public long min = 20_000L;

        public long max = 500_000L;

        public long roundTo = 1_000L;

        Cost normalized() {
            // A blank resource becomes "none", which FastTravelCharge.charge treats as free. Other
            // names are trimmed and lower-cased, so " KI " matches "ki".
            resource = resource == null || resource.isBlank() ? "none"
                    : resource.trim().toLowerCase(Locale.ROOT);
            base = Math.max(0L, base);
            perKm = Double.isFinite(perKm) ? Math.max(0.0, perKm) : 0.0;
            min = Math.max(0L, min);
            // Raised to min when set lower, so the range is never inverted.
            max = Math.max(min, max);
            roundTo = Math.max(1L, roundTo);
            // Ki costs are percentages of maximum ki, so they are capped at 100
            if ("ki".equals(resource)) {
                min = Math.min(min, 100L);
                // With the zeni defaults (min 20000, max 500000) switched to ki, min becomes 100,
                // and max becomes min(max(100,500000),100) = 100.
                max = Math.min(Math.max(min, max), 100L);
            }
            return this;
        }
    }
}
