/*
 * Holds the instance limits read from dragonminez/instances.json in the config directory. load
 * decodes and clamps the file, writes defaults when the file is absent, and falls back to defaults
 * on any error. get returns the current values clamped again. The volatile field is always
 * replaced with a whole object, and load is synchronized so two loads cannot interleave.
 */
package com.dragonminez.champions.instance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ChampionsInstanceConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Built-in defaults apply until load has run.
     */
    private static volatile Values values = new Values();

    private ChampionsInstanceConfig() {
    }

    public static Values get() {
        // normalized clamps the shared object in place and returns it, so callers receive the live
        // instance, not a copy.
        return values.normalized();
    }

    public static synchronized void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("instances.json");
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                // Gson builds Values through its no-argument constructor, so keys missing from the
                // file keep the defaults below; an empty file decodes to null and also gives
                // defaults.
                Values decoded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Values.class);
                values = decoded == null ? new Values() : decoded.normalized();
            } else {
                values = new Values();
                // The defaults are written unclamped, which is fine because every default already
                // lies inside its range.
                Files.writeString(file, GSON.toJson(values), StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            values = new Values();
            System.err.println("[DMZ Champions Instances] Could not load instances.json: " + exception.getMessage());
        }
    }

    public static final class Values {
        public boolean enabled = true;
        public int maxActiveInstances = 128;
        public int maxPlayersPerInstance = 64;
        public int maxOwnedEntitiesPerInstance = 2048;
        /**
         * 20 * 60 = 1200 ticks, which is one minute at 20 ticks per second.
         */
        public int defaultIdleTimeoutTicks = 20 * 60;
        public int defaultReconnectGraceTicks = 20 * 60;
        public boolean debug = false;

        Values normalized() {
            maxActiveInstances = clamp(maxActiveInstances, 1, 1024);
            maxPlayersPerInstance = clamp(maxPlayersPerInstance, 1, 512);
            maxOwnedEntitiesPerInstance = clamp(maxOwnedEntitiesPerInstance, 1, 32768);
            // Idle timeout is kept between 20 and 72000 ticks and grace between 20 and 12000; for
            // example 5 becomes 20 and 100000 becomes 72000.
            defaultIdleTimeoutTicks = clamp(defaultIdleTimeoutTicks, 20, 20 * 60 * 60);
            defaultReconnectGraceTicks = clamp(defaultReconnectGraceTicks, 20, 20 * 60 * 10);
            return this;
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
