/*
 * Generates the blocks and biomes of chunks that fall inside registered cosmos cells. It uses a
 * generator and biome registry cached by bind, and a cell list published by update. fill picks the
 * first cell whose build square overlaps the chunk. Cells at version 7 or above go to
 * CosmosVariedChunk. Older cells get a CosmosChunkPlan, which supplies a 96-layer column per block
 * and a region per column that selects the biome. All state is static and volatile, and clear
 * resets it to the unbound, dirty state.
 */
package com.dragonminez.champions.cosmos;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public final class CosmosSurfaceGeneration {
    private static volatile ChunkGenerator generator;
    private static volatile List<Cell> cells = List.of();
    private static volatile Registry<Biome> biomes;
    /**
     * Starts true, turns false only in update, and turns true again through markDirty or clear, so
     * callers can tell whether the cell list needs rebuilding.
     */
    private static volatile boolean dirty = true;

    public record Cell(int x, int z, int radius, int buildRadius, long seed, String profile, long resourceSeed, List<CosmosChunkPlan.Deposit> deposits, int version, int richness) {
        /**
         * Tests overlap between the chunk's 16-block span and a square of half-side buildRadius
         * around (x, z). With x 0 and buildRadius 100, chunk 6 (blocks 96..111) overlaps but chunk
         * 7 (from 112) does not; chunk -7 (up to -97) overlaps while chunk -8 (up to -113) does
         * not.
         */
        boolean contains(int cx, int cz) {
            int mx = cx * 16;
            int mz = cz * 16;
            return mx + 15 >= x - buildRadius && mx <= x + buildRadius && mz + 15 >= z - buildRadius && mz <= z + buildRadius;
        }
    }

    private CosmosSurfaceGeneration() {
    }
    public static void bind(ServerLevel level) {
        if (level == null) {
            return;
        }

        // Keeps the level's chunk generator so owns can recognise it by identity.
        generator = level.m_7726_().m_8481_();
        var registry = level.m_9598_().m_175515_(Registries.f_256952_);

        // Cached holders belong to one registry instance, so a different registry empties the
        // cache.
        if (registry != biomes) {
            biomes = registry;
            HOLDERS.clear();
        }
    }

    public static void update(List<Cell> fresh) {
        // Null becomes an empty list, and the copy keeps later changes by the caller from reaching
        // fill.
        cells = fresh == null ? List.of() : List.copyOf(fresh);
        dirty = false;
    }

    public static void clear() {
        generator = null;
        cells = List.of();
        biomes = null;
        HOLDERS.clear();
        dirty = true;
    }

    public static void markDirty() {
        dirty = true;
    }

    public static boolean dirty() {
        return dirty;
    }

    public static boolean owns(ChunkGenerator observed) {
        return observed != null && observed == generator;
    }

    public static boolean fill(ChunkAccess chunk, RandomState random) {
        int cellX = chunk.m_7697_().f_45578_;
        int cellZ = chunk.m_7697_().f_45579_;

        Cell homeland = null;
        // Cells are checked in list order and the first overlap wins, even when a later cell also
        // covers the chunk.
        for (Cell cell : cells) if (cell.contains(cellX, cellZ)) {
            homeland = cell;
            break;
        }

        if (homeland == null) {
            return false;
        }

        if (homeland.version() >= 7) {
            CosmosVariedChunk.fill(chunk, homeland, random, biomes);
            return true;
        }

        var plan = CosmosChunkPlan.prepare(cellX, cellZ, homeland.x(), homeland.z(), homeland.radius(), homeland.buildRadius(), homeland.seed(), homeland.profile(), homeland.resourceSeed(), homeland.deposits());
        writeBiomes(chunk, plan, homeland, random);
        int minimumY = chunk.m_141937_();
        var position = new BlockPos.MutableBlockPos();
        var states = plan.blocks();

        // The plan stores 96 layers per column with columns in z-major order, so index 37 is x 5,
        // z 2, its layers start at entry 3552, and layer 0 sits at minimumY.
        for (int index = 0; index < 256; index++) {
            int x = index % 16;
            int z = index / 16;
            for (int layer = 0; layer < 96; layer++) {
                var state = states[index * 96 + layer];
                // Null and air entries are skipped, leaving whatever the chunk already holds at
                // those positions.
                if (state == null || state.m_60795_()) {
                    continue;
                }

                int y = minimumY + layer;
                // States that pass this check go through the chunk's position-based setter; all
                // others are written straight into their section, where y & 15 is the height
                // inside the 16-tall section.
                if (state.m_155947_()) chunk.m_6978_(position.m_122178_(cellX * 16 + x, y, cellZ * 16 + z), state, false);
                else chunk.m_183278_(chunk.m_151564_(y)).m_62991_(x, y & 15, z, state, false);
            }
        }

        // Heightmaps are rebuilt once after all writes rather than once per block.
        Heightmap.m_64256_(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return true;
    }

    private static void writeBiomes(ChunkAccess chunk, CosmosChunkPlan plan, Cell homeland, RandomState random) {
        Registry<Biome> registry = biomes;
        // Without a bound registry or a RandomState, the chunk keeps the biomes it already has.
        if (registry == null || random == null) {
            return;
        }

        Map<Long, Holder<Biome>> resolved = new HashMap<>();
        chunk.m_183442_((biomeX, biomeY, biomeZ, noise) -> {
            // One biome per quart column, keyed by packed x/z
            long column = ((long) biomeX << 32) ^ ((long) biomeZ & 0xffffffffL);
            // resolved lives for one call, so every vertical quart of a column shares one lookup;
            // the noise argument is ignored. For example, biomeX 3, biomeZ -1 packs to 3 << 32 xor
            // 0xffffffff.
            return resolved.computeIfAbsent(column, ignored -> {
                // Quart coordinates times four give block coordinates, and floorMod keeps them
                // inside the chunk for negative chunks too: biomeX -3 gives -12, which maps to 4.
                int x = Math.floorMod(biomeX * 4, 16);
                int z = Math.floorMod(biomeZ * 4, 16);
                CosmosPlanetTerrain.Region region = plan.regions()[z * 16 + x];

                // Columns the plan left without a region fall back to lowland.
                if (region == null) {
                    region = CosmosPlanetTerrain.Region.LOWLAND;
                }

                var key = CosmosPlanetPalette.biome(homeland.profile(), region);
                // HOLDERS is a concurrent map shared across chunks; it is emptied whenever the
                // registry changes or clear runs.
                return HOLDERS.computeIfAbsent(key, registry::m_246971_);
            });
        }, random.m_224579_());
    }

    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new ConcurrentHashMap<>();
}
