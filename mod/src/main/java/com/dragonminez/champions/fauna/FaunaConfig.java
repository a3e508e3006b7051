/*
 * Holds the fauna settings stored in the dragonminez folder's fauna.json. The first get loads the
 * file lazily, writing a defaults file when none exists. Every loaded, defaulted or edited Values
 * passes through normalized, which keeps the numbers in range. set changes the live object by key
 * through PlanetFields, but nothing reaches disk until save is called.
 */
package com.dragonminez.champions.fauna;

import com.dragonminez.champions.planet.PlanetFields;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class FaunaConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * volatile, so a Values object swapped in by load is visible to get on other threads without
     * locking.
     */
    private static volatile Values values = new Values().normalized();
    private static volatile boolean loaded;

    private FaunaConfig() {
    }

    public static Values get() {
        // This check isn't locked, so two threads may both call load; because load is
        // synchronized, the file is then simply read twice.
        if (!loaded)
            load();
        return values;
    }

    public static synchronized void load() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("fauna.json");
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                // Gson keeps the field defaults from Values for keys missing in the JSON; an empty
                // file decodes to null and falls back to full defaults.
                Values decoded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Values.class);
                values = decoded == null ? new Values().normalized() : decoded.normalized();
            } else {
                values = new Values().normalized();
                Files.writeString(path, GSON.toJson(values), StandardCharsets.UTF_8);
            }
        } catch (Exception malformed) {
            values = new Values().normalized();
        }
        loaded = true;
    }

    public static synchronized String set(String key, String value) {
        Values current = get();
        String result = PlanetFields.set(current, key, value);
        // Clamps the value just set; for example, setting maxPerPlayer to 500 stores 128.
        current.normalized();
        return result;
    }

    public static synchronized void save() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("fauna.json");
        try {
            // Write failures are ignored, and the in-memory values stay in effect.
            Files.writeString(path, GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public static final class Values {
        public boolean enabled = true;
        public int spawnIntervalTicks = 120;
        public int maxPerPlayer = 14;
        public int countRadius = 40;
        public boolean bossesEnabled = true;
        public int bossUniqueRadius = 160;
        public int bossRespawnMinutes = 20;
        public boolean blockVanillaMobsOnPlanets = true;
        public boolean bossSkillsEnabled = true;
        public int bossSkillCooldownTicks = 100;
        public double bossSkillDamageMultiplier = 1.0;
        public int campRespawnMinutes = 3;
        public int campSpawnMinPlayerDistance = 20;

        /**
         * Clamps in place and returns this for chaining. For example, spawnIntervalTicks 5 becomes
         * 20 and bossSkillCooldownTicks 20000 becomes 12000. A NaN or infinite damage multiplier
         * resets to 1.0.
         */
        Values normalized() {
            bossSkillCooldownTicks = Math.max(20, Math.min(12000, bossSkillCooldownTicks));
            bossSkillDamageMultiplier = Double.isFinite(bossSkillDamageMultiplier)
                    ? Math.max(0.0, Math.min(1_000_000.0, bossSkillDamageMultiplier))
                    : 1.0;
            campRespawnMinutes = Math.max(0, Math.min(1440, campRespawnMinutes));
            campSpawnMinPlayerDistance = Math.max(0, Math.min(64, campSpawnMinPlayerDistance));
            spawnIntervalTicks = Math.max(20, Math.min(24000, spawnIntervalTicks));
            maxPerPlayer = Math.max(0, Math.min(128, maxPerPlayer));
            countRadius = Math.max(8, Math.min(128, countRadius));
            bossUniqueRadius = Math.max(32, Math.min(1024, bossUniqueRadius));
            bossRespawnMinutes = Math.max(1, Math.min(1440, bossRespawnMinutes));
            return this;
        }
    }
}
