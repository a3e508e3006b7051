/*
 * Holds an ore deposit profile read from JSON, with compact constructors clamping every number
 * into a fixed range so each instance is in range. fromJson supplies defaults for missing or
 * unreadable fields and passes them through the same constructors.
 */
package com.dragonminez.champions.cosmos;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Immutable, validated ore deposit profile for a procedural celestial body. */
public record CosmosResourceProfile(String id, List<Deposit> deposits, int minRichness,
                                    int maxRichness) {
    public CosmosResourceProfile {
        if (id == null || id.isBlank() || id.length() > 128) {
            throw new IllegalArgumentException("Invalid resource profile id");
        }
        // At most 64 deposits, copied so later changes to the caller's list do not reach the
        // record.
        if (deposits == null || deposits.size() > 64) {
            throw new IllegalArgumentException("Too many cosmos deposits");
        }
        deposits = List.copyOf(deposits);
        // Richness is clamped to 1..100 and max raised to at least min, e.g. min 150, max 20
        // becomes 100, 100.
        minRichness = Math.max(1, Math.min(100, minRichness));
        maxRichness = Math.max(minRichness, Math.min(100, maxRichness));
    }

    public static CosmosResourceProfile fromJson(ResourceLocation key, JsonObject root) {
        String id = key.toString();
        // Each deposit's min_richness defaults to this raw min, before any clamping.
        int min = integer(root, "min_richness", 1), max = integer(root, "max_richness", 100);
        List<Deposit> values = new ArrayList<>();
        if (root.has("deposits") && root.get("deposits").isJsonArray()) {
            JsonArray array = root.getAsJsonArray("deposits");
            // Non-object entries are skipped and reading stops at 64 deposits; an invalid block
            // string throws from Deposit and aborts the whole profile.
            for (int index = 0; index < array.size() && values.size() < 64; index++) {
                if (!array.get(index).isJsonObject()) continue;
                JsonObject item = array.get(index).getAsJsonObject();
                values.add(new Deposit(text(item, "block", "minecraft:iron_ore"),
                        text(item, "replace_tag", "minecraft:stone_ore_replaceables"),
                        integer(item, "attempts_per_chunk", 4), integer(item, "vein_size", 6),
                        integer(item, "min_depth", 4), integer(item, "max_depth", 24),
                        integer(item, "min_richness", min)));
            }
        }
        return new CosmosResourceProfile(id, values, min, max);
    }

    private static String text(JsonObject object, String key, String fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    /**
     * Missing keys and values getAsInt cannot read both give fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public record Deposit(String block, String replaceTag, int attemptsPerChunk, int veinSize,
                          int minDepth, int maxDepth, int minRichness) {
        public Deposit {
            // A null from ResourceLocation.m_135820_ rejects the block id.
            if (block == null || ResourceLocation.m_135820_(block) == null) {
                throw new IllegalArgumentException("Invalid ore block: " + block);
            }
            if (replaceTag == null || replaceTag.length() > 128) {
                throw new IllegalArgumentException("Invalid ore replace tag");
            }
            // Attempts may be 0, vein size is at least 1, and depths lie in 0..255 with maxDepth
            // raised to minDepth, e.g. min 30, max 10 becomes 30, 30.
            attemptsPerChunk = Math.max(0, Math.min(64, attemptsPerChunk));
            veinSize = Math.max(1, Math.min(64, veinSize));
            minDepth = Math.max(0, Math.min(255, minDepth));
            maxDepth = Math.max(minDepth, Math.min(255, maxDepth));
            minRichness = Math.max(1, Math.min(100, minRichness));
        }
    }
}
