/*
 * Loads cosmos resource profiles from JSON data files under a fixed directory and serves them by
 * id. Each reload starts from a built-in default set and adds or replaces entries by resource key,
 * so bad files are skipped and counted rather than failing the reload. The finished map is
 * published by swapping a single volatile reference, and lookups normalize ids and fall back to
 * the rocky profile.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

public final class ChampionsCosmosResourceRegistry extends SimpleJsonResourceReloadListener {
    public static final String DIRECTORY = "cosmos/resource_profiles";
    private static final Gson GSON = new GsonBuilder().create();
    public static final ChampionsCosmosResourceRegistry INSTANCE = new ChampionsCosmosResourceRegistry();
    /**
     * Volatile and replaced wholesale with an immutable map, so readers see either the whole old
     * set or the whole new one, never a half-built map.
     */
    private static volatile Map<String, CosmosResourceProfile> profiles = defaults();

    private ChampionsCosmosResourceRegistry() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        // Seeding with the defaults means built-in ids stay available, and a data file with the
        // same key, such as dragonminez:rocky, replaces the built-in entry.
        Map<String, CosmosResourceProfile> loaded = new LinkedHashMap<>(defaults());
        int rejected = 0;
        for (var entry : resources.entrySet()) {
            // A per-entry try means one malformed file costs only that profile; the rest of the
            // reload continues.
            try {
                CosmosResourceProfile value = CosmosResourceProfile.fromJson(entry.getKey(), GsonHelper.m_13918_(entry.getValue(), entry.getKey().toString()));
                // The key is the resource location as a string, namespace plus the file path
                // relative to the directory, matching the form lookups normalize to.
                loaded.put(entry.getKey().toString(), value);
            } catch (RuntimeException exception) {
                rejected++;
                LogUtil.warn(Env.COMMON, "Ignoring invalid cosmos resource profile {}: {}", entry.getKey(), exception.getMessage());
            }
        }
        // Map.copyOf yields an immutable map whose iteration order is unspecified, so the
        // insertion order built above is not kept for readers.
        profiles = Map.copyOf(loaded);
        LogUtil.info(Env.COMMON, "Loaded {} cosmos resource profile(s) ({} rejected)", profiles.size(), rejected);
    }

    public static CosmosResourceProfile get(String id) {
        // Null or blank ids go straight to the rocky profile.
        if (id == null || id.isBlank()) return profiles.get("dragonminez:rocky");
        String normalized = id.trim();
        // Bare ids get the dragonminez namespace. For example " lunar " trims to "lunar" and
        // becomes "dragonminez:lunar". Case is left unchanged, so "Lunar" misses the map.
        if (!normalized.contains(":")) normalized = "dragonminez:" + normalized;
        // Unknown ids fall back to rocky, which is always present because the defaults seed every
        // reload.
        return profiles.getOrDefault(normalized, profiles.get("dragonminez:rocky"));
    }

    public static List<CosmosResourceProfile> all() {
        // Returns a snapshot list; a later reload does not change it, and its order follows the
        // immutable map, not registration order.
        return List.copyOf(profiles.values());
    }

    private static Map<String, CosmosResourceProfile> defaults() {
        Map<String, CosmosResourceProfile> result = new LinkedHashMap<>();
        // The none and gas_giant entries carry no deposits and a richness range of 1 to 1.
        result.put("dragonminez:none", new CosmosResourceProfile("dragonminez:none", List.of(), 1, 1));
        result.put("dragonminez:rocky", profile("rocky", "minecraft:iron_ore", "minecraft:stone_ore_replaceables", 4, 6, 4, 24, 1));
        result.put("dragonminez:lunar", profile("lunar", "minecraft:gold_ore", "minecraft:stone_ore_replaceables", 3, 5, 6, 28, 20));
        result.put("dragonminez:ferruginous", profile("ferruginous", "minecraft:iron_ore", "minecraft:stone_ore_replaceables", 8, 8, 4, 30, 1));
        result.put("dragonminez:frozen", profile("frozen", "minecraft:coal_ore", "minecraft:stone_ore_replaceables", 5, 6, 8, 32, 30));
        result.put("dragonminez:volcanic", profile("volcanic", "minecraft:redstone_ore", "minecraft:stone_ore_replaceables", 4, 7, 4, 20, 15));
        result.put("dragonminez:gas_giant", new CosmosResourceProfile("dragonminez:gas_giant", List.of(), 1, 1));
        result.put("dragonminez:alien", profile("alien", "minecraft:emerald_ore", "minecraft:stone_ore_replaceables", 2, 5, 6, 28, 45));
        result.put("dragonminez:asteroid", profile("asteroid", "minecraft:iron_ore", "minecraft:stone_ore_replaceables", 2, 4, 1, 8, 1));
        return result;
    }
    /**
     * Builds a one-deposit profile with minRichness used twice, for the deposit and as the
     * profile's lower bound, with an upper bound of 100. Traced for rocky: iron ore, 4 attempts,
     * vein 6, depth 4 to 24, richness 1 to 100.
     */
    private static CosmosResourceProfile profile(String id, String block, String tag, int attempts, int vein, int minDepth, int maxDepth, int minRichness) {
        return new CosmosResourceProfile("dragonminez:" + id, List.of(new CosmosResourceProfile.Deposit(block, tag, attempts, vein, minDepth, maxDepth, minRichness)), minRichness, 100);
    }
}
