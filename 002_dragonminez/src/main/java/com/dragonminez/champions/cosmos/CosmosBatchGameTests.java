/*
 * Runs one server-side game test that drives the cosmos terrain pipeline for a single freshly
 * allocated moon cell and checks the outcome. It allocates a cell in the saved data and places a
 * block inside it before scheduling the cell, so the test can detect whether generation overwrote
 * an existing edit. The checks live in a lambda that the helper can evaluate repeatedly while the
 * pipeline runs. They cover completion flags, terrain, the heightmap, sky light and a save/load
 * round trip.
 */
package com.dragonminez.champions.cosmos;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_batch")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CosmosBatchGameTests {
    /**
     * Static-only holder; game tests here are static methods, so no instance is needed.
     */
    private CosmosBatchGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registering the class on the mod event bus is what exposes its annotated test methods to
        // the game-test framework.
        event.register(CosmosBatchGameTests.class);
    }

    /**
     * The 10,000-tick timeout bounds how long the pipeline has to finish the whole cell before the
     * test fails.
     */
    @GameTest(templateNamespace = "dragonminez_batch", template = "empty", timeoutTicks = 10_000)
    public static void pipelineFinishesWithLightingAndPreservesEdits(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.parse("dragonminez:planet_surface")));
        helper.m_246336_(level != null, "Missing surface dimension");
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        // A random suffix keeps each run's body id distinct, so leftover cells from earlier runs
        // in the same saved data are never reused.
        String id = "gametest:batch/" + UUID.randomUUID();
        CosmosBodyDefinition definition = CosmosBodyDefinition.simple(id, "Batch moon",
                CosmosBodyKind.MOON, 0.0, 128.0, 0.0, BigDecimal.ONE);
        ChampionsCosmosSavedData.CellRecord cell = data.allocateTerrainCell(id, 4096,
                server.m_129921_(), CosmosBodyKind.MOON, 23L, "BARREN");
        // The test column is the cell's own x and z, at a height offset 46 from a value read from
        // the level; every later check is relative to this position.
        BlockPos center = new BlockPos(cell.x(), level.m_141937_() + 46, cell.z());
        // Placed before scheduling on purpose: the check that this block survives only proves
        // edits are preserved if the edit already exists when generation starts.
        level.m_7731_(center, Blocks.f_50074_.m_49966_(), 2);

        ChampionsCosmosService.scheduleCell(level, definition, id, cell, UUID.randomUUID());
        // One-element array because the lambda can only capture effectively final locals, yet the
        // last report time must change between evaluations.
        long[] lastReport = { System.nanoTime() };
        helper.m_177361_(() -> {
            // Throttles progress output to at most one line per 5 seconds of wall time, however
            // often the lambda is evaluated.
            if (System.nanoTime() - lastReport[0] > 5_000_000_000L) {
                System.out.println("[CosmosBatchTest] completed=" + data.completedChunkCount(id) + "/" + cell.chunkCount());
                lastReport[0] = System.nanoTime();
            }
            helper.m_246336_(data.cell(id).ready(), "Batch pipeline did not finish the whole cell yet");
            helper.m_246336_(data.landingReady(id), "Landing completion missing");
            helper.m_246336_(level.m_8055_(center).m_60713_(Blocks.f_50074_), "Player block overwritten");
            helper.m_246336_(level.m_8055_(center.m_7918_(1, 0, 0)).m_60713_(Blocks.f_50334_), "Terrain not applied");
            // The top motion-blocking height must be exactly one above the placed block, which
            // fails if section writes left the heightmap stale.
            helper.m_246336_(level.m_6924_(Heightmap.Types.MOTION_BLOCKING, center.m_123341_(), center.m_123343_()) == center.m_123342_() + 1,
                    "Stale heightmap after section writes");
            // Three blocks below must have no sky light and two above must have full sky light,
            // confirming lighting was recomputed around the generated surface.
            helper.m_246336_(level.m_45517_(LightLayer.SKY, center.m_6625_(3)) == 0, "Sky light leaked into solid terrain");
            helper.m_246336_(level.m_45517_(LightLayer.SKY, center.m_6630_(2)) == 15, "Sky light missing above surface");
            // Serializes the live data into a fresh tag and loads it back, so the ready and
            // landing flags must survive persistence and not just exist in memory.
            ChampionsCosmosSavedData restored = ChampionsCosmosSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(restored.cell(id).ready() && restored.landingReady(id), "Chunk completion not persisted");
        });
    }
}
