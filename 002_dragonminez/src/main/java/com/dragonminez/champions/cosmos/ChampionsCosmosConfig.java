/*
 * Holds the cosmos settings as one Values object that is loaded from
 * config/dragonminez/cosmos.json and sanitised by normalized(). It also offers per-planet
 * dimension overrides that can be changed at runtime. Readers use get() and the dimension lookups
 * without locking. Load and the two override mutators are synchronized. A mutator edits the live
 * map, persists the whole object, and reverts its edit if writing fails. Every successful override
 * change, and every load, ends by notifying ChampionsCosmosService.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ChampionsCosmosConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as normalized defaults, so get() returns usable values even before load() runs;
     * volatile makes each replacement by load() visible to other threads.
     */
    private static volatile Values values = new Values().normalized();

    private ChampionsCosmosConfig() {
    }

    public static Values get() {
        return values;
    }

    /**
     * Returns null for a blank or unparseable id or when no override exists; lookup uses the
     * canonical form, so "Earth" and "dragonminez:earth" hit the same entry.
     */
    public static String dimensionOverride(String bodyId) {
        String normalized = canonicalBodyId(bodyId);
        if (normalized.isBlank()) return null;
        Map<String, String> dimensions = values.planetDimensions;
        return dimensions == null ? null : dimensions.get(normalized);
    }

    public static String dimensionFor(String bodyId, String fallback) {
        String override = dimensionOverride(bodyId);
        return override == null ? fallback : override;
    }

    /**
     * Returns false without changes when either argument canonicalizes to empty.
     */
    public static synchronized boolean setPlanetDimension(String bodyId, String dimension) {
        String normalizedId = canonicalBodyId(bodyId);
        String normalizedDimension = canonicalDimension(dimension);
        if (normalizedId.isBlank() || normalizedDimension.isBlank()) return false;

        // normalized() mutates and returns the live instance, so the put lands in the map that
        // readers already see.
        Values current = values.normalized();
        String previous = current.planetDimensions.put(normalizedId, normalizedDimension);
        if (persist()) {
            ChampionsCosmosService.onDimensionConfigChanged();
            return true;
        }
        // On a failed write the map is put back to its prior state: a new key is removed, and an
        // overwritten key gets its previous dimension back.
        if (previous == null) {
            current.planetDimensions.remove(normalizedId);
        } else {
            current.planetDimensions.put(normalizedId, previous);
        }
        return false;
    }

    public static synchronized boolean clearPlanetDimension(String bodyId) {
        String normalizedId = canonicalBodyId(bodyId);
        if (normalizedId.isBlank()) return false;
        Values current = values.normalized();
        String previous = current.planetDimensions.remove(normalizedId);
        // Clearing an id that has no override counts as success and skips the file write and the
        // change notification.
        if (previous == null) return true;
        if (persist()) {
            ChampionsCosmosService.onDimensionConfigChanged();
            return true;
        }
        current.planetDimensions.put(normalizedId, previous);
        return false;
    }

    /**
     * Trims and lowercases the id and adds the "dragonminez:" namespace when none is given, so "
     * Earth " becomes "dragonminez:earth". The result is "" when ResourceLocation.m_135820_
     * returns null for it.
     */
    public static String canonicalBodyId(String bodyId) {
        if (bodyId == null || bodyId.isBlank()) return "";
        String normalized = bodyId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) normalized = "dragonminez:" + normalized;
        return ResourceLocation.m_135820_(normalized) == null ? "" : normalized;
    }

    /**
     * Unlike body ids, dimensions get no default namespace; they are only trimmed, lowercased and
     * checked with m_135820_.
     */
    private static String canonicalDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) return "";
        String normalized = dimension.trim().toLowerCase(Locale.ROOT);
        return ResourceLocation.m_135820_(normalized) == null ? "" : normalized;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("cosmos.json");
    }

    /**
     * Any exception is swallowed and reported as false; the callers then undo their in-memory
     * edit.
     */
    private static boolean persist() {
        try {
            Path path = configPath();
            Files.createDirectories(path.getParent());
            // The file is written after normalizing, so it always holds sanitised values.
            Files.writeString(path, GSON.toJson(values.normalized()), StandardCharsets.UTF_8);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A missing file is created from defaults. A file that decodes to null JSON falls back to
     * defaults. Any read or parse failure also falls back to defaults and leaves the broken file
     * untouched.
     */
    public static synchronized void load() {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                Values decoded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Values.class);
                values = decoded == null ? new Values().normalized() : decoded.normalized();
            } else {
                values = new Values().normalized();
                Files.writeString(path, GSON.toJson(values), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            values = new Values().normalized();
        }
        // The service is notified even when loading fell back to defaults, so it re-reads
        // dimension settings after every load.
        ChampionsCosmosService.onDimensionConfigChanged();
    }

    /**
     * Gson fills these public fields by name; fields absent from the file keep the initializer
     * defaults shown here before normalized() clamps them.
     */
    public static final class Values {
        public boolean enabled = true;
        public String spaceDimension = "dragonminez:space";
        public String surfaceDimension = "dragonminez:planet_surface";
        public Map<String, String> planetDimensions = new LinkedHashMap<>();
        public int sectorSize = 4096;
        public int sectorActivationRadius = 2;
        public int surfaceCellSpacing = 4096;
        public int maxActiveSectors = 128;
        public int maxBodiesPerSector = 64;
        public int maxDiscoveredBodiesPerPlayer = 8192;

        public int surfaceBlocksPerTick = 4096;
        public int surfaceBuildTimeBudgetMicros = 4000;
        public int surfaceMaxChunksPerTick = 8;
        public int surfaceBatchChunksPerTick = 2;
        public int surfacePreparedChunks = 16;
        public int surfaceMaxLightingChunks = 4;
        public boolean surfaceBatchLightChecks = true;
        public int entryCooldownTicks = 40;
        public boolean navigationEnabled = true;
        public int navigationTimeoutTicks = 24_000;
        public double navigationMaxSpeed = 1.08D;
        public double surfaceExitAltitude = 300.0D;
        public boolean chunkLookaheadEnabled = true;
        public double chunkLookaheadMinSpeed = 0.6D;
        public double chunkLookaheadSeconds = 2.0D;
        public int chunkLookaheadRadius = 2;
        public int destabilizingTicks = 200;
        public int criticalTicks = 100;
        public int reactionGraceTicks = 100;
        public int maxContributionsPerTick = 4;
        public int contributionRetentionTicks = 40;
        public int maxActiveDestructions = 128;

        public int explosionMinerableDebris = 8;
        public int maxMinerableDebrisPerScope = 128;
        /**
         * Kept as a decimal string rather than a number type so that values far beyond double
         * precision survive a config round trip.
         */
        public String asteroidDefaultHealth = "1000";
        public double asteroidPunchDamageMultiplier = 1.0D;
        public double asteroidKiDamageMultiplier = 1.0D;
        public double entryDistancePadding = 16.0D;
        public boolean allowGlobalDestruction = true;
        public boolean planetDominionEnabled = true;
        public boolean dominionShieldStabilizes = true;
        public boolean dominionAnnouncements = true;
        public boolean dominionPublic = false;
        public boolean farPlanets = true;
        public int farPlanetsSectorRadius = 8;
        public int farPlanetsMax = 192;
        public boolean debug = false;

        /**
         * Invalid space or surface dimensions revert to their defaults. Override entries with an
         * unusable key or value are dropped. Each int is clamped into its range, e.g. sectorSize
         * 10000 becomes 4096 and 10 becomes 64.
         */
        Values normalized() {
            spaceDimension = spaceDimension == null ? "" : spaceDimension.trim();
            if (ResourceLocation.m_135820_(spaceDimension) == null) spaceDimension = "dragonminez:space";
            surfaceDimension = surfaceDimension == null ? "" : surfaceDimension.trim();
            if (ResourceLocation.m_135820_(surfaceDimension) == null) {
                surfaceDimension = "dragonminez:planet_surface";
            }
            Map<String, String> normalizedDimensions = new LinkedHashMap<>();
            if (planetDimensions != null) {
                for (Map.Entry<String, String> entry : planetDimensions.entrySet()) {
                    String bodyId = canonicalBodyId(entry.getKey());
                    String dimension = canonicalDimension(entry.getValue());
                    // When two keys canonicalize to the same id, as with "earth" and
                    // "dragonminez:earth", the later entry in iteration order wins.
                    if (!bodyId.isBlank() && !dimension.isBlank()) normalizedDimensions.put(bodyId, dimension);
                }
            }
            planetDimensions = normalizedDimensions;

            sectorSize = clamp(sectorSize, 64, 4096);
            sectorActivationRadius = clamp(sectorActivationRadius, 1, 16);
            surfaceCellSpacing = clamp(surfaceCellSpacing, 1024, 32768);
            maxActiveSectors = clamp(maxActiveSectors, 1, 4096);
            maxBodiesPerSector = clamp(maxBodiesPerSector, 1, 1024);
            farPlanetsSectorRadius = clamp(farPlanetsSectorRadius, 1, 16);
            farPlanetsMax = clamp(farPlanetsMax, 0, 512);
            maxDiscoveredBodiesPerPlayer = clamp(maxDiscoveredBodiesPerPlayer, 1, 65_536);
            surfaceBlocksPerTick = clamp(surfaceBlocksPerTick, 128, 65_536);
            surfaceBuildTimeBudgetMicros = clamp(surfaceBuildTimeBudgetMicros, 500, 12_000);
            surfaceMaxChunksPerTick = clamp(surfaceMaxChunksPerTick, 1, 32);
            surfaceBatchChunksPerTick = clamp(surfaceBatchChunksPerTick, 1, 8);
            surfacePreparedChunks = clamp(surfacePreparedChunks, 2, 64);
            surfaceMaxLightingChunks = clamp(surfaceMaxLightingChunks, 1, 8);
            entryCooldownTicks = clamp(entryCooldownTicks, 1, 1200);
            navigationTimeoutTicks = clamp(navigationTimeoutTicks, 100, 72_000);
            // Non-finite doubles are reset to their default before clamping, because Math.min and
            // Math.max would let NaN through.
            if (!Double.isFinite(navigationMaxSpeed)) navigationMaxSpeed = 1.08D;
            navigationMaxSpeed = Math.max(0.1D, Math.min(2.0D, navigationMaxSpeed));
            if (!Double.isFinite(chunkLookaheadMinSpeed)) chunkLookaheadMinSpeed = 0.6D;
            chunkLookaheadMinSpeed = Math.max(0.1D, Math.min(20.0D, chunkLookaheadMinSpeed));
            if (!Double.isFinite(chunkLookaheadSeconds)) chunkLookaheadSeconds = 2.0D;
            chunkLookaheadSeconds = Math.max(0.25D, Math.min(6.0D, chunkLookaheadSeconds));
            chunkLookaheadRadius = clamp(chunkLookaheadRadius, 0, 4);
            destabilizingTicks = clamp(destabilizingTicks, 20, 72_000);
            criticalTicks = clamp(criticalTicks, 20, 72_000);
            reactionGraceTicks = clamp(reactionGraceTicks, 20, 1200);
            maxContributionsPerTick = clamp(maxContributionsPerTick, 1, 64);
            contributionRetentionTicks = clamp(contributionRetentionTicks, 1, 200);
            maxActiveDestructions = clamp(maxActiveDestructions, 1, 4096);
            explosionMinerableDebris = clamp(explosionMinerableDebris, 0, 32);
            maxMinerableDebrisPerScope = clamp(maxMinerableDebrisPerScope, 0, 128);
            try {
                // The value is parsed as a BigDecimal, passed through
                // ExactNumericPolicy.requireDecimal, and bounded to between 1 and 1E+30. For
                // example "0.5" becomes "1", and "abc" throws inside the try and becomes "1000".
                asteroidDefaultHealth = ExactNumericPolicy.requireDecimal(
                                new BigDecimal(asteroidDefaultHealth == null ? "1000" : asteroidDefaultHealth))
                        .max(BigDecimal.ONE).min(new BigDecimal("1E+30")).toPlainString();
            } catch (RuntimeException ignored) {
                asteroidDefaultHealth = "1000";
            }
            // A negative multiplier resets to 1.0 instead of clamping to 0, so only an explicit 0
            // disables that damage source.
            if (!Double.isFinite(asteroidPunchDamageMultiplier) || asteroidPunchDamageMultiplier < 0.0D) {
                asteroidPunchDamageMultiplier = 1.0D;
            }
            if (!Double.isFinite(asteroidKiDamageMultiplier) || asteroidKiDamageMultiplier < 0.0D) {
                asteroidKiDamageMultiplier = 1.0D;
            }
            asteroidPunchDamageMultiplier = Math.min(1_000_000.0D, asteroidPunchDamageMultiplier);
            asteroidKiDamageMultiplier = Math.min(1_000_000.0D, asteroidKiDamageMultiplier);
            if (!Double.isFinite(entryDistancePadding) || entryDistancePadding < 0.0D) {
                entryDistancePadding = 16.0D;
            }
            entryDistancePadding = Math.min(256.0D, entryDistancePadding);
            if (!Double.isFinite(surfaceExitAltitude)) surfaceExitAltitude = 300.0D;
            surfaceExitAltitude = Math.max(64.0D, Math.min(30_000_000.0D, surfaceExitAltitude));
            return this;
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
