/*
 * Forge GameTests that build a planet cell in the test level and check how entities behave where
 * its opposite edges meet. They cover projectile sweeps, wrapping of a riding tree, player-led
 * mount commits, chunk tickets for mirrored edges, distance, reach, sight and box queries, and
 * entity lookups scoped by instance. Each cell-based test allocates a cell with a random id
 * through fixtureCell. Chunk-dependent tests hold their chunks with FIXTURE_TICKET and start only
 * once those chunks are entity-ticking. Every test removes its entities, cell, instances and
 * tickets in a finally block or in a timeout callback, so repeated runs start clean.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Forge GameTests that exercise seam contracts through Minecraft and Forge APIs. */
@GameTestHolder("dragonminez_seam")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CosmosSeamGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(CosmosSeamGameTests.class);
    }

    /**
     * Fires an arrow from one edge toward the opposite edge along six directions: x, z and the
     * diagonal, each with both signs. Vanilla sweeps must hit the pig waiting just past the seam.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void vanillaProjectileSweepsUseTheSameEntityAcrossBothSeams(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        String id = "dragonminez:seam_projectile/" + UUID.randomUUID();
        ChampionsCosmosSavedData.CellRecord cell = fixtureCell(helper, id);
        Arrow arrow = EntityType.f_20548_.m_20615_(level);
        Pig target = EntityType.f_20510_.m_20615_(level);
        target.m_20242_(true);
        target.m_21557_(true);

        // Random owner UUID that keys this run's chunk tickets, so releasing them cannot drop
        // another test's tickets.
        UUID ticketOwner = UUID.randomUUID();
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        // Loops over axis 0 to 2 and sign ±1. Axis 0 gives (dx, dz) = (sign, 0), axis 1 gives (0,
        // sign) and axis 2 gives (sign, sign). The six chunks hold the target spots at cell −
        // 223·(dx, dz), matching the placement in the test loop below.
        for (int axis = 0; axis < 3; axis++) {
            for (int sign : new int[]{-1, 1}) {
                double dx = axis == 1 ? 0 : sign;
                double dz = axis == 0 ? 0 : sign;
                chunks.add(new ChunkPos(BlockPos.m_274561_(
                        cell.x() - 223.0 * dx, 250.0, cell.z() - 223.0 * dz)));
            }
        }
        holdFixtureChunks(helper, chunks, ticketOwner);
        // A one-element array so both lambdas can flip it. Whichever of the timeout callback or
        // the ticking callback runs first claims it, and the other becomes a no-op, so cleanup or
        // the test runs once.
        boolean[] started = {false};
        // If the fixture chunks never tick, the callback below never runs, so the fixtures are
        // released here when the test reaches its timeout.
        helper.m_177306_(160L, () -> {
            if (!started[0]) {
                started[0] = true;
                saved.removeCell(id);
                releaseFixtureChunks(helper, chunks, ticketOwner);
            }
        });

        // Runs only after every held chunk passes the entity-ticking check. Until then the target
        // could be inserted but not found by the physical lookup.
        whenFixtureChunksTick(helper, chunks, () -> {
            if (started[0]) {
                return;
            }
            started[0] = true;
            try {
                for (int axis = 0; axis < 3; axis++) {
                    for (int sign : new int[]{-1, 1}) {
                        double dx = axis == 1 ? 0 : sign;
                        double dz = axis == 0 ? 0 : sign;
                        // The arrow sits 223 blocks from the centre on the (dx, dz) side. The
                        // target sits 223 blocks out on the opposite side, so across a 448-wide
                        // cell the two are 2 blocks apart through the seam on each moved axis.
                        arrow.m_6034_(cell.x() + 223.0 * dx, 250.5, cell.z() + 223.0 * dz);
                        target.m_6034_(cell.x() - 223.0 * dx, 250.0, cell.z() - 223.0 * dz);
                        // The same pig is reused for all six directions. It is inserted only on
                        // the first pass and then just repositioned.
                        if (!target.isAddedToWorld()) {
                            helper.m_246336_(level.m_7967_(target), "target insertion rejected");
                        }
                        // Confirms the target can be reached both by id and by a raw box lookup
                        // before any seam-aware sweep is trusted.
                        assertPhysicalTargetQueryable(helper, target);

                        // Both entities must resolve to the same active cell, otherwise a miss
                        // would say nothing about seam handling.
                        helper.m_246336_(CosmosEntityGeometry.activeCell(arrow) != null
                                && CosmosEntityGeometry.activeCell(arrow).equals(CosmosEntityGeometry.activeCell(target)),
                                "projectile and target did not resolve the same fixture cell");
                        Vec3 start = arrow.m_20182_();
                        // A 4-block segment in the (dx, dz) direction. For example, with axis 0
                        // and sign +1 it runs from x+223 to x+227, which is past the +224 edge and
                        // reaches the target near x−223.
                        Vec3 end = start.m_82520_(dx * 4.0, 0, dz * 4.0);
                        // The swept box spans the segment and is inflated by 1 on every side, as
                        // vanilla projectile code does.
                        AABB bounds = new AABB(start, end).m_82400_(1.0);
                        EntityHitResult hit = ProjectileUtil.m_37304_(level, arrow, start, end, bounds,
                                entity -> entity == target);
                        // The filter only accepts the target, so a non-null result proves the
                        // sweep found it through the seam and not some other entity.
                        helper.m_246336_(hit != null && hit.m_82443_() == target,
                                "vanilla projectile missed seam axis=" + axis + " sign=" + sign);
                        // The hit point must fall within 16.0 of the start by the squared-distance
                        // measure. That puts it on the arrow's side of the seam, not at the
                        // target's raw coordinates on the far edge.
                        helper.m_246336_(hit.m_82450_().m_82557_(start) < 16.0,
                                "hit location remained in the physical target chart");
                        // The second sweep variant takes the level from the arrow and an extra
                        // 32.0 argument. It must also report the target.
                        EntityHitResult pick = ProjectileUtil.m_37287_(arrow, start, end, bounds,
                                entity -> entity == target, 32.0);
                        helper.m_246336_(pick != null && pick.m_82443_() == target, "pick sweep missed seam");
                        // A 0.25-block segment stops short of the edge, so the target's seam image
                        // is out of reach. A hit here would mean the sweep ignored its end point.
                        EntityHitResult shortHit = ProjectileUtil.m_37304_(level, arrow, start,
                                start.m_82520_(dx * 0.25, 0, dz * 0.25), bounds, entity -> entity == target);
                        helper.m_246336_(shortHit == null, "sweep exceeded its clipped segment");
                    }
                }
                // Success is declared inside the try, so the finally block still removes the
                // entities, the cell and the tickets.
                helper.m_177412_();
            } finally {
                target.m_146870_();
                arrow.m_146870_();
                saved.removeCell(id);
                releaseFixtureChunks(helper, chunks, ticketOwner);
            }
        });
    }

    /**
     * Wraps a boat carrying a pig rider across the +x edge. The rider must move with the boat, and
     * velocity and mount must be unchanged. A stone block at the rider's destination must then
     * make the whole wrap refuse.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void nonPlayerRidingTreeWrapsTogetherAndRejectsBlockedPassenger(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        String id = "dragonminez:seam_vehicle/" + UUID.randomUUID();
        ChampionsCosmosSavedData.CellRecord cell = fixtureCell(helper, id);
        Boat boat = EntityType.f_20552_.m_20615_(level);
        Pig rider = EntityType.f_20510_.m_20615_(level);
        boat.m_20242_(true);
        rider.m_20242_(true);
        rider.m_21557_(true);
        // Delayed two ticks so the cell allocated by fixtureCell exists before entities are placed
        // in it.
        helper.m_177306_(2L, () -> {
            // The rider's destination after a −448 shift: x+225−448 = x−223, raised to the rider's
            // height of 252.
            BlockPos obstruction = BlockPos.m_274561_(cell.x() - 223, 252.0, cell.z());
            try {
                // x+225 lies one block past the +224 half-width of a 448-wide cell, so one wrap
                // tick should move the boat to x−223.
                Vec3 beforeBoat = new Vec3(cell.x() + 225, 250.0, cell.z());
                Vec3 beforeRider = beforeBoat.m_82520_(0, 2.0, 0);
                boat.m_146884_(beforeBoat);
                rider.m_146884_(beforeRider);
                // Loads the boat's chunk and the 3×3 chunks around the obstruction, so the wrap
                // can inspect the destination before either entity is added.
                level.m_46865_(boat.m_20183_());
                for (int cx = -1; cx <= 1; cx++) {
                    for (int cz = -1; cz <= 1; cz++) {
                        level.m_6325_((obstruction.m_123341_() >> 4) + cx, (obstruction.m_123343_() >> 4) + cz);
                    }
                }
                level.m_7967_(boat);
                level.m_7967_(rider);
                // The check fails the test if mounting is refused. The force flag passed to the
                // mount call is true.
                helper.m_246336_(rider.m_7998_(boat, true), "fixture rider did not mount");
                // The rider is put back at the recorded start after mounting, so the equality
                // checks below compare against a known position.
                rider.m_146884_(beforeRider);
                Vec3 velocity = new Vec3(0.5, 0, 0.25);
                boat.m_20256_(velocity);

                // Only the boat is ticked. The rider's move must come from the boat's wrap
                // carrying its passenger.
                CosmosEntityWrap.tick(boat);

                // Exact equality is required, so the wrap must shift by exactly −448 on x and
                // leave y and z unchanged.
                helper.m_246336_(boat.m_20182_().equals(beforeBoat.m_82520_(-448.0, 0, 0)),
                        "vehicle did not wrap");
                helper.m_246336_(rider.m_20182_().equals(beforeRider.m_82520_(-448.0, 0, 0)),
                        "passenger detached in space");
                // Wrapping must keep the same boat as the rider's vehicle and the same velocity
                // vector (0.5, 0, 0.25).
                helper.m_246336_(rider.m_20202_() == boat && boat.m_20184_().equals(velocity),
                        "wrap changed riding identity or velocity");

                // The boat and rider are reset to the pre-wrap spots, and then the stone is placed
                // at the rider's destination.
                boat.m_146884_(beforeBoat);
                rider.m_146884_(beforeRider);
                level.m_46597_(obstruction, Blocks.f_50069_.m_49966_());
                CosmosEntityWrap.tick(boat);
                // With the passenger blocked, neither entity may move. Moving only the boat would
                // split the riding tree across the cell.
                helper.m_246336_(boat.m_20182_().equals(beforeBoat)
                        && rider.m_20182_().equals(beforeRider),
                        "blocked passenger caused a partial riding-tree wrap");
                helper.m_177412_();
            } finally {
                rider.m_146870_();
                boat.m_146870_();
                // Puts air back at the obstruction even if a check failed, so the block does not
                // leak into later runs.
                level.m_46597_(obstruction, Blocks.f_50016_.m_49966_());
                saved.removeCell(id);
            }
        });
    }

    /**
     * Checks that a query naming its source entity applies that entity's instance. Same-instance
     * entities are kept, and an unbound source does not see bound entities.
     */
    @GameTest(template = "empty")
    public static void explicitQuerySourceFiltersPhysicalResultsOutsideItsTick(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        String id = "seam_query:" + UUID.randomUUID();
        // All three pigs spawn at the same relative spot, so each one's box overlaps the others
        // and only instance filtering can separate them.
        Pig source = helper.m_177321_(EntityType.f_20510_, 1, 2, 1);
        Pig same = helper.m_177321_(EntityType.f_20510_, 1, 2, 1);
        Pig global = helper.m_177321_(EntityType.f_20510_, 1, 2, 1);
        try {
            // Creates an instance for the current dimension and fails early if the service refuses
            // it.
            helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), id,
                    level.m_46472_().m_135782_().toString(), 1200, 1200), "instance rejected");
            // Only source and same are bound. global stays outside any instance as the control.
            helper.m_246336_(ChampionsInstanceService.bind(source, id, true)
                    && ChampionsInstanceService.bind(same, id, true), "bind rejected");
            AABB bounds = source.m_20191_().m_82400_(2.0);
            // The predicate would accept both candidates. Only instance filtering may drop global.
            List<Entity> scoped = level.m_6249_(source, bounds,
                    entity -> entity == same || entity == global);
            helper.m_246336_(scoped.size() == 1 && scoped.get(0) == same,
                    "explicit instance source leaked or lost physical results");
            // Queried with the unbound pig as source, both bound pigs must be filtered out. A
            // global view must not see into an instance.
            List<Entity> unscoped = level.m_6249_(global, bounds,
                    entity -> entity == same || entity == source);
            helper.m_246336_(unscoped.isEmpty(),
                    "global source found another instance's physical entities");
            helper.m_177412_();
        } finally {
            source.m_146870_();
            same.m_146870_();
            global.m_146870_();
            ChampionsInstanceService.destroy(level.m_7654_(), id);
        }
    }

    /**
     * Registers a SHARED_CELL planet definition under id, then allocates a terrain cell for it. A
     * null cell fails the check, so callers always get a usable record.
     */
    private static ChampionsCosmosSavedData.CellRecord fixtureCell(GameTestHelper helper, String id) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        JsonObject json = new JsonObject();
        // Builds the minimal JSON needed for CosmosBodyDefinition.fromJson: a surface mode, a
        // kind, and the dimension of the level the test runs in.
        json.addProperty("surface_mode", "SHARED_CELL");
        json.addProperty("kind", "PLANET");
        json.addProperty("dimension", level.m_46472_().m_135782_().toString());
        saved.retainDefinition(CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json));
        ChampionsCosmosSavedData.CellRecord cell = saved.allocateTerrainCell(
                id, 1024, level.m_46467_(), CosmosBodyKind.PLANET, 1L, "ROCKY");
        helper.m_246336_(cell != null, "fixture cell missing");
        return cell;
    }

    /**
     * A player-led mount tree may commit only once the player actually stands at the planned
     * destination. Vetoed, redirected and refused moves must leave the boat and the pig passenger
     * unmoved. A tree with two players must be rejected.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void playerMountCommitsOnlyAtIntendedDestination(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        String id = "dragonminez:seam_player_mount/" + UUID.randomUUID();
        ChampionsCosmosSavedData.CellRecord cell = fixtureCell(helper, id);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "seam-rider"));
        FakePlayer second = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "seam-second"));
        Boat boat = EntityType.f_20552_.m_20615_(level);
        Pig passenger = EntityType.f_20510_.m_20615_(level);
        helper.m_177306_(2L, () -> {
            try {
                // Starts one block past the +224 edge. The planned destination 448 blocks west is
                // x−223.
                Vec3 before = new Vec3(cell.x() + 225, 250.0, cell.z());
                Vec3 target = before.m_82520_(-448.0, 0, 0);
                boat.m_146884_(before);
                player.m_146884_(before);
                passenger.m_146884_(before);
                // Loads the 3×3 chunks around the destination, so preparing and committing the
                // plan can reach the far side.
                for (int cx = -1; cx <= 1; cx++) {
                    for (int cz = -1; cz <= 1; cz++) {
                        level.m_6325_((Mth.m_14107_(target.f_82479_) >> 4) + cx,
                                (Mth.m_14107_(target.f_82481_) >> 4) + cz);
                    }
                }
                helper.m_246336_(player.m_7998_(boat, true) && passenger.m_7998_(boat, true),
                        "mount setup failed");
                // Positions are read back after mounting, because the mount may place riders
                // differently from the set positions.
                Vec3 playerBefore = player.m_20182_();
                Vec3 boatBefore = boat.m_20182_();
                Vec3 passengerBefore = passenger.m_20182_();
                Vec3 shift = new Vec3(-448.0, 0, 0);
                // The destination is recomputed from the player's actual position with the same
                // −448 shift, so it matches what the plan compares against.
                target = playerBefore.m_82549_(shift);

                // Preparing the plan records the tree without moving anything. A null plan would
                // mean a single-player tree was refused.
                CosmosPlayerWrap.Plan plan = CosmosPlayerWrap.prepare(player, target);
                helper.m_246336_(plan != null, "single-player riding tree was rejected");
                // The player has not moved yet, which acts as a veto, so commit must return false.
                helper.m_277053_(plan.commit(), "veto simulation committed mount movement");
                // Moving the player 10 blocks elsewhere imitates a redirected teleport. Commit
                // must still refuse, because the player is not at the target.
                player.m_146884_(playerBefore.m_82520_(10.0, 0, 0));
                helper.m_277053_(plan.commit(), "redirect simulation committed mount movement");
                helper.m_246336_(boat.m_20182_().equals(boatBefore)
                        && passenger.m_20182_().equals(passengerBefore), "veto/redirect moved a non-player member");

                player.m_146884_(playerBefore);
                // A FakePlayer does not really teleport, so moveRelative must report failure and
                // leave the player where it was.
                helper.m_277053_(CombatTeleport.moveRelative(player, target.f_82479_, target.f_82480_, target.f_82481_),
                        "FakePlayer no-op teleport was reported as arrival");
                helper.m_246336_(player.m_20182_().equals(playerBefore), "FakePlayer unexpectedly moved");
                // After the refused teleport the player is still at the start, so the plan must
                // not commit.
                helper.m_277053_(plan.commit(),
                        "FakePlayer teleport refusal moved the tree");

                // Placing the player at the target by hand stands in for a teleport that
                // succeeded. Commit must now move the rest of the tree.
                player.m_146884_(target);
                helper.m_246336_(plan.commit(), "accepted teleport did not commit tree");
                // The boat and passenger must shift by exactly −448 and keep the boat as their
                // vehicle. The message prints positions and vehicle ids to show which part
                // diverged.
                helper.m_246336_(boat.m_20182_().equals(boatBefore.m_82549_(shift))
                        && passenger.m_20182_().equals(passengerBefore.m_82549_(shift))
                        && player.m_20202_() == boat && passenger.m_20202_() == boat,
                        "passenger tree lost coherence: boat=" + boat.m_20182_()
                                + " expected=" + boatBefore.m_82549_(shift)
                                + " passenger=" + passenger.m_20182_()
                                + " expected=" + passengerBefore.m_82549_(shift)
                                + " playerVehicle=" + (player.m_20202_() == null ? -1 : player.m_20202_().m_19879_())
                                + " passengerVehicle=" + (passenger.m_20202_() == null ? -1 : passenger.m_20202_().m_19879_())
                                + " boatId=" + boat.m_19879_());

                // Every active member is an independently cancellable player.
                second.m_146884_(target);
                // The pig's call frees its place on the boat, so the second FakePlayer can mount
                // as a second player member.
                passenger.m_8127_();
                helper.m_246336_(second.m_7998_(boat, true), "second player setup failed");
                // With two players, each of which could cancel its own move, the tree cannot be
                // moved as one unit, so prepare must return null.
                helper.m_246336_(CosmosPlayerWrap.prepare(player, before) == null,
                        "two independently cancellable players were accepted as an atomic transaction");
                helper.m_177412_();
            } finally {
                player.m_146870_();
                second.m_146870_();
                passenger.m_146870_();
                boat.m_146870_();
                saved.removeCell(id);
            }
        });
    }

    /**
     * Two viewers start at the same corner and each gets its own mirror ticket set. The first then
     * walks west, and its set must track its current position and never keep stale centres.
     * Clearing one viewer must not affect the other.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void movingMirrorTicketsReplaceOldCentresAndKeepOtherViewer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        String id = "dragonminez:seam_tickets/" + UUID.randomUUID();
        ChampionsCosmosSavedData.CellRecord cell = fixtureCell(helper, id);
        FakePlayer first = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "seam-ticket-a"));
        FakePlayer second = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "seam-ticket-b"));
        helper.m_177306_(2L, () -> {
            try {
                first.f_19797_ = 0;
                second.f_19797_ = 0;
                // (x+220, z+220) is 4 blocks inside both the +x and +z edges, which yields three
                // mirror centres: across x, across z and across the corner.
                first.m_6034_(cell.x() + 220, 250.0, cell.z() + 220);
                second.m_146884_(first.m_20182_());
                // The second argument is true in every tick call here.
                CosmosSurfaceTickets.tick(first, true);
                CosmosSurfaceTickets.tick(second, true);
                Map<ChunkPos, Integer> other = CosmosSurfaceTickets.mirrorSnapshot(second);
                helper.m_246336_(other.size() == 3, "corner must have three centres");

                // Each step moves 16 blocks west, from x+220 to x+220−19·16 = x−84. The viewer
                // leaves the corner, and the expected set changes along the way.
                for (int i = 0; i < 20; i++) {
                    first.m_6034_(cell.x() + 220 - i * 16, 250.0, cell.z() + 220);
                    CosmosSurfaceTickets.tick(first, true);
                    Map<ChunkPos, Integer> actual = CosmosSurfaceTickets.mirrorSnapshot(first);
                    // The expected centres come from the same pure function, using cell width 448
                    // and the server's setting clamped to 3..8. Any leftover centre from an
                    // earlier step makes the maps differ.
                    Map<ChunkPos, Integer> expected = CosmosSurfaceTickets.mirrorCentres(
                            first.m_20182_(), cell.x(), cell.z(), 448,
                            Math.max(3, Math.min(8, first.f_8924_.m_6846_().m_11312_())));
                    // At most 3 entries may exist at any step, since a position can be near at
                    // most two edges and their corner.
                    helper.m_246336_(actual.equals(expected) && actual.size() <= 3,
                            "moving viewer accumulated old centres");
                }
                // Clearing the first viewer must empty its map and leave the second viewer's
                // three-centre lease exactly as it was.
                CosmosSurfaceTickets.clear(first);
                helper.m_246336_(CosmosSurfaceTickets.mirrorSnapshot(first).isEmpty(), "first lease not cleared");
                helper.m_246336_(CosmosSurfaceTickets.mirrorSnapshot(second).equals(other),
                        "clearing first viewer cleared second");
                // The cell centre is far from every edge, so ticking there must drop all of the
                // second viewer's mirror centres.
                second.m_6034_(cell.x(), 250.0, cell.z());
                CosmosSurfaceTickets.tick(second, true);
                helper.m_246336_(CosmosSurfaceTickets.mirrorSnapshot(second).isEmpty(), "interior retained edge lease");
                helper.m_177412_();
            } finally {
                CosmosSurfaceTickets.clear(first);
                CosmosSurfaceTickets.clear(second);
                first.m_146870_();
                second.m_146870_();
                saved.removeCell(id);
            }
        });
    }

    /**
     * An observer at x+223 and a target at x−223 sit 2 blocks apart through the seam. Distance,
     * reach, sight and box queries must use that gap, return only the real target, and leave it in
     * place when the observer crosses.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void oppositeEdgesKeepIdentityReachAndQueries(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        String id = "dragonminez:seam_test/" + UUID.randomUUID();
        JsonObject json = new JsonObject();
        json.addProperty("surface_mode", "SHARED_CELL");
        json.addProperty("kind", "PLANET");
        json.addProperty("dimension", level.m_46472_().m_135782_().toString());
        CosmosBodyDefinition definition = CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json);
        saved.retainDefinition(definition);
        ChampionsCosmosSavedData.CellRecord cell = saved.allocateTerrainCell(
                id, 1024, level.m_46467_(), CosmosBodyKind.PLANET, 1L, "ROCKY");
        helper.m_246336_(cell != null, "fixture cell missing");

        FakePlayer observer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "seam-test"));
        // The observer is never added to the level. Only its position is used by the geometry
        // calls.
        observer.m_6034_(cell.x() + 223, 250.0, cell.z());
        Pig target = EntityType.f_20510_.m_20615_(level);
        target.m_6034_(cell.x() - 223, 250.0, cell.z());
        target.m_20242_(true);
        target.m_21557_(true);
        UUID ticketOwner = UUID.randomUUID();
        // Only the target's chunk is held and waited on, since it is the one entity that is
        // inserted.
        Set<ChunkPos> chunks = Set.of(new ChunkPos(target.m_20183_()));
        holdFixtureChunks(helper, chunks, ticketOwner);
        boolean[] started = {false};
        // If the fixture chunks never tick, the callback below never runs, so the fixtures are
        // released here when the test reaches its timeout.
        helper.m_177306_(160L, () -> {
            if (!started[0]) {
                started[0] = true;
                saved.removeCell(id);
                releaseFixtureChunks(helper, chunks, ticketOwner);
            }
        });
        whenFixtureChunksTick(helper, chunks, () -> {
            if (started[0]) {
                return;
            }
            started[0] = true;
            try {
                helper.m_246336_(level.m_7967_(target), "target insertion rejected");
                assertPhysicalTargetQueryable(helper, target);
                helper.m_246336_(CosmosEntityGeometry.activeCell(observer) != null, "scope not resolved");

                // Across a 448-wide cell, +223 and −223 are 2 blocks apart through the seam, and
                // the expected 4.0 is that gap squared. The raw gap of 446 would give a far larger
                // value.
                helper.m_246336_(Math.abs(observer.m_20280_(target) - 4.0) < 1.0e-6,
                        "entity distance is still Euclidean");
                // Called with 0.0 as the extra range, so success relies entirely on the seam-aware
                // geometry.
                helper.m_246336_(observer.canReachRaw(target, 0.0), "Forge interaction reach rejected opposite edge");
                // The check expects true, meaning sight is traced across the 2-block seam gap and
                // not through the 446 blocks of world in between.
                helper.m_246336_(observer.m_142582_(target), "sight ray crossed the entire planet");
                List<Entity> found = level.m_6249_(observer, observer.m_20191_().m_82400_(4.0),
                        entity -> entity == target);
                helper.m_246336_(found.size() == 1 && found.get(0) == target,
                        "query lost or cloned the real target");
                // A 500-block inflation covers the raw target and all its seam images. Exactly one
                // result proves images are collapsed onto the one real entity.
                List<Pig> wide = level.m_6443_(Pig.class, observer.m_20191_().m_82400_(500.0),
                        entity -> entity == target);
                helper.m_246336_(wide.size() == 1, "wide query returned duplicate images");

                Vec3 before = target.m_20182_();
                // The observer moves to the target's edge. The target's stored position must be
                // unchanged, because images are views and not moves.
                observer.m_6034_(cell.x() - 223, 250.0, cell.z());
                helper.m_246336_(target.m_20182_().equals(before),
                        "viewer wrap relocated the authoritative target");
                helper.m_177412_();
            } finally {
                target.m_146870_();
                observer.m_146870_();
                saved.removeCell(id);
                releaseFixtureChunks(helper, chunks, ticketOwner);
            }
        });
    }

    /**
     * Combines seam images with instance filtering. From source at x+223, a query must return
     * sameNear (1 block away directly) and sameFar (2 blocks away through the seam), and drop
     * their copies bound to another instance.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void instancedSeamComposesImagesAndPhysicalFiltering(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        String firstId = "seam_images:" + UUID.randomUUID();
        String otherId = "seam_other:" + UUID.randomUUID();
        helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), firstId,
                level.m_46472_().m_135782_().toString(), 1200, 1200), "first instance rejected");
        // If the second instance fails, the first is destroyed before the check fails, because the
        // timeout cleanup is not yet registered.
        boolean otherCreated = ChampionsInstanceService.create(level.m_7654_(), otherId,
                level.m_46472_().m_135782_().toString(), 1200, 1200);
        if (!otherCreated) {
            ChampionsInstanceService.destroy(level.m_7654_(), firstId);
        }
        helper.m_246336_(otherCreated, "other instance rejected");
        String bodyId = "dragonminez:seam_instanced/" + UUID.randomUUID();
        // The cell key carries the first instance's generation, so the INSTANCE_CELL body gets a
        // cell for that instance generation.
        String key = bodyId + "@" + ChampionsInstanceService.generation(firstId);
        JsonObject json = new JsonObject();
        json.addProperty("surface_mode", "INSTANCE_CELL");
        json.addProperty("kind", "PLANET");
        json.addProperty("dimension", level.m_46472_().m_135782_().toString());
        saved.retainDefinition(CosmosBodyDefinition.fromJson(ResourceLocation.parse(bodyId), json));
        ChampionsCosmosSavedData.CellRecord cell = saved.allocateTerrainCell(
                key, 1024, level.m_46467_(), CosmosBodyKind.PLANET, 1L, "ROCKY");
        // Same early cleanup: both instances are destroyed before the failing check, while no
        // other cleanup path exists yet.
        if (cell == null) {
            ChampionsInstanceService.destroy(level.m_7654_(), firstId);
            ChampionsInstanceService.destroy(level.m_7654_(), otherId);
        }
        helper.m_246336_(cell != null, "instance cell missing");
        Pig source = EntityType.f_20510_.m_20615_(level);
        Pig sameNear = EntityType.f_20510_.m_20615_(level);
        Pig sameFar = EntityType.f_20510_.m_20615_(level);
        Pig otherNear = EntityType.f_20510_.m_20615_(level);
        Pig otherFar = EntityType.f_20510_.m_20615_(level);
        List<Pig> members = List.of(source, sameNear, sameFar, otherNear, otherFar);
        // sameNear is 1 block west of source. sameFar sits at x−223, 2 blocks away only through
        // the seam. Each other* pig shares a position with its same* twin, so only instance
        // membership tells them apart.
        source.m_6034_(cell.x() + 223, 250.0, cell.z());
        sameNear.m_6034_(cell.x() + 222, 250.0, cell.z());
        otherNear.m_146884_(sameNear.m_20182_());
        sameFar.m_6034_(cell.x() - 223, 250.0, cell.z());
        otherFar.m_146884_(sameFar.m_20182_());
        for (Pig member : members) {
            member.m_20242_(true);
            member.m_21557_(true);
        }
        UUID ticketOwner = UUID.randomUUID();
        // source and sameNear share a chunk, and sameFar and otherFar share one, so two chunks
        // cover all five pigs.
        Set<ChunkPos> chunks = Set.of(new ChunkPos(source.m_20183_()), new ChunkPos(sameFar.m_20183_()));
        holdFixtureChunks(helper, chunks, ticketOwner);
        boolean[] started = {false};
        // If the fixture chunks never tick, the callback below never runs, so the fixtures are
        // released here when the test reaches its timeout.
        helper.m_177306_(160L, () -> {
            if (!started[0]) {
                started[0] = true;
                members.forEach(Entity::m_146870_);
                saved.removeCell(key);
                releaseFixtureChunks(helper, chunks, ticketOwner);
                ChampionsInstanceService.destroy(level.m_7654_(), firstId);
                ChampionsInstanceService.destroy(level.m_7654_(), otherId);
            }
        });
        whenFixtureChunksTick(helper, chunks, () -> {
            if (started[0]) {
                return;
            }
            started[0] = true;
            try {
                for (Pig member : members) {
                    // The two other* pigs go to the second instance, and the remaining three go to
                    // the first, including source.
                    String instance = member == otherNear || member == otherFar ? otherId : firstId;
                    helper.m_246336_(ChampionsInstanceService.bind(member, instance, true), "instance binding rejected");
                    helper.m_246336_(level.m_7967_(member), "instance entity insertion rejected");
                    assertPhysicalTargetQueryable(helper, member);
                }
                helper.m_246336_(CosmosEntityGeometry.activeCell(source) != null, "instance topology missing");
                AABB bounds = source.m_20191_().m_82400_(4.0);
                // The 4-block box around source must not touch sameFar's raw box. A later hit on
                // sameFar can then only come from the seam image.
                helper.m_277053_(bounds.m_82381_(sameFar.m_20191_()),
                        "far target is not across seam");
                // Excludes source itself and anything outside this fixture, so the expected result
                // is exactly two pigs.
                Predicate<Entity> wanted = entity -> entity != source && members.contains(entity);
                // The ambient instance context is captured first. A query given an explicit source
                // must leave it unchanged.
                ChampionsInstanceMembership previous = ChampionsInstanceContext.current();

                // Two pigs must match: the direct neighbour and the seam image from the same
                // instance. The other* pigs overlap the same boxes and must be filtered out.
                List<Entity> explicit = level.m_6249_(source, bounds, wanted);
                helper.m_246336_(explicit.size() == 2
                        && explicit.contains(sameNear) && explicit.contains(sameFar),
                        "explicit query did not compose images + filter: ids=" + explicit.stream().map(Entity::m_19879_).toList());
                helper.m_246336_(previous.equals(ChampionsInstanceContext.current()), "explicit query leaked instance context");
                // The typed query takes no source, so the context is set to source's membership
                // for just this call. It must then find the same two pigs.
                List<Pig> typed = ChampionsInstanceContext.supply(source, () ->
                        level.m_6443_(Pig.class, bounds, wanted::test));
                helper.m_246336_(typed.size() == 2
                        && typed.contains(sameNear) && typed.contains(sameFar),
                        "typed query did not compose images + filter: ids=" + typed.stream().map(Entity::m_19879_).toList());
                helper.m_177412_();
            } finally {
                members.forEach(Entity::m_146870_);
                saved.removeCell(key);
                releaseFixtureChunks(helper, chunks, ticketOwner);
                ChampionsInstanceService.destroy(level.m_7654_(), firstId);
                ChampionsInstanceService.destroy(level.m_7654_(), otherId);
            }
        });
    }

    /**
     * Adds a FIXTURE_TICKET at level 2 for each chunk under the given owner and then loads the
     * chunk right away. releaseFixtureChunks must pass the same chunks, level and owner to remove
     * them.
     */
    private static void holdFixtureChunks(GameTestHelper helper, Set<ChunkPos> chunks, UUID owner) {
        for (ChunkPos chunk : chunks) {
            helper.m_177100_().m_7726_().m_8387_(FIXTURE_TICKET, chunk, 2, owner);
            helper.m_177100_().m_6325_(chunk.f_45578_, chunk.f_45579_);
        }
    }

    private static void whenFixtureChunksTick(GameTestHelper helper, Set<ChunkPos> chunks, Runnable test) {
        // The chained check fails with the chunk's name until every chunk is entity-ticking. The
        // test runnable is chained after that check.
        helper.m_177425_().m_177544_(2).m_177552_(() -> {
            for (ChunkPos chunk : chunks) {
                helper.m_246336_(helper.m_177100_().m_143340_(chunk.m_45615_()),
                        "fixture chunk not entity-ticking yet: " + chunk);
            }
        }).m_177562_(test);
    }

    private static void releaseFixtureChunks(GameTestHelper helper, Set<ChunkPos> chunks, UUID owner) {
        for (ChunkPos chunk : chunks) {
            // Removal matches on type, chunk, level and owner, so the arguments must mirror
            // holdFixtureChunks exactly.
            helper.m_177100_().m_7726_().m_8438_(FIXTURE_TICKET, chunk, 2, owner);
        }
    }

    /**
     * Asserts that the target is registered by id and found exactly once by the
     * level's physical entity lookup.
     */
    private static void assertPhysicalTargetQueryable(GameTestHelper helper, Pig target) {
        List<Entity> physical = new ArrayList<>();
        // Walks the level's entity lookup over the target's box inflated by 0.01 and records only
        // the target itself. The count shows whether the lookup misses it or returns it twice.
        helper.m_177100_().m_142646_().m_142232_(target.m_20191_().m_82400_(0.01),
                entity -> {
                    if (entity == target) {
                        physical.add(entity);
                    }
                });
        // On failure the message lists the added and removed state, whether the chunk is ticking,
        // the lookup count and the position, to tell insertion problems apart from chunk-loading
        // problems.
        helper.m_246336_(helper.m_177100_().m_6815_(target.m_19879_()) == target && physical.size() == 1,
                "fixture target not physically queryable: added=" + target.isAddedToWorld()
                        + " removed=" + target.m_213877_()
                        + " ticking=" + helper.m_177100_().m_143340_(target.m_20183_())
                        + " physical=" + physical.size()
                        + " position=" + target.m_20182_());
    }

    /**
     * Tickets are compared by owner UUID, so each test run's random owner keeps its tickets
     * distinct from other runs on the same chunks.
     */
    private static final TicketType<UUID> FIXTURE_TICKET =
            TicketType.m_9465_("dragonminez:seam_fixture", UUID::compareTo, 200);

}
