/*
 * Precomputes one 16×16 chunk of a planet built around a center point. For each column it stores a
 * palette column and a terrain region, and the deposit variant also fills a block array with ore.
 * Columns outside the square of half-width buildRadius around the center stay null. Deposit rolls
 * are keyed to the column's position on the whole planet, so results do not depend on how that
 * area is cut into chunks.
 */
package com.dragonminez.champions.cosmos;

import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

record CosmosChunkPlan(int chunkX, int chunkZ, CosmosPlanetPalette.Column[] columns, CosmosPlanetTerrain.Region[] regions, BlockState[] blocks) {

    static CosmosChunkPlan prepare(int chunkX, int chunkZ, int centerX, int centerZ, int radius, int buildRadius,
                                   long seed, String profile) {
        CosmosPlanetPalette.Column[] columns = new CosmosPlanetPalette.Column[256];
        CosmosPlanetTerrain.Region[] regions = new CosmosPlanetTerrain.Region[256];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int localX = chunkX * 16 + x - centerX;
            int localZ = chunkZ * 16 + z - centerZ;
            // The bound is a square, not a circle, so corner columns beyond the radius are still
            // planned.
            if (Math.abs(localX) > buildRadius || Math.abs(localZ) > buildRadius) continue;
            int index = z * 16 + x;
            columns[index] = CosmosPlanetPalette.column(seed, localX, localZ, radius, profile);
            regions[index] = CosmosPlanetTerrain.sample(seed, localX, localZ, radius).region();
        }
        // This variant leaves blocks null. Only the deposit overload fills it.
        return new CosmosChunkPlan(chunkX, chunkZ, columns, regions, null);
    }

    record Deposit(int minDepth, int maxDepth, int chance, BlockState state, int veinSize, double veinsPerChunk) {
        Deposit(int minDepth, int maxDepth, int chance, BlockState state) {
            // Defaults: a vein size of 6, and veins per chunk equal to chance divided by 100. For
            // example, chance 250 gives 2.5.
            this(minDepth, maxDepth, chance, state, 6, chance / 100.0D);
        }
    }

    static CosmosChunkPlan prepare(int chunkX, int chunkZ, int centerX, int centerZ, int radius, int buildRadius,
                                   long seed, String profile, long resourceSeed, List<Deposit> deposits) {
        CosmosChunkPlan recipe = prepare(chunkX, chunkZ, centerX, centerZ, radius, buildRadius, seed, profile);
        // 96 block slots per column
        BlockState[] blocks = new BlockState[24576];
        int width = radius * 2 + 1;
        for (int c = 0; c < 256; c++) {
            CosmosPlanetPalette.Column column = recipe.columns[c];
            if (column == null) continue;
            int x = chunkX * 16 + c % 16 - centerX;
            int z = chunkZ * 16 + c / 16 - centerZ;
            // Numbers columns row by row across the planet's (2·radius+1)-wide square. With radius
            // 100, the corner at x = −100, z = −100 is column 0.
            int globalColumn = (z + radius) * width + x + radius;
            for (int y = 0; y <= column.top(); y++) {
                // Layer 0 is always one fixed block. Where the palette gives null, a fixed fill
                // block is used, and a deposit may replace it.
                BlockState state = y == 0 ? Blocks.f_50752_.m_49966_() : column.state(y);
                if (state == null) {
                    state = Blocks.f_50069_.m_49966_();
                    // Depth counts down from the ground level, so blocks above the ground have a
                    // negative depth.
                    int depth = column.ground() - y;
                    int index = globalColumn * 96 + y;
                    // Gives a deterministic roll from 0 to 9999 from the resource seed, the column
                    // and y. Chance is compared against it, so chance 250 matches 2.5% of eligible
                    // blocks.
                    long roll = Math.floorMod(resourceSeed ^ (index * -7046029254386353131L) ^ (y * -2960836687051489901L), 10000L);
                    // The first deposit whose depth range and chance match this block wins.
                    for (Deposit deposit : deposits) {
                        if (depth < deposit.minDepth || depth > deposit.maxDepth || roll >= deposit.chance) continue;
                        state = deposit.state;
                        break;
                    }
                }
                blocks[c * 96 + y] = state;
            }
        }
        return new CosmosChunkPlan(chunkX, chunkZ, recipe.columns, recipe.regions, blocks);
    }
}
