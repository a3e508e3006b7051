/*
 * Holds the cosmos settings read from config/dragonminez/cosmos.json as one volatile Values
 * snapshot that readers fetch through get(). load() reads and normalizes the file, or writes
 * defaults when it is absent; a read or parse failure falls back to defaults and sets loadFailed,
 * so persist() leaves the file on disk untouched. The planet-dimension setters edit the live map,
 * persist it, and undo the edit if writing fails. Each load, set and clear bumps a revision
 * counter, and load and each successful write notify ChampionsCosmosService.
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
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ChampionsCosmosConfig {
    /**
     * Shared for both decoding in load() and writing in load() and persist().
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced as a whole by load(), and volatile so other threads see the new snapshot; it starts
     * as normalized defaults, so get() has a value before load() runs.
     */
    private static volatile Values values = new Values().normalized();
    /**
     * Only ever incremented, so callers can compare revision() with an earlier reading to tell
     * whether the settings changed.
     */
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Set when the config file could not be read or parsed, so the file on disk is not replaced.
     */
    private static boolean loadFailed;

    private ChampionsCosmosConfig() {}

    public static long revision() {
        return REVISION.get();
    }

    /**
     * Called even when a set or clear fails to persist, so a bump does not prove the file changed.
     */
    static void bumpRevision() {
        REVISION.incrementAndGet();
    }

    public static Values get() {
        return values;
    }

    /**
     * The id is canonicalized first, e.g. " Namek " looks up "dragonminez:namek"; a blank or
     * rejected id gives null. The read uses the current snapshot without taking the class lock.
     */
    public static String dimensionOverride(String bodyId) {
        String normalized = canonicalBodyId(bodyId);
        if (normalized.isBlank()) return null;
        Map<String, String> dimensions = values.planetDimensions;
        return dimensions == null ? null : dimensions.get(normalized);
    }

    /**
     * Yields the configured dimension for the body, or fallback when there is no override.
     */
    public static String dimensionFor(String bodyId, String fallback) {
        String override = dimensionOverride(bodyId);
        return override == null ? fallback : override;
    }

    /**
     * Returns false without touching state when either argument canonicalizes to blank.
     */
    public static synchronized boolean setPlanetDimension(String bodyId, String dimension) {
        String normalizedId = canonicalBodyId(bodyId);
        String normalizedDimension = canonicalDimension(dimension);
        if (normalizedId.isBlank() || normalizedDimension.isBlank()) return false;
        try {
            // normalized() works in place and returns the live snapshot, so the put below edits
            // the map that readers see.
            Values current = values.normalized();
            String previous = current.planetDimensions.put(normalizedId, normalizedDimension);
            if (persist()) {
                ChampionsCosmosService.onDimensionConfigChanged();
                return true;
            }
            // Write failed: put the old mapping back, or drop the new key if there was none, so
            // memory matches the file.
            if (previous == null) current.planetDimensions.remove(normalizedId);
            else current.planetDimensions.put(normalizedId, previous);
            return false;
        } finally {
            // Runs on every path past the blank check, including failed writes.
            bumpRevision();
        }
    }

    /**
     * Removing an id that has no entry counts as success, but then it neither writes the file nor
     * notifies the service.
     */
    public static synchronized boolean clearPlanetDimension(String bodyId) {
        String normalizedId = canonicalBodyId(bodyId);
        if (normalizedId.isBlank()) return false;
        try {
            Values current = values.normalized();
            String previous = current.planetDimensions.remove(normalizedId);
            if (previous == null) return true;
            if (persist()) {
                ChampionsCosmosService.onDimensionConfigChanged();
                return true;
            }
            // Write failed: restore the removed entry so memory matches the file.
            current.planetDimensions.put(normalizedId, previous);
            return false;
        } finally {
            bumpRevision();
        }
    }

    /**
     * Trims and lower-cases, and adds the dragonminez namespace when there is no colon, e.g. "
     * Namek " becomes "dragonminez:namek" while "Mod:Earth" stays "mod:earth". When m_135820_
     * yields null the id is treated as invalid and "" is returned.
     */
    public static String canonicalBodyId(String bodyId) {
        if (bodyId == null || bodyId.isBlank()) return "";
        String normalized = bodyId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) normalized = "dragonminez:" + normalized;
        return ResourceLocation.m_135820_(normalized) == null ? "" : normalized;
    }

    /**
     * Same as canonicalBodyId but adds no namespace, so a bare name is checked as it stands.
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
     * Rewrites the whole file from the re-normalized snapshot; any exception, including an I/O
     * error, turns into false so callers can roll back.
     */
    private static boolean persist() {
        try {
            // A config file that failed to load is kept as it is on disk.
            if (loadFailed) return false;
            Path path = configPath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(values.normalized()), StandardCharsets.UTF_8);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clears loadFailed first, so a reload that succeeds lets persist() write again.
     */
    public static synchronized void load() {
        Path path = configPath();
        loadFailed = false;
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                Values decoded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Values.class);
                // A file holding only JSON null decodes to null and is replaced by defaults in
                // memory, not on disk.
                values = decoded == null ? new Values().normalized() : decoded.normalized();
            } else {
                values = new Values().normalized();
                // Writing the defaults happens inside the try, so if this write fails loadFailed
                // is set as well.
                Files.writeString(path, GSON.toJson(values), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            // Any failure leaves defaults in memory and blocks later writes until a load succeeds.
            values = new Values().normalized();
            loadFailed = true;
        }
        // Bumps and notifies even after a failed load, since values was replaced either way.
        bumpRevision();
        ChampionsCosmosService.onDimensionConfigChanged();
    }

    /**
     * Public mutable fields are what Gson reads and writes; Gson builds this through its no-arg
     * constructor, so fields missing from the file keep the defaults below before normalized()
     * runs.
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
        public int navigationTimeoutTicks = 24000;
        public double navigationMaxSpeed = 1.08D;
        public double pilotingCost = 0.0D;
        public double interCosmicTravelCost = 100.0D;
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
         * Mutates this instance and returns it. Invalid space or surface names fall back to their
         * defaults, and the planet map is rebuilt with canonical keys, dropping entries whose id
         * or dimension is rejected.
         */
        Values normalized() {
            spaceDimension = ResourceLocation.m_135820_(spaceDimension == null ? "" : spaceDimension.trim()) == null ? "dragonminez:space" : spaceDimension.trim();
            surfaceDimension = ResourceLocation.m_135820_(surfaceDimension == null ? "" : surfaceDimension.trim()) == null ? "dragonminez:planet_surface" : surfaceDimension.trim();
            Map<String, String> normalizedDimensions = new LinkedHashMap<>();
            if (planetDimensions != null) {
                for (Map.Entry<String, String> entry : planetDimensions.entrySet()) {
                    String bodyId = canonicalBodyId(entry.getKey());
                    String dimension = canonicalDimension(entry.getValue());
                    // Keys that canonicalize alike collapse, the later entry winning, e.g. "namek"
                    // and "dragonminez:namek".
                    if (!bodyId.isBlank() && !dimension.isBlank()) normalizedDimensions.put(bodyId, dimension);
                }
            }
            planetDimensions = normalizedDimensions;
            // Integers are clamped into fixed ranges, e.g. sectorSize 10000 becomes 4096 and 10
            // becomes 64.
            sectorSize = clamp(sectorSize, 64, 4096);
            sectorActivationRadius = clamp(sectorActivationRadius, 1, 16);
            surfaceCellSpacing = clamp(surfaceCellSpacing, 1024, 32768);
            maxActiveSectors = clamp(maxActiveSectors, 1, 4096);
            maxBodiesPerSector = clamp(maxBodiesPerSector, 1, 1024);
            farPlanetsSectorRadius = clamp(farPlanetsSectorRadius, 1, 16);
            farPlanetsMax = clamp(farPlanetsMax, 0, 512);
            maxDiscoveredBodiesPerPlayer = clamp(maxDiscoveredBodiesPerPlayer, 1, 65536);
            surfaceBlocksPerTick = clamp(surfaceBlocksPerTick, 128, 65536);
            surfaceBuildTimeBudgetMicros = clamp(surfaceBuildTimeBudgetMicros, 500, 12000);
            surfaceMaxChunksPerTick = clamp(surfaceMaxChunksPerTick, 1, 32);
            surfaceBatchChunksPerTick = clamp(surfaceBatchChunksPerTick, 1, 8);
            surfacePreparedChunks = clamp(surfacePreparedChunks, 2, 64);
            surfaceMaxLightingChunks = clamp(surfaceMaxLightingChunks, 1, 8);
            entryCooldownTicks = clamp(entryCooldownTicks, 1, 1200);
            navigationTimeoutTicks = clamp(navigationTimeoutTicks, 100, 72000);
            // Each double is first reset to its default if NaN or infinite and then clamped, e.g.
            // navigationMaxSpeed 5.0 becomes 2.0 and NaN becomes 1.08.
            if (!Double.isFinite(navigationMaxSpeed)) navigationMaxSpeed = 1.08D;
            navigationMaxSpeed = Math.max(0.1D, Math.min(2.0D, navigationMaxSpeed));
            if (!Double.isFinite(chunkLookaheadMinSpeed)) chunkLookaheadMinSpeed = 0.6D;
            chunkLookaheadMinSpeed = Math.max(0.1D, Math.min(20.0D, chunkLookaheadMinSpeed));
            if (!Double.isFinite(chunkLookaheadSeconds)) chunkLookaheadSeconds = 2.0D;
            chunkLookaheadSeconds = Math.max(0.25D, Math.min(6.0D, chunkLookaheadSeconds));
            chunkLookaheadRadius = clamp(chunkLookaheadRadius, 0, 4);
            destabilizingTicks = clamp(destabilizingTicks, 20, 72000);
            criticalTicks = clamp(criticalTicks, 20, 72000);
            reactionGraceTicks = clamp(reactionGraceTicks, 20, 1200);
            maxContributionsPerTick = clamp(maxContributionsPerTick, 1, 64);
            contributionRetentionTicks = clamp(contributionRetentionTicks, 1, 200);
            maxActiveDestructions = clamp(maxActiveDestructions, 1, 4096);
            explosionMinerableDebris = clamp(explosionMinerableDebris, 0, 32);
            maxMinerableDebrisPerScope = clamp(maxMinerableDebrisPerScope, 0, 128);
            try {
                // Parsed exactly as a BigDecimal, bounded to [1, 1E+30] and written without
                // exponent, e.g. "0.5" becomes "1". Text that fails to parse, or any other
                // RuntimeException here, resets it to "1000".
                asteroidDefaultHealth = ExactNumericPolicy.requireDecimal(new BigDecimal(asteroidDefaultHealth == null ? "1000" : asteroidDefaultHealth))
                        .max(BigDecimal.ONE)
                        .min(new BigDecimal("1E+30"))
                        .toPlainString();
            } catch (RuntimeException ignored) {
                asteroidDefaultHealth = "1000";
            }
            // Multipliers have no floor above zero, so 0 is kept; negative or non-finite values
            // reset to 1 before the cap of one million.
            if (!Double.isFinite(asteroidPunchDamageMultiplier) || asteroidPunchDamageMultiplier < 0.0D) asteroidPunchDamageMultiplier = 1.0D;
            if (!Double.isFinite(asteroidKiDamageMultiplier) || asteroidKiDamageMultiplier < 0.0D) asteroidKiDamageMultiplier = 1.0D;
            asteroidPunchDamageMultiplier = Math.min(1e6D, asteroidPunchDamageMultiplier);
            asteroidKiDamageMultiplier = Math.min(1e6D, asteroidKiDamageMultiplier);
            if (!Double.isFinite(entryDistancePadding) || entryDistancePadding < 0.0D) entryDistancePadding = 16.0D;
            entryDistancePadding = Math.min(256.0D, entryDistancePadding);
            // Negative or non-finite travel costs reset to their defaults.
            if (!Double.isFinite(pilotingCost) || pilotingCost < 0.0D) pilotingCost = 0.0D;
            if (!Double.isFinite(interCosmicTravelCost) || interCosmicTravelCost < 0.0D) interCosmicTravelCost = 100.0D;
            if (!Double.isFinite(surfaceExitAltitude)) surfaceExitAltitude = 300.0D;
            // Bounded to [64, 30000000] after non-finite values reset to 300.
            surfaceExitAltitude = Math.max(64.0D, Math.min(30000000.0D, surfaceExitAltitude));
            return this;
        }

        /**
         * Integer bounds with min winning over max; every caller here passes min not above max.
         */
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
