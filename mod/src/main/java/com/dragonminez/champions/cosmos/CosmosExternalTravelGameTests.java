/*
 * Runs in-game tests for cosmos travel by calling the static entry points for planet entry, orbit
 * return, pending entry attempts, arrival scenes and autopilot, then checking the player's level,
 * position and lock state. Each test builds one or two Rig fixtures: a temporary planet body, its
 * cell allocated in the surface dimension's saved data, and a fake player that starts in the space
 * dimension. Private static maps are reached by reflection, so a test can seed a pending entry, a
 * scene session or a route without running the full flow. Rig.close releases the scene, navigation
 * and service state and deletes the body and its cell, so each path through a test, including a
 * failing check, must close its rig.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_externaltravel") @PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CosmosExternalTravelGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(CosmosExternalTravelGameTests.class);
    }

    /**
     * The longer timeout leaves room for the delayed half, which waits for the entry cooldown to
     * run out. The test expects the player to stay on the surface during the cooldown even with
     * f_35935_ set, to stay after the cooldown while it is false, and to go back to the same
     * body's orbit once it is true.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void externalSurfaceEntryRecoversAndExitsOnlyAfterFlight(GameTestHelper h) {
        // The rig is not in a try-with-resources because the delayed lambda still needs it. This
        // block closes it only if a check throws; on the normal path the lambda's finally closes
        // it.
        Rig r = new Rig(h); try { r.arrive();
        h.m_246336_(r.body.id().equals(ChampionsCosmosService.currentBody(r.player)), "External arrival lost its body");

        // arrive() has just reported the teleport, so the cooldown is still running and a tick
        // must not move the player even with the flag set.
        r.player.m_150110_().f_35935_ = true; r.tick(); h.m_246336_(r.player.m_284548_() == r.surface, "Arrival bypassed entry cooldown");
        // The flag is cleared so the first delayed tick checks the case where the flag is false.
        r.player.m_150110_().f_35935_ = false;
        } catch (RuntimeException | Error e) { r.close(); throw e; }
        // The lambda is scheduled one tick past the cooldown, so the cooldown has surely ended:
        // with a cooldown of 40 it runs at tick 41. A cooldown near 300 would run into the test
        // timeout.
        h.m_177306_(ChampionsCosmosConfig.get().entryCooldownTicks + 1, () -> {
            try {
                // arrive() put the player one block above surfaceExitAltitude, so being above that
                // height alone must not force an exit.
                r.tick(); h.m_246336_(r.player.m_284548_() == r.surface, "Standing/falling above altitude forced an exit");
                r.player.m_150110_().f_35935_ = true; r.tick();
                h.m_246336_(r.player.m_284548_() == r.space, "Recovered surface did not return to orbit while flying");
                h.m_246336_(r.body.id().equals(ChampionsCosmosService.currentBody(r.player)), "Returned to another planet");
                h.m_177412_();
            } finally { r.close(); }
        });
    }

    @GameTest(template = "empty")
    public static void sameDimensionTeleportDoesNotKeepPreviousPlanet(GameTestHelper h) {
        // Two rigs give two bodies with separate cells in the same surface dimension. Both rigs
        // close in reverse order when the block ends.
        try (Rig r = new Rig(h); Rig other = new Rig(h)) {
            r.arrive();
            // The player is moved onto the other rig's cell and the teleport is reported as
            // starting in the same dimension at height 301. The test expects the current body to
            // be worked out again from the new position.
            r.player.m_6034_(other.cell.x(), 80, other.cell.z()); ChampionsCosmosService.surfaceTeleportCompleted(r.player, r.body.dimension(), 301);
            h.m_246336_(other.body.id().equals(ChampionsCosmosService.currentBody(r.player)), "Stale body survived local TP");
            // 2048 blocks along x from the other cell is a spot the test treats as outside every
            // cell. The reported starting height is 80 this time.
            r.player.m_6034_(other.cell.x() + 2048, 301, other.cell.z()); ChampionsCosmosService.surfaceTeleportCompleted(r.player, r.body.dimension(), 80);
            h.m_246336_(ChampionsCosmosService.currentBody(r.player).isEmpty(), "Empty gap claimed a planet");
            // r.player only discovered r.body, in its own Rig constructor. Standing over the other
            // cell must not mark that body as discovered.
            h.m_246336_(!ChampionsCosmosService.returnToOrbit(r.player), "Unknown zone bypassed validation");
            h.m_246336_(!ChampionsCosmosService.discovered(r.player, other.body.id()), "Reconciliation granted discovery");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void legacySurfaceEntryPreservesCellAndPlayerBlocks(GameTestHelper h) {
        // Passing true makes the Rig use allocateCell instead of allocateTerrainCell, which is
        // what these tests call a legacy cell.
        try (Rig r = new Rig(h, true)) {
            // The chunks around the cell are loaded first so the block written and read below
            // really exist. The feet position is two above the value surface.m_141937_() returns.
            r.loadLanding(); BlockPos feet = new BlockPos(r.cell.x(), r.surface.m_141937_() + 2, r.cell.z());
            // The player's own block goes right under the feet position. The test expects entry to
            // keep this block and use it as the landing, and to keep the cell record as it was.
            r.surface.m_7731_(feet.m_7495_(), Blocks.f_50090_.m_49966_(), 3);
            r.approach(); h.m_246336_(ChampionsCosmosService.enter(r.player, r.body.id()), "Existing legacy platform refused entry");
            h.m_246336_(r.cell.equals(ChampionsCosmosSavedData.get(r.surface).cell(r.body.id())), "Entry relocated/upgraded legacy cell");
            h.m_246336_(r.surface.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50090_), "Entry replaced player block");
            h.m_246336_(ChampionsCosmosService.returnToOrbit(r.player), "Legacy surface could not exit normally");
            h.m_246336_(r.player.m_284548_() == r.space, "Legacy exit did not reach space");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void legacyMissingLandingIsRefusedWithoutRegeneration(GameTestHelper h) {
        // No block is placed, so the loaded landing column stays empty. The test expects entry to
        // be refused with no side effects: the cell is kept, no pending lock is left and the
        // player stays in space.
        try (Rig r = new Rig(h, true)) { r.loadLanding(); r.approach();
            h.m_246336_(!ChampionsCosmosService.enter(r.player, r.body.id()), "Void legacy landing was accepted");
            h.m_246336_(r.cell.equals(ChampionsCosmosSavedData.get(r.surface).cell(r.body.id())), "Unsafe landing retired legacy world");
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Refused landing kept a pending lock");
            h.m_246336_(r.player.m_284548_() == r.space, "Refused landing moved the player");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void pendingLandingCanMoveAwayAndExternalTeleportCancelsInsideSameEnvelope(GameTestHelper h) {
        // The seeded attempt expires 100 ticks after the current server tick, so it stays live for
        // every tick this test runs.
        try (Rig r = new Rig(h, true)) { r.approach(); r.pending(r.player.f_8924_.m_129921_() + 100);
            Vec3 before = r.player.m_20182_(); r.player.f_19797_ = 1; r.tick();
            h.m_246336_(r.player.m_20182_().equals(before), "Pending hold pulled outward movement back to the shell");

            // Moving one block along x and reporting a teleport inside the space dimension looks
            // like an outside teleport within the same envelope. The test expects it to cancel the
            // pending entry and not to move the player back on the next tick.
            r.player.m_6034_(before.f_82479_ + 1, before.f_82480_, before.f_82481_);
            Vec3 external = r.player.m_20182_();
            ChampionsCosmosService.surfaceTeleportCompleted(r.player, r.space.m_46472_().m_135782_().toString(), before.f_82480_);
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Same-world TP left old entry pending");
            r.tick(); h.m_246336_(r.player.m_20182_().equals(external), "Cancellation undid the external teleport");

            // A fresh pending entry is seeded with no autopilot running, to show that cancel still
            // clears it.
            r.pending(r.player.f_8924_.m_129921_() + 100);
            CosmosNavigationService.cancel(r.player);
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Manual cancel required an active autopilot");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void expiredEntryReleasesWithoutTeleportOrImmediateRetry(GameTestHelper h) {
        // The expiry equals the current tick, so the attempt has already expired when the first
        // tick runs.
        try (Rig r = new Rig(h, true)) { r.approach(); r.pending(r.player.f_8924_.m_129921_()); Vec3 before = r.player.m_20182_();
            // The second tick checks that the player, still inside the entry radius with the flag
            // set, is not given a new attempt right after the old one is released.
            r.player.m_150110_().f_35935_ = true; r.tick(); r.tick();
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Expired attempt restarted while still inside its envelope");
            h.m_246336_(r.player.m_20182_().equals(before), "Timeout recovery teleported the player");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void externalTeleportDuringDescentDropsSceneWithoutRestoringOldLanding(GameTestHelper h) {
        // The scene is marked as already teleported, and its pouso is set below the cell at height
        // 20. Restoring that landing would move the player, so a changed position shows the test
        // failed.
        try (Rig r = new Rig(h, true)) { r.arrive(); Object scene = r.scene();
            Rig.sceneField(scene, "teleportou", true); Rig.sceneField(scene, "pouso", new Vec3(r.cell.x(), 20, r.cell.z()));
            r.player.m_6034_(r.cell.x() + 4, 80, r.cell.z()); Vec3 external = r.player.m_20182_();
            ChampionsCosmosService.surfaceTeleportCompleted(r.player, r.body.dimension(), 100);
            h.m_246336_(!TravessiaService.busy(r.player), "External TP left scene lock active");
            h.m_246336_(r.player.m_20182_().equals(external), "Cancelling descent undid the external TP");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void confirmedEntryDoesNotRequireDimensionEventAndAbortClearsBothLocks(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) { r.approach(); r.pending(r.player.f_8924_.m_129921_() + 100);
            // liberada is set and the player is moved to the surface directly, without firing a
            // dimension-change event. viagemConcluida alone must move the scene forward.
            Object scene = r.scene(); Rig.sceneField(scene, "liberada", true); r.player.m_284127_(r.surface);
            r.player.m_6034_(r.cell.x(), 70, r.cell.z());
            TravessiaService.viagemConcluida(r.player, r.body.id(), false);
            h.m_246336_(Boolean.TRUE.equals(Rig.sceneField(scene, "teleportou")), "Confirmed transfer still waited for dimension event");
            h.m_246336_(Boolean.TRUE.equals(Rig.sceneField(scene, "aguardandoSubida")), "Arrival failed to advance scene phase");
            // Drops the first scene before the second half, the same release call that close uses.
            TravessiaService.teleporteExterno(r.player);

            // startNavigation needs the player back in space and near the body again. The new
            // scene replaces the old map entry under the same player UUID.
            r.player.m_284127_(r.space); r.approach(); r.startNavigation(h); scene = r.scene();
            // The 12000-tick expiry keeps the entry from running out while the abort is checked.
            r.pending(r.player.f_8924_.m_129921_() + 12000);
            // cancelar is private, so it is called through reflection with this scene and the int
            // 200. The test expects the call to release the scene, the entry and the autopilot
            // locks.
            try { var abort = TravessiaService.class.getDeclaredMethod("cancelar", scene.getClass(), int.class);
                abort.setAccessible(true); abort.invoke(null, scene, 200);
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
            h.m_246336_(!TravessiaService.busy(r.player), "Abort kept scene lock");
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Abort kept entry lock");
            h.m_246336_(!CosmosNavigationService.active(r.player), "Abort kept autopilot movement lock");
        } h.m_177412_();
    }


    @GameTest(template = "empty")
    public static void successfulNavigationDimensionEventDoesNotAbortArrivalScene(GameTestHelper h) throws Exception {
        try (Rig r = new Rig(h, true)) { r.approach(); r.startNavigation(h); r.pending(r.player.f_8924_.m_129921_() + 100);
            Object scene = r.scene(); Rig.sceneField(scene, "liberada", true);
            // The player's route session in ROUTES gets transferring set, so the dimension event
            // that follows counts as a transfer made by navigation. The cast assumes
            // startNavigation left a session for this player.
            var routes = CosmosNavigationService.class.getDeclaredField("ROUTES");
            routes.setAccessible(true);
            Object session = ((Map<?, ?>) routes.get(null)).get(r.player.m_20148_());
            var transferring = session.getClass().getDeclaredField("transferring");
            transferring.setAccessible(true); transferring.setBoolean(session, true);

            r.player.m_284127_(r.surface); r.player.m_6034_(r.cell.x(), 70, r.cell.z());
            CosmosNavigationService.dimension(new PlayerEvent.PlayerChangedDimensionEvent(r.player, r.space.m_46472_(), r.surface.m_46472_()));
            h.m_246336_(!CosmosNavigationService.active(r.player), "Successful navigation retained movement lock");
            // The test expects the dimension event to end the autopilot but to leave the scene
            // running until viagemConcluida confirms the arrival.
            h.m_246336_(TravessiaService.busy(r.player), "Dimension notification aborted the arriving cutscene before transfer confirmation");
            TravessiaService.viagemConcluida(r.player, r.body.id(), false);
            h.m_246336_(Boolean.TRUE.equals(Rig.sceneField(scene, "teleportou")), "Arrival scene lost its confirmation");
            h.m_177412_();
        }
    }

    @GameTest(template = "empty")
    public static void manualNavigationDimensionEventDoesNotAbortArrivalScene(GameTestHelper h) throws Exception {
        try (Rig r = new Rig(h, true)) { r.approach(); r.pending(r.player.f_8924_.m_129921_() + 100);
            Object scene = r.scene(); Rig.sceneField(scene, "liberada", true);
            var internal = ChampionsCosmosService.class.getDeclaredField("INTERNAL_TELEPORTS");
            internal.setAccessible(true);
            // The player's UUID is added to INTERNAL_TELEPORTS so the dimension change counts as
            // internal. The finally below removes it so the UUID does not stay in the set after
            // the test.
            Set<UUID> set = (Set<UUID>) internal.get(null); set.add(r.player.m_20148_());
            try { r.player.m_284127_(r.surface); r.player.m_6034_(r.cell.x(), 70, r.cell.z());
                CosmosNavigationService.dimension(new PlayerEvent.PlayerChangedDimensionEvent(r.player, r.space.m_46472_(), r.surface.m_46472_()));
                h.m_246336_(ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Manual arrival lost pending confirmation");
                h.m_246336_(TravessiaService.busy(r.player), "Manual arrival lost its cutscene");
                // ChampionsCosmosService's own dimension listener runs as well, to show that
                // confirmation still works after both listeners have seen the event.
                ChampionsCosmosService.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(r.player, r.space.m_46472_(), r.surface.m_46472_()));
                TravessiaService.viagemConcluida(r.player, r.body.id(), false);
                h.m_246336_(Boolean.TRUE.equals(Rig.sceneField(scene, "teleportou")), "Manual transfer could not confirm after dimension listeners");
            } finally { set.remove(r.player.m_20148_()); }
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void disablingCosmosReleasesManualEntryAndDoesNotResumeItOnEnable(GameTestHelper h) {
        // enabled is changed on the object that get() returned, and the finally below restores the
        // old value even when a check fails.
        var config = ChampionsCosmosConfig.get();
        boolean original = config.enabled;
        try (Rig r = new Rig(h, true)) {
            try { r.approach(); r.pending(r.player.f_8924_.m_129921_() + 12000); r.scene();
                // One tick while disabled must release the entry and the scene without teleporting
                // the player.
                Vec3 before = r.player.m_20182_(); config.enabled = false; r.tick();
                h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Disabled Cosmos kept pending manual entry");
                h.m_246336_(!TravessiaService.busy(r.player), "Disabled Cosmos kept scene lock");
                h.m_246336_(r.player.m_20182_().equals(before), "Disabling travel teleported the player");

                // After re-enabling, the flag is set and two ticks run to check that the old
                // crossing does not start again.
                config.enabled = true; r.player.m_150110_().f_35935_ = true; r.tick(); r.tick();
                h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Re-enable silently restarted old crossing");
            } finally { config.enabled = original; }
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void externalTeleportWhileDisabledStillReleasesDescentScene(GameTestHelper h) {
        var config = ChampionsCosmosConfig.get(); boolean original = config.enabled;
        try (Rig r = new Rig(h, true)) { try { r.arrive(); Object scene = r.scene();
                Rig.sceneField(scene, "teleportou", true); Rig.sceneField(scene, "pouso", new Vec3(r.cell.x(), 20, r.cell.z()));
                // Cosmos is disabled only after the outside teleport, so the callback runs while
                // disabled. The test expects it to release the scene anyway.
                r.player.m_6034_(r.cell.x() + 4, 80, r.cell.z()); Vec3 external = r.player.m_20182_(); config.enabled = false;
                ChampionsCosmosService.surfaceTeleportCompleted(r.player, r.body.dimension(), 100);
                h.m_246336_(!TravessiaService.busy(r.player), "Disabled callback ignored external TP");
                h.m_246336_(r.player.m_20182_().equals(external), "Disabled cancellation undid external TP");
            } finally { config.enabled = original; }
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void newNavigationSupersedesManualEntryAndCancelDoesNotReviveIt(GameTestHelper h) {
        try (Rig r = new Rig(h, true); Rig other = new Rig(h, true)) { r.approach(); r.pending(r.player.f_8924_.m_129921_() + 12_000);
            // r.player is given discovery of the other body before it asks for a route there.
            r.scene(); ChampionsCosmosService.discover(r.player, other.body.id());
            r.startNavigation(h, other.body);
            h.m_246336_(CosmosNavigationService.active(r.player), "Accepted navigation did not own movement");
            // Once the route to the other body is accepted, the old body's pending entry and scene
            // must be gone. Cancelling the new route and ticking twice must not bring the old
            // entry back.
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "New route retained the old planet's pending entry");
            h.m_246336_(!TravessiaService.busy(r.player), "New route kept old scene movement lock");
            CosmosNavigationService.cancel(r.player);
            r.tick(); r.tick();
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Cancelling new route revived the old crossing");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void cancellingApproachBeforePendingEntryDoesNotRestartAutomaticLanding(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) { r.loadLanding();
            // A block one above the value surface.m_141937_() returns, at the cell, gives the
            // legacy landing something to stand on. Without it the explicit enter at the end would
            // be refused, as in the test above.
            r.surface.m_7731_(new BlockPos(r.cell.x(), r.surface.m_141937_() + 1, r.cell.z()), Blocks.f_50090_.m_49966_(), 3);
            // Right after the route starts, no entry may be pending yet, so the cancel below
            // really happens before any pending entry exists.
            r.approach(); r.startNavigation(h); h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Fixture already started entry");
            CosmosNavigationService.cancel(r.player); Vec3 before = r.player.m_20182_();
            r.tick(); r.tick();
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Cancelled approach restarted as manual landing");
            h.m_246336_(r.player.m_20182_().equals(before), "Cancelling approach moved player");
            h.m_246336_(ChampionsCosmosService.enter(r.player, r.body.id()), "Explicit retry stayed blocked");
            h.m_246336_(r.player.m_284548_() == r.surface, "Explicit retry did not reach the existing landing");
        } h.m_177412_();
    }

    @GameTest(template = "empty")
    public static void rejectedNavigationDoesNotDiscardExistingManualEntry(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) { r.approach(); r.pending(r.player.f_8924_.m_129921_() + 100); r.scene();
            // A random UUID stands in for the generation, so the request does not match the value
            // generation() gives and is expected to be refused without touching the entry or the
            // scene already in place.
            h.m_246336_(!CosmosNavigationService.request(r.player, r.body.id(), UUID.randomUUID()), "Invalid route accepted");
            h.m_246336_(ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()), "Rejected route discarded manual entry");
            h.m_246336_(TravessiaService.busy(r.player), "Rejected route discarded manual scene");
        } h.m_177412_();
    }

    /**
     * Holds the shared fixture state and the reflective helpers. Its constructor registers the
     * body, cell and discovery; close removes them.
     */
    private static final class Rig implements AutoCloseable {
        final ServerLevel surface, space; final ServerPlayer player;
        final CosmosBodyDefinition body; final ChampionsCosmosSavedData.CellRecord cell;

        /**
         * Without the flag the cell is allocated as a terrain cell.
         */
        Rig(GameTestHelper h) { this(h, false); }
        Rig(GameTestHelper h, boolean legacy) {
            // The surface and space levels come from the dimensions named in the config, and a
            // null level fails the check that follows.
            MinecraftServer server = h.m_177100_().m_7654_();
            surface = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.parse(ChampionsCosmosConfig.get().surfaceDimension)));
            space = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
            h.m_246336_(surface != null && space != null, "Cosmos dimensions missing");
            // The random id keeps bodies from different rigs and test runs apart, so two rigs in
            // one test get separate bodies and cells.
            body = ChampionsCosmosService.createTemporary("externaltravel:test/" + UUID.randomUUID(),
                    "External TP test", CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension,
                    BigDecimal.valueOf(1_000_000L), BigDecimal.valueOf(128L), BigDecimal.valueOf(1_000_000L), BigDecimal.ONE);
            h.m_246336_(body != null, "Fixture body not created");
            ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(surface);
            // A legacy rig calls allocateCell, and any other rig calls allocateTerrainCell with a
            // planet kind, 17L and "BARREN". Both pass 4096 and the current server tick.
            if (legacy) saved.allocateCell(body.id(), 4096, server.m_129921_());
            else saved.allocateTerrainCell(body.id(), 4096, server.m_129921_(), CosmosBodyKind.PLANET, 17L, "BARREN");
            // The cell is marked ready and then read back, so cell holds the record as stored.
            saved.setCellReady(body.id(), true, server.m_129921_());
            cell = saved.cell(body.id());
            // Each fake player has a random UUID, so the static maps keyed by UUID keep separate
            // state for each rig.
            player = new FakePlayer(space, new GameProfile(UUID.randomUUID(), "external-tp-test"));
            ChampionsCosmosService.discover(player, body.id());
        }
        /**
         * Loads the 3×3 chunks around the cell. floorDiv maps negative coordinates to the right
         * chunk: x = -1 gives chunk -1, where -1 / 16 would give 0.
         */
        void loadLanding() { for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            surface.m_6325_(Math.floorDiv(cell.x(), 16) + x, Math.floorDiv(cell.z(), 16) + z); }
        void startNavigation(GameTestHelper h) { startNavigation(h, body); }
        void startNavigation(GameTestHelper h, CosmosBodyDefinition target) {
            // orElseThrow fails the test at once if the player has no stats capability. The fly
            // skill, the created-character status and the energy are set before the request.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElseThrow();
            stats.getStatus().setHasCreatedCharacter(true); stats.getSkills().registerDefaultSkill("fly", 10);
            stats.getSkills().setSkillLevel("fly", 1); stats.getSkills().setSkillActive("fly", true);
            stats.getResources().setCurrentEnergy(1000F);
            // The request passes the target's current generation, so the route matches and is
            // expected to be accepted.
            h.m_246336_(CosmosNavigationService.request(player, target.id(), ChampionsCosmosService.generation(target.id(), player)), "Fixture autopilot refused");
        }
        void approach() {
            // After orbit, the player is placed 2 blocks inside the entry radius along x, at the
            // body's y and z. With x = 100 and a radius of 30, the player stands at 128.
            ChampionsCosmosService.orbit(player, body.id());
            player.m_6034_(body.x() + body.entryRadius() - 2.0, body.y(), body.z());
            // The player's ENTRY_COOLDOWNS entry is removed so an earlier arrival cannot block the
            // entry attempts that follow.
            try { var f = ChampionsCosmosService.class.getDeclaredField("ENTRY_COOLDOWNS");
                f.setAccessible(true); ((Map<?, ?>) f.get(null)).remove(player.m_20148_());
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        }
        void pending(long expires) {
            // Writes a CosmosEntryAttempt straight into PENDING_ENTRIES with this body's id in
            // both id arguments and its current generation. expires is an absolute server tick.
            try { var f = ChampionsCosmosService.class.getDeclaredField("PENDING_ENTRIES");
                f.setAccessible(true);
                ((Map<UUID, CosmosEntryAttempt>) f.get(null)).put(player.m_20148_(),
                        new CosmosEntryAttempt(body.id(), body.id(), ChampionsCosmosService.generation(body.id(), player), expires));
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        }
        /**
         * Builds the private nested Sessao through its constructor with fixed arguments and
         * registers it in SESSOES under the player's UUID. Any session already there is replaced,
         * and the instance is returned so tests can read and set its fields.
         */
        Object scene() { try {
                var type = Class.forName("com.dragonminez.champions.cosmos.travessia.TravessiaService$Sessao");
                var ctor = type.getDeclaredConstructor(long.class, ServerPlayer.class, boolean.class,
                        CosmosBodyDefinition.class, boolean.class, double.class, int.class, long.class, int.class, float.class);
                ctor.setAccessible(true); Object scene = ctor.newInstance(1L, player, false, body, false, 0.0, 15,
                        (long) player.f_8924_.m_129921_(), 0, 0F);
                var f = TravessiaService.class.getDeclaredField("SESSOES"); f.setAccessible(true);
                ((Map<UUID, Object>) f.get(null)).put(player.m_20148_(), scene); return scene;
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }
        /**
         * Reflection errors become an AssertionError so a misspelled field fails the test.
         */
        static void sceneField(Object scene, String name, Object value) {
            try { var f = scene.getClass().getDeclaredField(name); f.setAccessible(true); f.set(scene, value);
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }
        /**
         * Returns the boxed field value. Callers compare with Boolean.TRUE.equals, so both false
         * and null fail their checks.
         */
        static Object sceneField(Object scene, String name) {
            try { var f = scene.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(scene);
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }
        /**
         * Moves the player to the surface, at the cell's x and z, one block above
         * surfaceExitAltitude. It then reports a completed teleport from the space dimension with
         * 128 as the starting height.
         */
        void arrive() { player.m_284127_(surface); player.m_6034_(cell.x(), ChampionsCosmosConfig.get().surfaceExitAltitude + 1.0, cell.z());
            ChampionsCosmosService.surfaceTeleportCompleted(player, space.m_46472_().m_135782_().toString(), 128); }
        /**
         * Sends an END-phase tick only to ChampionsCosmosService.onPlayerTick; no other tick
         * listener runs.
         */
        void tick() { ChampionsCosmosService.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player)); }
        /**
         * Releases the scene first, then navigation and service state through their logout
         * handlers, then deletes the temporary body and its cell, and last calls m_146870_ on the
         * player.
         */
        @Override public void close() { TravessiaService.teleporteExterno(player);
            CosmosNavigationService.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            ChampionsCosmosService.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
            ChampionsCosmosService.removeTemporary(body.id()); ChampionsCosmosSavedData.get(surface).removeCell(body.id());
            player.m_146870_(); }
    }
}
