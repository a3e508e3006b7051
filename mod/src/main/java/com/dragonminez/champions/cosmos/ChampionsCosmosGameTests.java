/*
 * GameTests for the cosmos travel and terrain code, each run against the server's cosmos
 * dimensions rather than the test structure. The cases cover entering a hand-built landing cell,
 * checking that the planet palette repeats and stays within bounds, checking that incremental moon
 * terrain keeps a block placed beforehand and persists its completion flags, and starting orbital
 * destruction on a body with no surface cell. Each body id gets a random UUID suffix, so runs
 * never share saved records. The temporary bodies and throwaway players are torn down in finally
 * blocks.
 */
package com.dragonminez.champions.cosmos;

import com.mojang.authlib.GameProfile;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holder for the "dragonminez" namespace; with the prefix template disabled, each test uses its
 * declared template name as given.
 */
@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsCosmosGameTests {
    private ChampionsCosmosGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registering the class exposes its static @GameTest methods to the framework.
        event.register(ChampionsCosmosGameTests.class);
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 200)
    public static void completedSurfaceCanBeEntered(GameTestHelper helper) {
        var server = helper.m_177100_().m_7654_();
        var space = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
        var surface = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, ResourceLocation.parse(ChampionsCosmosConfig.get().surfaceDimension)));
        // Both dimensions are dereferenced below, so the test stops here if either is missing.
        helper.m_246336_(space != null && surface != null, "Missing cosmos dimensions");

        String id = "gametest:ready/" + UUID.randomUUID();
        CosmosBodyDefinition definition = ChampionsCosmosService.createTemporary(
                id,
                "Ready planet",
                CosmosBodyKind.PLANET,
                ChampionsCosmosConfig.get().surfaceDimension,
                BigDecimal.valueOf(10_000L),
                BigDecimal.valueOf(128L),
                BigDecimal.ZERO,
                BigDecimal.ONE);
        helper.m_246336_(definition != null, "Cannot create isolated test body");

        // Throwaway player built directly on the space level with a random profile; it must start
        // outside the surface so entry can be observed.
        ServerPlayer player = new ServerPlayer(server, space, new GameProfile(UUID.randomUUID(), "ready-test"));
        // Places the player two blocks short of entryRadius along x from the body's coordinates,
        // inside its entry range.
        player.m_6034_(definition.x() + definition.entryRadius() - 2.0, definition.y(), definition.z());
        // The body is discovered before any entry attempt.
        ChampionsCosmosService.discover(player, id);

        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(surface);
        // Allocates a surface cell with seed 22 and the BARREN profile for the new id, stamped
        // with the current server tick.
        ChampionsCosmosSavedData.CellRecord cell = saved.allocateTerrainCell(
                id, 4096, server.m_129921_(), CosmosBodyKind.PLANET, 22L, "BARREN");
        ChampionsCosmosService.refreshSurfaceGeneration(server);

        // The floor sits 46 blocks above the level's minimum build height at the cell's centre
        // column, the same centre offset the terrain tests use.
        BlockPos floor = new BlockPos(cell.x(), surface.m_141937_() + 46, cell.z());
        // A 9x9 platform gives the landing point support whatever the generated terrain looks
        // like; the cell is then marked ready by hand instead of waiting for generation.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                surface.m_7731_(floor.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 18);
            }
        }
        saved.setCellReady(id, true, server.m_129921_());
        // floorDiv keeps chunk coordinates correct for negative cells: x = -1 gives chunk -1,
        // where -1 / 16 would give 0.
        int ccx = Math.floorDiv(cell.x(), 16);
        int ccz = Math.floorDiv(cell.z(), 16);
        try {
            // Forces and loads the 3x3 chunks around the cell before entry; the finally block
            // unforces the same nine chunks.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    surface.m_8602_(ccx + x, ccz + z, true);
                    surface.m_6325_(ccx + x, ccz + z);
                }
            }
            helper.m_246336_(ChampionsCosmosService.enter(player, id), "Completed surface rejected entry");
            helper.m_246336_(player.m_284548_() == surface, "Player stayed outside in space");
            // Feet must be within 0.01 of floor + 1: with a minimum build height of -64 the floor
            // is at y = -18, so the player must stand at -17.
            helper.m_246336_(Math.abs(player.m_20186_() - (floor.m_123342_() + 1)) < 0.01,
                    "Player did not land on supported feet position: y=" + player.m_20186_() + " floor=" + floor.m_123342_());
            // Entry must also record the body as the player's current travel context.
            helper.m_246336_(id.equals(ChampionsCosmosService.currentBody(player)), "Travel context not committed");
        } finally {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) surface.m_8602_(ccx + x, ccz + z, false);
            }
            // Runs even when a check throws, so the test player and the temporary body never
            // outlive the test.
            player.m_142687_(Entity.RemovalReason.DISCARDED);
            ChampionsCosmosService.removeTemporary(id);
        }
        helper.m_177412_();
    }

    /**
     * Pure palette computation with no world state, so a short timeout is enough.
     */
    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 100)
    public static void periodicPaletteAndStructures(GameTestHelper helper) {
        for (String profile : new String[]{"BARREN", "ALIEN", "FROZEN", "DESERT", "VOLCANIC", "CRYSTALLINE"}) {
            // Steps of 31 and 37 sample 17 x values (-256 to 240) and 14 z values (-256 to 225),
            // giving 238 columns for each profile.
            for (int x = -256; x <= 256; x += 31) {
                for (int z = -256; z <= 256; z += 37) {
                    CosmosPlanetPalette.Column column = CosmosPlanetPalette.column(22L, x, z, 256, profile);
                    // Shifting by +448 in x and -448 in z must give an equal column, so the
                    // palette must repeat every 448 blocks along both axes for seed 22.
                    helper.m_246336_(column.equals(CosmosPlanetPalette.column(22L, x + 448, z - 448, 256, profile)),
                            "Palette seam mismatch");
                    // Decoration top must lie at or above ground and below 96.
                    helper.m_246336_(column.top() >= column.ground() && column.top() < 96,
                            "Invalid decoration height");
                    helper.m_246336_(column.state(column.ground()) != null, "Missing surface block");
                }
            }
            // The fixed column (116, -108) must report a ruin for every profile.
            helper.m_246336_(CosmosPlanetPalette.column(22L, 116, -108, 256, profile).ruin(),
                    "Missing themed observatory");
        }
        helper.m_177412_();
    }

    /**
     * Generation runs across many ticks, hence the 10,000-tick timeout.
     */
    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 10_000)
    public static void incrementalMoonTerrainPreservesExistingBlocks(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, ResourceLocation.parse("dragonminez:planet_surface")));
        helper.m_246336_(level != null, "Cosmos surface dimension missing");
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        String id = "gametest:terrain/" + UUID.randomUUID();
        CosmosBodyDefinition definition = CosmosBodyDefinition.simple(
                id, "Test moon", CosmosBodyKind.MOON, 0.0, 128.0, 0.0, BigDecimal.ONE);
        ChampionsCosmosSavedData.CellRecord cell = data.allocateTerrainCell(
                id, 4096, server.m_129921_(), CosmosBodyKind.MOON, 23L, "BARREN");
        helper.m_246336_(cell != null, "Cell allocation rejected");
        ChampionsCosmosService.refreshSurfaceGeneration(server);
        BlockPos center = new BlockPos(cell.x(), level.m_141937_() + 46, cell.z());
        // A freshly allocated cell must already report ready at terrain version 9 before anything
        // is scheduled.
        helper.m_246336_(cell.ready() && cell.terrainVersion() == 9,
                "New cell is not native v9: ready=" + cell.ready() + " v=" + cell.terrainVersion());
        // Block placed at the centre before scheduling; the checks later require it to survive
        // generation.
        level.m_7731_(center, Blocks.f_50074_.m_49966_(), 2);
        ChampionsCosmosService.scheduleCell(level, definition, id, cell, UUID.randomUUID());

        // This block of checks is polled until all of it passes or the timeout ends the test.
        helper.m_177361_(() -> {
            helper.m_246336_(data.landingReady(id), "Landing chunks are still preparing");
            helper.m_246336_(data.cell(id).ready(), "Native cell lost its ready state");
            helper.m_246336_(level.m_8055_(center).m_60713_(Blocks.f_50074_), "Existing block overwritten");
            BlockState ground = level.m_8055_(center.m_7918_(1, 0, 0));
            helper.m_246336_(!ground.m_60795_() && ground.m_280555_(), "Landing plateau missing at the arrival height: " + ground);
            helper.m_246336_(level.m_8055_(center.m_7918_(1, 1, 0)).m_60795_(), "Landing plateau not clear above: " + level.m_8055_(center.m_7918_(1, 1, 0)));
            // The column 17 blocks past buildRadius to the east, 20 below centre, must stay air,
            // so terrain must not spill beyond the cell.
            helper.m_246336_(level.m_8055_(center.m_7918_(cell.buildRadius() + 17, -20, 0)).m_60795_(),
                    "Terrain escaped the cell's build area");
            // Saving into a fresh tag and loading it back checks that the ready and landing flags
            // persist.
            ChampionsCosmosSavedData restored = ChampionsCosmosSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(restored.cell(id).ready() && restored.landingReady(id),
                    "Completed landing chunks were not persisted");
        });
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 200)
    public static void orbitalDestructionDoesNotRequireSurfaceCell(GameTestHelper helper) {
        var server = helper.m_177100_().m_7654_();
        var space = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
        helper.m_246336_(space != null, "Cosmos space dimension missing");
        String id = "gametest:unready/" + UUID.randomUUID();
        CosmosBodyDefinition definition = ChampionsCosmosService.createTemporary(
                id, "Unready test body", CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().spaceDimension,
                BigDecimal.ZERO, BigDecimal.valueOf(128L), BigDecimal.ZERO, BigDecimal.ONE);
        helper.m_246336_(definition != null, "Temporary body creation rejected");

        ServerPlayer player = new ServerPlayer(server, space, new GameProfile(UUID.randomUUID(), "cosmos-test"));
        player.m_6034_(40.5D, 128.0, 0.5D);
        // Kept outside the try so the finally block cancels only a session that actually started.
        UUID session = null;
        try {
            helper.m_246336_(ChampionsCosmosService.discover(player, id), "Body discovery rejected");
            ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(space);
            // Precondition: the space data holds no cell for this id, so destruction cannot depend
            // on one.
            helper.m_246336_(data.cell(id) == null, "Test body unexpectedly has a surface cell");
            session = ChampionsCosmosService.startDestruction(player, id, BigDecimal.ONE);
            helper.m_246336_(session != null, "Orbital destruction required a generated surface");
            ChampionsCosmosSavedData.BodyRecord record = data.body(id);
            // A started session must move the body record into DESTABILIZING.
            helper.m_246336_(record != null && record.state() == CosmosBodyState.DESTABILIZING,
                    "Unready body did not enter destruction");
        } finally {
            // The session is cancelled before the temporary body is removed.
            if (session != null) ChampionsCosmosService.cancelDestruction(player, id, session);
            ChampionsCosmosService.removeTemporary(id);
            player.m_142687_(Entity.RemovalReason.DISCARDED);
        }
        helper.m_177412_();
    }
}
