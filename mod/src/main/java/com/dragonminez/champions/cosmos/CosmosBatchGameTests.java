/*
 * Runs the full batch terrain pipeline for a moon cell in the planet surface dimension and polls
 * until the whole cell is finished. Once it is, the checks require that a block placed before
 * scheduling survives, that the heightmap and sky light around the centre match the new terrain,
 * and that the completion flags survive a save/load round trip. Progress is printed while polling,
 * so slow runs stay visible.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Separate holder and template namespace, "dragonminez_batch", so this long test is registered
 * apart from the main cosmos tests.
 */
@GameTestHolder("dragonminez_batch")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CosmosBatchGameTests {
    private CosmosBatchGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(CosmosBatchGameTests.class);
    }

    /**
     * The whole cell must finish, not just the landing chunks, so the timeout is 10,000 ticks.
     */
    @GameTest(templateNamespace = "dragonminez_batch", template = "empty", timeoutTicks = 10_000)
    public static void pipelineFinishesWithLightingAndPreservesEdits(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, ResourceLocation.parse("dragonminez:planet_surface")));
        helper.m_246336_(level != null, "Missing surface dimension");
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        String id = "gametest:batch/" + UUID.randomUUID();
        CosmosBodyDefinition definition = CosmosBodyDefinition.simple(
                id, "Batch moon", CosmosBodyKind.MOON, 0.0, 128.0, 0.0, BigDecimal.ONE);
        ChampionsCosmosSavedData.CellRecord cell = data.allocateTerrainCell(
                id, 4096, server.m_129921_(), CosmosBodyKind.MOON, 23L, "BARREN");
        ChampionsCosmosService.refreshSurfaceGeneration(server);
        // Same centre as the other terrain test: 46 above the minimum build height at the cell's
        // centre column.
        BlockPos center = new BlockPos(cell.x(), level.m_141937_() + 46, cell.z());
        level.m_7731_(center, Blocks.f_50074_.m_49966_(), 2);
        ChampionsCosmosService.scheduleCell(level, definition, id, cell, UUID.randomUUID());
        // Progress is printed at most every five seconds while the test polls
        long[] lastReport = {System.nanoTime()};
        helper.m_177361_(() -> {
            // 5_000_000_000 nanoseconds is five seconds.
            if (System.nanoTime() - lastReport[0] > 5_000_000_000L) {
                System.out.println("[CosmosBatchTest] completed=" + data.completedChunkCount(id)
                        + "/" + cell.chunkCount());
                lastReport[0] = System.nanoTime();
            }
            // Whole-cell readiness is stricter than the landing check that follows it.
            helper.m_246336_(data.cell(id).ready(), "Batch pipeline did not finish the whole cell yet");
            helper.m_246336_(data.landingReady(id), "Landing completion missing");
            helper.m_246336_(level.m_8055_(center).m_60713_(Blocks.f_50074_), "Player block overwritten");
            BlockState ground = level.m_8055_(center.m_7918_(1, 0, 0));
            helper.m_246336_(!ground.m_60795_() && ground.m_280555_(), "Terrain not applied: " + ground);
            // The top motion-blocking height at the centre column must be centre y + 1, the top of
            // the placed block, so stale heightmaps after section writes fail here.
            helper.m_246336_(level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                            center.m_123341_(), center.m_123343_()) == center.m_123342_() + 1,
                    "Stale heightmap after section writes");
            // Sky light must be 0 three blocks below the centre, inside solid terrain, and 15 two
            // blocks above it.
            helper.m_246336_(level.m_45517_(LightLayer.SKY, center.m_6625_(3)) == 0,
                    "Sky light leaked into solid terrain");
            helper.m_246336_(level.m_45517_(LightLayer.SKY, center.m_6630_(2)) == 15,
                    "Sky light missing above surface");
            // Save and reload must keep both the ready and the landing-completion flags.
            ChampionsCosmosSavedData restored = ChampionsCosmosSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(restored.cell(id).ready() && restored.landingReady(id),
                    "Chunk completion not persisted");
        });
    }
}
