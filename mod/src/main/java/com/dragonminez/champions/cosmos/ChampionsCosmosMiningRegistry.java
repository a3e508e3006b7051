/*
 * Keeps asteroid mining profiles keyed by id string, read from JSON files under
 * cosmos/mining_profiles on each resource reload. The two built-in entries, dragonminez:asteroid
 * and dragonminez:none, seed every reload, and a data file with the same id replaces one. Each
 * reload builds a fresh map and publishes an immutable copy through a volatile field, so readers
 * see either the old or the new set as a whole. Lookups normalize the id and fall back to the
 * asteroid entry.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/** Loads asteroid mining profiles from JSON. */
public final class ChampionsCosmosMiningRegistry extends SimpleJsonResourceReloadListener {
    public static final String DIRECTORY = "cosmos/mining_profiles";
    private static final Gson GSON = new GsonBuilder().create();
    public static final ChampionsCosmosMiningRegistry INSTANCE = new ChampionsCosmosMiningRegistry();
    /**
     * Holds the built-in defaults until the first reload replaces them.
     */
    private static volatile Map<String, CosmosAsteroidMiningProfile> profiles = defaults();

    private ChampionsCosmosMiningRegistry() {
        super(GSON, DIRECTORY);
    }

    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager,
            ProfilerFiller profiler) {
        // Starting from the defaults means a reload with no files still offers both built-in
        // profiles.
        Map<String, CosmosAsteroidMiningProfile> loaded = new LinkedHashMap<>(defaults());
        int rejected = 0;
        for (var entry : resources.entrySet()) {
            // A bad file is counted and logged, and the rest still load.
            try {
                loaded.put(entry.getKey().toString(), CosmosAsteroidMiningProfile.fromJson(entry.getKey(),
                        GsonHelper.m_13918_(entry.getValue(), entry.getKey().toString())));
            } catch (RuntimeException exception) {
                rejected++;
                LogUtil.warn(Env.COMMON, "Ignoring invalid cosmos mining profile {}: {}",
                        entry.getKey(), exception.getMessage());
            }
        }
        // Swaps in the whole map at once instead of editing the live one.
        profiles = Map.copyOf(loaded);
        LogUtil.info(Env.COMMON, "Loaded {} cosmos mining profile(s) ({} rejected)",
                profiles.size(), rejected);
    }

    /**
     * Null or blank ids map to the asteroid profile, and an id without a namespace gets
     * "dragonminez:". For example " iron " becomes "dragonminez:iron", and an unknown id returns
     * the asteroid profile.
     */
    public static CosmosAsteroidMiningProfile get(String id) {
        String normalized = id == null || id.isBlank() ? "dragonminez:asteroid" : id.trim();
        if (!normalized.contains(":")) {
            normalized = "dragonminez:" + normalized;
        }
        return profiles.getOrDefault(normalized, profiles.get("dragonminez:asteroid"));
    }

    public static List<CosmosAsteroidMiningProfile> all() {
        // Returns a copy, so callers cannot change the registry.
        return List.copyOf(profiles.values());
    }

    private static Map<String, CosmosAsteroidMiningProfile> defaults() {
        Map<String, CosmosAsteroidMiningProfile> result = new LinkedHashMap<>();
        CosmosAsteroidMiningProfile value = CosmosAsteroidMiningProfile.defaults(
                "dragonminez:asteroid");
        result.put(value.id(), value);
        // A profile with its flags off, for bodies that should not be mined.
        result.put("dragonminez:none", new CosmosAsteroidMiningProfile(
                "dragonminez:none", false, BigDecimal.ONE, false, false,
                BigDecimal.ONE, BigDecimal.ONE,
                ResourceLocation.fromNamespaceAndPath("minecraft", "empty"), false));
        return result;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager manager,
            ProfilerFiller filler) {
        apply(resources, manager, filler);
    }
}
