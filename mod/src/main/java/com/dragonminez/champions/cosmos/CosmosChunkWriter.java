/*
 * Writes a planned block layout into a loaded chunk on the server thread, then refreshes
 * heightmaps and schedules lighting for what changed. The plan is a flat array of 256 columns by
 * 96 layers. Positions the legacy cursor already covered, and targets whose current state fails
 * m_60795_, are skipped. Every written index is recorded in a BitSet, so lighting touches only
 * changed positions. The returned future completes once the light engine is done with the chunk,
 * either through a batched job on the light mailbox or through direct per-block checks.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.mixin.common.CosmosLightMailboxAccessor;

import java.util.BitSet;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LayerLightEventListener;

final class CosmosChunkWriter {
    private CosmosChunkWriter() {}

    /** Whether every section of the chunk holds only air. */
    static boolean allAir(ChunkAccess chunk) {
        // Null sections count as empty, and any section whose m_188008_ is false makes the result
        // false.
        for (LevelChunkSection section : chunk.m_7103_()) {
            if (section != null && !section.m_188008_()) return false;
        }
        return true;
    }

    static CompletableFuture<?> apply(
        ServerLevel level, LevelChunk chunk, CosmosChunkPlan plan,
        ChampionsCosmosSavedData.CellRecord cell, int legacyCursor
    ) {
        // This throws instead of writing when m_18695_ is false, because chunk sections and the
        // light engine are changed directly below.
        if (!level.m_7654_().m_18695_()) throw new IllegalStateException("Planet commit off server thread");
        BitSet written = new BitSet(plan.blocks().length);
        BitSet sections = new BitSet();
        int minY = level.m_141937_();
        // The plan index is column × 96 + oy, with column = localX + localZ × 16; column 37 with
        // oy 5 gives source 3557, at local x 5, z 2 and y minY + 5.
        for (int column = 0; column < 256; column++) for (int oy = 0; oy < 96; oy++) {
            // Legacy order runs row by row over the square of side 2r+1 around the cell centre,
            // then by depth. With r 2, depth 10, x 0, z 1 and oy 3 the index is (3 × 5 + 2) × 10 +
            // 3 = 173, skipped when the cursor exceeds it. The long cast keeps this product from
            // overflowing int, and positions outside the square are never skipped.
            if (legacyCursor > 0) {
                int x = plan.chunkX() * 16 + column % 16 - cell.x();
                int z = plan.chunkZ() * 16 + column / 16 - cell.z();
                // Skip blocks the legacy writer already placed before the cursor.
                if (Math.abs(x) <= cell.radius() && Math.abs(z) <= cell.radius() && ((long) (z + cell.radius()) * (cell.radius() * 2 + 1) + x + cell.radius()) * cell.depth() + oy < legacyCursor) continue;
            }
            int source = column * 96 + oy;
            BlockState state = plan.blocks()[source];
            // Null plan entries and entries passing m_60795_ are skipped and not recorded.
            if (state == null || state.m_60795_()) continue;

            int y = minY + oy;
            // y & 15 is the local y inside the section that m_151564_ picks.
            int sectionIndex = chunk.m_151564_(y);
            LevelChunkSection section = chunk.m_183278_(sectionIndex);
            // A target whose current state fails m_60795_ is left in place and not marked written.
            if (!section.m_62982_(column % 16, y & 15, column / 16).m_60795_()) continue;

            // States for which m_155947_ holds go through the chunk-level setter with a world
            // BlockPos; the rest are written straight into the section.
            if (state.m_155947_()) chunk.m_6978_(new BlockPos(plan.chunkX() * 16 + column % 16, y, plan.chunkZ() * 16 + column / 16), state, false);
            else section.m_62986_(column % 16, y & 15, column / 16, state);
            written.set(source);
            sections.set(sectionIndex);
        }

        // Heightmaps are primed once, after all writes, for the four listed types.
        Heightmap.m_64256_(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        chunk.m_284190_();

        ThreadedLevelLightEngine lights = level.m_7726_().m_7827_();
        // Each touched section is reported with its m_188008_ flag, read after the writes so it
        // reflects the new contents.
        for (int section = sections.nextSetBit(0); section >= 0; section = sections.nextSetBit(section + 1)) {
            lights.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), chunk.m_151568_(section)), chunk.m_183278_(section).m_188008_());
        }
        chunk.m_8092_(true);

        // The batched path needs both the config flag and the mixin accessor on the light engine;
        // otherwise the direct loop below runs.
        if (ChampionsCosmosConfig.get().surfaceBatchLightChecks && lights instanceof CosmosLightMailboxAccessor accessor) {
            CompletableFuture<ChunkAccess> result = lights.m_284138_(chunk, true).thenCompose(ignored -> {
                CompletableFuture<Void> checked = new CompletableFuture<>();
                // Position checks are queued on the light mailbox after the m_284138_ future
                // completes. An exception fails checked, which in turn fails the returned future.
                accessor.champions$lightMailbox().m_6937_(() -> {
                    try {
                        LayerLightEventListener sky = lights.m_75814_(LightLayer.SKY);
                        LayerLightEventListener block = lights.m_75814_(LightLayer.BLOCK);
                        for (int index = written.nextSetBit(0); index >= 0; index = written.nextSetBit(index + 1)) {
                            // This decodes the plan index back into a position: the column is
                            // index / 96 and the layer is index % 96.
                            int column = index / 96;
                            BlockPos position = new BlockPos(plan.chunkX() * 16 + column % 16, minY + index % 96,
                                plan.chunkZ() * 16 + column / 16);
                            sky.m_7174_(position);
                            block.m_7174_(position);
                        }
                        checked.complete(null);
                    } catch (RuntimeException exception) {
                        checked.completeExceptionally(exception);
                    }
                });
                return checked.thenCompose(done -> {
                    CompletableFuture<ChunkAccess> finished = lights.m_9353_(chunk, true);
                    lights.m_9409_();
                    return finished;
                });
            });
            // m_9409_ is also called right after the first stage is submitted, not only after
            // m_9353_ inside the chain.
            lights.m_9409_();
            return result;
        }

        // The direct path makes one m_7174_ call per written position and then one m_9353_ call
        // for the chunk.
        for (int index = written.nextSetBit(0); index >= 0; index = written.nextSetBit(index + 1)) {
            int column = index / 96;
            lights.m_7174_(new BlockPos(plan.chunkX() * 16 + column % 16, minY + index % 96,
                plan.chunkZ() * 16 + column / 16));
        }
        CompletableFuture<ChunkAccess> done = lights.m_9353_(chunk, true);
        lights.m_9409_();
        return done;
    }
}
