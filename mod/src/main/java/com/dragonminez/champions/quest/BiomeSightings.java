/*
 * Keeps a saved record of positions where players stood in biomes outside the minecraft namespace,
 * keyed by dimension and biome, so quest code can find the closest known spot of a biome or biome
 * tag. observe reads the biome at a server player's block once the area around them is loaded. It
 * then passes the position to record, which keeps a limited, spread-out set per key and marks the
 * data dirty. The save method writes each list as packed longs, load rebuilds the map from them,
 * and nearest scans only the keys of the caller's dimension.
 */
package com.dragonminez.champions.quest;

import com.dragonminez.common.util.ChunkPresence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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

public final class BiomeSightings extends SavedData {
    private static final String FILE_NAME = "dragonminez_biome_sightings";
    /**
     * Cap on stored positions per key; once a key holds 48, later sightings are ignored and never
     * replace older ones.
     */
    private static final int MAX_PER_KEY = 48;
    /**
     * Squared minimum spacing of 192 blocks between sightings of one key, compared against squared
     * distances so no root is taken; a spot 150 blocks from a stored one gives 22500 < 36864 and
     * is dropped.
     */
    private static final long MIN_SPACING_SQR = 192L * 192L;

    /**
     * Key is the dimension id, a bar and the biome id, built in record and matched by that
     * dimension prefix in nearest.
     */
    private final Map<String, List<BlockPos>> sightings = new HashMap<>();

    /**
     * Returns the shared instance stored under FILE_NAME, reading it with load when a saved copy
     * exists and creating an empty one otherwise.
     */
    public static BiomeSightings get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                BiomeSightings::load, BiomeSightings::new, FILE_NAME);
    }

    public static BiomeSightings load(CompoundTag tag) {
        BiomeSightings data = new BiomeSightings();
        CompoundTag entries = tag.m_128469_("sightings");
        for (String key : entries.m_128431_()) {
            // 12 = tipo de tag long array
            if (entries.m_128435_(key) != 12) continue;
            List<BlockPos> list = new ArrayList<>();
            for (long packed : entries.m_128467_(key)) list.add(BlockPos.m_122022_(packed));
            // Keys of any other tag type or with an empty array are left out, so a loaded map
            // holds no empty lists.
            if (!list.isEmpty()) data.sightings.put(key, list);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag entries = new CompoundTag();
        // Each key becomes one long-array entry of packed positions, the form load unpacks.
        this.sightings.forEach((key, list) -> entries.m_128365_(key,
                new LongArrayTag(list.stream().mapToLong(BlockPos::m_121878_).toArray())));
        tag.m_128365_("sightings", entries);
        return tag;
    }

    public static void observe(ServerPlayer player) {
        // Só registra quando os chunks em volta do jogador já estão prontos.
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        if (ChunkPresence.ENABLED && !ChunkPresence.readyArea(level,
                pos.m_123341_() - 4, pos.m_123343_() - 4, pos.m_123341_() + 4, pos.m_123343_() + 4)) return;
        Holder<Biome> holder = level.m_204166_(pos);
        ResourceLocation biome = holder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
        // Biomes with no registry key and every minecraft-namespace biome are skipped, so only
        // biomes from other namespaces get recorded.
        if (biome == null || "minecraft".equals(biome.m_135827_())) return;
        get(level.m_7654_()).record(level.m_46472_().m_135782_(), biome, pos);
    }

    private void record(ResourceLocation dimension, ResourceLocation biome, BlockPos pos) {
        List<BlockPos> list = this.sightings.computeIfAbsent(
                dimension + "|" + biome, ignored -> new ArrayList<>());
        if (list.size() >= MAX_PER_KEY) return;
        // A sighting closer than 192 blocks to any stored one is rejected, spreading the kept
        // positions over the biome.
        for (BlockPos known : list) {
            if (known.m_123331_(pos) < MIN_SPACING_SQR) return;
        }
        list.add(pos.m_7949_());
        // Reached only when a position was added, so rejected sightings cause no save.
        this.m_77762_();
    }

    /** Avistamento mais próximo do bioma (ou da tag "#...") na dimensão, ou null. */
    public BlockPos nearest(ServerLevel level, String identifier, BlockPos origin) {
        // An identifier starting with '#' names a biome tag, anything else an exact biome id;
        // null, blank or an unparsable tag id yields null.
        if (identifier == null || identifier.isBlank()) return null;
        String prefix = level.m_46472_().m_135782_() + "|";
        TagKey<Biome> tag = null;
        String exactKey = null;
        if (identifier.startsWith("#")) {
            ResourceLocation id = ResourceLocation.m_135820_(identifier.substring(1));
            if (id == null) return null;
            tag = TagKey.m_203882_(Registries.f_256952_, id);
        } else {
            exactKey = prefix + identifier;
        }
        Registry<Biome> registry = level.m_9598_().m_175515_(Registries.f_256952_);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<String, List<BlockPos>> entry : this.sightings.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) continue;
            if (exactKey != null) {
                if (!key.equals(exactKey)) continue;
            } else {
                // In tag mode the biome id is recovered from the key and looked up in the current
                // registry; unregistered biomes or ones outside the tag are skipped.
                ResourceLocation biomeId = ResourceLocation.m_135820_(key.substring(prefix.length()));
                if (biomeId == null) continue;
                Optional<Holder.Reference<Biome>> holder = registry.m_203636_(
                        ResourceKey.m_135785_(Registries.f_256952_, biomeId));
                if (holder.isEmpty() || !holder.get().m_203656_(tag)) continue;
            }
            for (BlockPos pos : entry.getValue()) {
                double distance = pos.m_123331_(origin);
                // Strict comparison keeps the first position found at the smallest squared
                // distance; best stays null when no key matched.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos;
                }
            }
        }
        return best;
    }
}
