/*
 * Remembers where players stood in biomes outside the minecraft namespace, keyed by dimension and
 * biome, and saves those positions with the world. observe resolves the player's biome and passes
 * the position to record, which limits and spaces out the entries for each key. nearest later
 * searches the same map for the closest stored position in one dimension.
 */
package com.dragonminez.champions.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent world memory of non-vanilla biomes the server already observed. Entries survive
 * restarts and are bounded per dimension and biome.
 */
public final class BiomeSightings extends SavedData {

    private static final String FILE_NAME = "dragonminez_biome_sightings";
    /**
     * A full key takes no further points, and old entries are never replaced.
     */
    private static final int MAX_PER_KEY = 48;
    /**
     * This is compared with squared block distances, so each kept point is at least 192 blocks
     * from the other points of its key; a point 150 blocks away gives 22500, which is below 36864,
     * so it is dropped.
     */
    private static final long MIN_SPACING_SQR = 192L * 192L;

    /**
     * Keys read dimension|biome, for example minecraft:overworld|example:crater, and each list
     * keeps its accepted positions in insertion order.
     */
    private final Map<String, List<BlockPos>> sightings = new HashMap<>();

    /**
     * Builds the instance with load when saved data named FILE_NAME exists, and with the empty
     * constructor otherwise.
     */
    public static BiomeSightings get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BiomeSightings::load, BiomeSightings::new, FILE_NAME);
    }

    public static BiomeSightings load(CompoundTag tag) {
        BiomeSightings data = new BiomeSightings();
        CompoundTag sightings = tag.m_128469_("sightings");
        for (String key : sightings.m_128431_()) {
            // 12 is the long array tag type
            if (sightings.m_128435_(key) != 12) continue;
            List<BlockPos> positions = new ArrayList<>();
            for (long packed : sightings.m_128467_(key)) positions.add(BlockPos.m_122022_(packed));
            // Empty arrays are dropped, so no key is loaded with an empty list.
            if (!positions.isEmpty()) data.sightings.put(key, positions);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag out = new CompoundTag();
        // Each key is written as a long array of packed positions, which is the layout load reads
        // back.
        sightings.forEach((key, positions) -> out.m_128365_(key, new LongArrayTag(positions.stream().mapToLong(BlockPos::m_121878_).toArray())));
        tag.m_128365_("sightings", out);
        return tag;
    }

    public static void observe(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        ResourceLocation biome = level.m_204166_(pos).m_203543_().map(ResourceKey::m_135782_).orElse(null);
        // Biomes without a registry key, and every biome in the minecraft namespace, are ignored.
        if (biome == null || "minecraft".equals(biome.m_135827_())) return;
        get(level.m_7654_()).record(level.m_46472_().m_135782_(), biome, pos);
    }

    private void record(ResourceLocation dimension, ResourceLocation biome, BlockPos pos) {
        String key = dimension + "|" + biome;
        List<BlockPos> list = this.sightings.computeIfAbsent(key, ignored -> new ArrayList<>());
        if (list.size() >= MAX_PER_KEY) return;
        for (BlockPos known : list) if (known.m_123331_(pos) < MIN_SPACING_SQR) return;
        list.add(pos.m_7949_());
        m_77762_();
    }

    /**
     * A leading # selects a biome tag, which is checked through the level's biome registry;
     * anything else must equal the stored biome text exactly, since it is not parsed. Returns null
     * for a blank identifier, a tag that cannot be parsed, or no match.
     */
    public BlockPos nearest(ServerLevel level, String identifier, BlockPos origin) {
        if (identifier == null || identifier.isBlank()) return null;
        String prefix = level.m_46472_().m_135782_() + "|";
        TagKey<Biome> tag = null;
        String exactKey = null;
        if (identifier.startsWith("#")) {
            ResourceLocation biomeTag = ResourceLocation.m_135820_(identifier.substring(1));
            if (biomeTag == null) return null;
            tag = TagKey.m_203882_(Registries.f_256952_, biomeTag);
        } else {
            exactKey = prefix + identifier;
        }

        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var entry : sightings.entrySet()) {
            String key = entry.getKey();
            // The prefix ends with |, so one dimension id cannot match another id that merely
            // starts with it.
            if (!key.startsWith(prefix)) continue;
            if (exactKey != null) {
                if (!key.equals(exactKey)) continue;
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(key.substring(prefix.length()));
                if (id == null) continue;
                var holder = biomes.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, id));
                if (holder.isEmpty() || !holder.get().m_203656_(tag)) continue;
            }
            for (BlockPos pos : entry.getValue()) {
                // Squared distances rank positions the same way real distances would, and on a tie
                // the position found first is kept.
                double distance = pos.m_123331_(origin);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos;
                }
            }
        }
        return best;
    }
}
