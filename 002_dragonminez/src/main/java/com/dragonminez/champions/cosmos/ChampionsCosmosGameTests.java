/*
 * Registers in-game tests for the cosmos features and checks them end to end: entering a prepared
 * surface cell, repeating planet palettes, incremental moon terrain around an existing block, and
 * starting orbital destruction on a body that has no surface cell. Body ids carry a random UUID
 * suffix, so repeated runs never share a body. The two tests that create a temporary body through
 * the service also remove it and discard their synthetic player at the end. Every check pairs a
 * condition with the message reported when it fails.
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
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** In-game tests for cosmos travel, terrain generation and orbital destruction. */
@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsCosmosGameTests {
    /**
     * Holds only static tests and is never instantiated.
     */
    private ChampionsCosmosGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Hands the whole class to the registration event so its annotated static methods become
        // runnable tests.
        event.register(ChampionsCosmosGameTests.class);
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 200)
    public static void completedSurfaceCanBeEntered(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel space = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
        ServerLevel surface = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.parse(ChampionsCosmosConfig.get().surfaceDimension)));
        // Both dimension names come from the cosmos config, so a config that points at an unloaded
        // dimension fails here before any body is created.
        helper.m_246336_(space != null && surface != null, "Missing cosmos dimensions");

        String id = "gametest:ready/" + UUID.randomUUID();
        // The random suffix keeps this body apart from bodies left by other runs or other tests.
        CosmosBodyDefinition definition = ChampionsCosmosService.createTemporary(id, "Ready planet",
                CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension,
                BigDecimal.valueOf(10000L), BigDecimal.valueOf(128L), BigDecimal.ZERO, BigDecimal.ONE);
        helper.m_246336_(definition != null, "Cannot create isolated test body");
        ServerPlayer player = new ServerPlayer(server, space, new GameProfile(UUID.randomUUID(), "ready-test"));
        // Places the player 2 units inside the body's entry radius along x at the body's height:
        // with centre x and entry radius r, the player stands at x + r - 2.
        player.m_6034_(definition.x() + definition.entryRadius() - 2.0, definition.y(), definition.z());
        ChampionsCosmosService.discover(player, id);

        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(surface);
        ChampionsCosmosSavedData.CellRecord cell = saved.allocateTerrainCell(id, 4096,
                server.m_129921_(), CosmosBodyKind.PLANET, 22L, "BARREN");
        // The floor sits 46 blocks above the surface level's lowest build height, at the centre of
        // the allocated cell.
        BlockPos floor = new BlockPos(cell.x(), surface.m_141937_() + 46, cell.z());
        // Builds a 9 by 9 platform (x and z from -4 to 4) around the cell centre so the landing
        // has a block to stand on.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                surface.m_7731_(floor.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 18);
            }
        }
        // Marks the cell ready directly, so entry does not wait for terrain generation.
        saved.setCellReady(id, true, server.m_129921_());

        helper.m_246336_(ChampionsCosmosService.enter(player, id), "Completed surface rejected entry");
        helper.m_246336_(player.m_284548_() == surface, "Player stayed outside in space");
        // The feet must end up exactly one block above the platform, within 0.01.
        helper.m_246336_(Math.abs(player.m_20186_() - (floor.m_123342_() + 1)) < 0.01,
                "Player did not land on supported feet position");
        helper.m_246336_(id.equals(ChampionsCosmosService.currentBody(player)), "Travel context not committed");
        // Cleanup runs only after every check has passed.
        player.m_142687_(Entity.RemovalReason.DISCARDED);
        ChampionsCosmosService.removeTemporary(id);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 100)
    public static void periodicPaletteAndStructures(GameTestHelper helper) {
        // Every profile is checked on the same sampling grid and seed.
        for (String profile : new String[]{"BARREN", "ALIEN", "FROZEN", "DESERT", "VOLCANIC", "CRYSTALLINE"}) {
            // Samples every 31 blocks in x and every 37 in z across -256..256, giving 17 by 14
            // columns per profile.
            for (int x = -256; x <= 256; x += 31) {
                for (int z = -256; z <= 256; z += 37) {
                    CosmosPlanetPalette.Column column = CosmosPlanetPalette.column(22L, x, z, 256, profile);
                    // Shifting a column by +448 in x and -448 in z must give an equal column, so
                    // the palette repeats without visible seams at that offset.
                    helper.m_246336_(column.equals(CosmosPlanetPalette.column(22L, x + 448, z - 448, 256, profile)),
                            "Palette seam mismatch");
                    // Decoration tops may not sit below the ground and must stay under height 96.
                    helper.m_246336_(column.top() >= column.ground() && column.top() < 96,
                            "Invalid decoration height");
                    helper.m_246336_(column.state(column.ground()) != null, "Missing surface block");
                }
            }
            // With seed 22 and size 256, the column at (116, -108) must hold a ruin for every
            // profile.
            helper.m_246336_(CosmosPlanetPalette.column(22L, 116, -108, 256, profile).ruin(),
                    "Missing themed observatory");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 10000)
    public static void incrementalMoonTerrainPreservesExistingBlocks(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // Uses a fixed dimension name instead of the config value used by the other tests.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.parse("dragonminez:planet_surface")));
        helper.m_246336_(level != null, "Cosmos surface dimension missing");
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        String id = "gametest:terrain/" + UUID.randomUUID().toString();
        // A simple definition is not registered as a temporary body, so no removal follows.
        CosmosBodyDefinition definition = CosmosBodyDefinition.simple(id, "Test moon", CosmosBodyKind.MOON,
                0.0, 128.0, 0.0, BigDecimal.ONE);
        ChampionsCosmosSavedData.CellRecord cell = data.allocateTerrainCell(id, 4096,
                server.m_129921_(), CosmosBodyKind.MOON, 23L, "BARREN");
        helper.m_246336_(cell != null, "Cell allocation rejected");
        BlockPos center = new BlockPos(cell.x(), level.m_141937_() + 46, cell.z());
        // A player-owned or generated block must survive terrain preparation.
        level.m_7731_(center, Blocks.f_50074_.m_49966_(), 2);
        // Starts terrain preparation for the cell; the long 10000-tick timeout gives that
        // preparation time to run.
        ChampionsCosmosService.scheduleCell(level, definition, id, cell, UUID.randomUUID());
        helper.m_177361_(() -> {
            helper.m_246336_(data.landingReady(id), "Landing chunks are still preparing");
            // Landing readiness must come before the whole cell is ready, proving preparation is
            // incremental.
            helper.m_246336_(!data.cell(id).ready(), "Entire cell was unexpectedly marked ready at landing");
            helper.m_246336_(level.m_8055_(center).m_60713_(Blocks.f_50074_), "Existing block overwritten");
            helper.m_246336_(level.m_8055_(center.m_7918_(1, 0, 0)).m_60713_(Blocks.f_50334_),
                    "Moon profile missing");
            // One block past the cell radius and 20 below the centre height, nothing may have been
            // generated.
            helper.m_246336_(level.m_8055_(center.m_7918_(cell.radius() + 1, -20, 0)).m_60795_(),
                    "Terrain escaped finite radius");
            // Round-trips the data through a new tag and load, so landing progress must survive a
            // save.
            ChampionsCosmosSavedData restored = ChampionsCosmosSavedData.load(
                    data.m_7176_(new CompoundTag()));
            helper.m_246336_(restored.landingReady(id), "Completed landing chunks were not persisted");
        });
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 200)
    public static void orbitalDestructionDoesNotRequireSurfaceCell(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel space = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
        helper.m_246336_(space != null, "Cosmos space dimension missing");
        String id = "gametest:unready/" + UUID.randomUUID();
        // The body is defined in the space dimension, not on a surface, which is why no cell
        // exists for it.
        CosmosBodyDefinition definition = ChampionsCosmosService.createTemporary(id, "Unready test body",
                CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().spaceDimension, BigDecimal.ZERO,
                BigDecimal.valueOf(128L), BigDecimal.ZERO, BigDecimal.ONE);
        helper.m_246336_(definition != null, "Temporary body creation rejected");
        ServerPlayer player = new ServerPlayer(server, space, new GameProfile(UUID.randomUUID(), "cosmos-test"));
        player.m_6034_(40.5, 128.0, 0.5);
        helper.m_246336_(ChampionsCosmosService.discover(player, id), "Body discovery rejected");
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(space);
        // Confirms the precondition: no surface cell has been allocated for the body.
        helper.m_246336_(data.cell(id) == null, "Test body unexpectedly has a surface cell");
        // A null session would mean destruction refused to start without a generated surface.
        UUID session = ChampionsCosmosService.startDestruction(player, id, BigDecimal.ONE);
        helper.m_246336_(session != null, "Orbital destruction required a generated surface");
        ChampionsCosmosSavedData.BodyRecord record = data.body(id);
        helper.m_246336_(record != null && record.state() == CosmosBodyState.DESTABILIZING,
                "Unready body did not enter destruction");
        // Cancels with the returned session before removing the body and discarding the player.
        ChampionsCosmosService.cancelDestruction(player, id, session);
        ChampionsCosmosService.removeTemporary(id);
        player.m_142687_(Entity.RemovalReason.DISCARDED);
        helper.m_177412_();
    }
}
