/*
 * Runs server-side game tests of the cosmos navigation route: which requests it accepts, how it
 * moves the player each tick, what cancels it, and how it treats an event veto. Each test builds a
 * Rig, which creates a temporary planet, places a fake player in the space dimension 400 blocks
 * from it, marks the planet discovered and can enable flight. Tests call CosmosNavigationService
 * request, tick and lifecycle handlers directly instead of waiting for real player ticks. Only the
 * deadline test waits, by scheduling a delayed check. Closing a Rig clears the route, removes the
 * body and discards the player.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_navigation")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CosmosNavigationGameTests {
    /**
     * Shared counter that spaces Rigs 2048 blocks apart on x, so bodies from tests running side by
     * side never overlap; the first Rig gets 1, so x = 1,002,048.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    /**
     * Runs on the MOD bus and hands this class to the game test registry.
     */
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent e) { e.register(CosmosNavigationGameTests.class); }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void requiresActiveFlightAndFreshDiscoveredTarget(GameTestHelper h) {
        try (Rig r = new Rig(h, false)) {
            // With flight off, the request must fail. Flight is then enabled so the random UUID in
            // place of the body's current generation is the only reason left for rejection.
            h.m_246336_(!r.start(), "Inactive flight accepted");
            r.flight();
            h.m_246336_(!CosmosNavigationService.request(r.player, r.body.id(), UUID.randomUUID()),
                    "Stale generation accepted");
            h.m_246336_(!CosmosNavigationService.active(r.player), "Rejected request created a route");
        }
        try (Rig r = new Rig(h, true)) {
            // This Rig flies, and the constructor's discovery is undone, so undiscovered status is
            // the sole cause of rejection.
            ChampionsCosmosService.undiscover(r.player, r.body.id());
            h.m_246336_(!r.start(), "Undiscovered body accepted");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void serverMovesPhysicallyAndStopsOnCombat(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) {
            Vec3 initial = r.player.m_20182_();
            h.m_246336_(r.start(), "Valid flight rejected");
            // Each tick may move the player up to four times the configured max speed plus 1e-3;
            // with a max speed of 1.0 that is 4.001 blocks per tick. Over 30 ticks the total must
            // still exceed 10 blocks.
            double speedCap = ChampionsCosmosConfig.get().navigationMaxSpeed * 4.0;
            for (int i = 0; i < 30; i++) {
                Vec3 before = r.player.m_20182_();
                r.tick();
                h.m_246336_(r.player.m_20182_().m_82554_(before) <= speedCap + 1.0E-3,
                        "Movement exceeded physical speed cap");
            }
            h.m_246336_(r.player.m_20182_().m_82554_(initial) > 10.0, "No physical progress");
            // Setting the CombatTimer cooldown to 100 followed by one tick is expected to end the
            // route.
            r.stats().getCooldowns().setCooldown("CombatTimer", 100);
            r.tick();
            h.m_246336_(!CosmosNavigationService.active(r.player), "Combat did not cancel");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void ownedPodSuppressesNativeTravelAndForeignPodIsRejected(GameTestHelper h) {
        try (Rig r = new Rig(h, false)) {
            // The pod starts at the player's position, and the player boards and claims it before
            // the request, so start sees an owned pod.
            var pod = new SpacePodEntity((EntityType) MainEntities.SPACE_POD.get(), r.player.m_9236_());
            pod.m_6034_(r.player.m_20185_(), r.player.m_20186_(), r.player.m_20189_());
            r.player.m_7998_(pod, true); pod.claimOwner(r.player);
            h.m_246336_(r.start(), "Owned pod rejected"); r.tick();
            Vec3 at = pod.m_20182_();
            // While the route is active, the same movement call on the pod must leave its position
            // unchanged. After cancel, the identical call must move it, which shows that only the
            // route was holding it still.
            r.player.f_20902_ = 1.0F; pod.m_7023_(new Vec3(1, 0, 1));
            h.m_246336_(pod.m_20182_().equals(at), "Native rider travel overwrote server navigation");
            CosmosNavigationService.cancel(r.player);
            pod.m_7023_(new Vec3(1, 0, 1));
            h.m_246336_(!pod.m_20182_().equals(at), "Cancellation did not restore manual pod movement");
            // The pod is cleaned up inside the try, so it is gone before the Rig's close runs.
            r.player.m_8127_(); pod.m_146870_();
        }
        try (Rig r = new Rig(h, false)) {
            var pod = new SpacePodEntity((EntityType) MainEntities.SPACE_POD.get(), r.player.m_9236_());
            // The owner tag holds a random UUID, which makes the pod belong to someone other than
            // this player.
            pod.getPersistentData().m_128362_("ChampionsPodOwner", UUID.randomUUID());
            r.player.m_7998_(pod, true);
            h.m_246336_(!r.start(), "Foreign pod accepted");
            r.player.m_8127_(); pod.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void solidBlockCancelsBeforeMovement(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) {
            h.m_246336_(r.start(), "Route rejected");
            // The block goes at the player's own block position only after the route has started.
            // The next tick must both cancel the route and leave the position exactly as before.
            BlockPos block = r.player.m_20183_();
            r.player.m_9236_().m_7731_(block, Blocks.f_50069_.m_49966_(), 18);
            Vec3 before = r.player.m_20182_(); r.tick();
            h.m_246336_(!CosmosNavigationService.active(r.player), "Block collision did not cancel");
            h.m_246336_(r.player.m_20182_().equals(before), "Moved through a solid block");
            // The block at that position is replaced again so the shared space level does not keep
            // it for later Rigs.
            r.player.m_9236_().m_7731_(block, Blocks.f_50016_.m_49966_(), 18);
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void lifecycleAndFlightLossClearRoutes(GameTestHelper h) {
        // Causes 0 to 3 are logout, death, dimension change, and flight turned off followed by a
        // tick. Each cause gets a fresh Rig so no route carries over between them.
        for (int cause = 0; cause < 4; cause++) {
            try (Rig r = new Rig(h, true)) {
                h.m_246336_(r.start(), "Route rejected");
                switch (cause) {
                    case 0 -> CosmosNavigationService.logout(new PlayerEvent.PlayerLoggedOutEvent(r.player));
                    case 1 -> CosmosNavigationService.death(new LivingDeathEvent(r.player,
                            r.player.m_269291_().m_269264_()));
                    case 2 -> CosmosNavigationService.dimension(new PlayerEvent.PlayerChangedDimensionEvent(r.player,
                            r.player.m_9236_().m_46472_(), Level.f_46428_));
                    default -> { r.stats().getSkills().setSkillActive("fly", false); r.tick(); }
                }
                h.m_246336_(!CosmosNavigationService.active(r.player), "Lifecycle retained route: " + cause);
            }
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty", timeoutTicks = 180)
    public static void deadlineClearsRoute(GameTestHelper h) {
        // The Rig is not closed here because it must survive until the delayed check, which closes
        // it, unless the request step fails first.
        Rig r = new Rig(h, true);
        // The finally restores the saved timeout right after the request, so other tests see the
        // original value whether the request passes or throws.
        int old = ChampionsCosmosConfig.get().navigationTimeoutTicks;
        try {
            ChampionsCosmosConfig.get().navigationTimeoutTicks = 100;
            h.m_246336_(r.start(), "Route rejected");
        } catch (RuntimeException | Error e) { r.close(); throw e; }
        finally { ChampionsCosmosConfig.get().navigationTimeoutTicks = old; }
        // Runs 105 ticks later, five past the 100-tick timeout and inside the 180-tick test limit.
        // The try-with-resources closes the Rig after the check.
        h.m_177306_(105L, () -> {
            try (r) { r.tick(); h.m_246336_(!CosmosNavigationService.active(r.player), "Deadline retained route"); h.m_177412_(); }
        });
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void normalEntryPreparationCanBeCancelled(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) {
            // Clearance is the player's larger dimension plus 2. For example, with collision 100,
            // entry 150, padding 20 and clearance 3.8, the radius is clamped between 103.8 and
            // 166.2, and entry plus half the padding gives 160. The player is then placed at that
            // radius on +x from the body centre.
            double radius = CosmosNavigationMath.arrivalRadius(r.body.collisionRadius(), r.body.entryRadius(),
                    ChampionsCosmosConfig.get().entryDistancePadding,
                    Math.max(r.player.m_20205_(), r.player.m_20206_()) + 2.0F);
            r.player.m_6034_(r.body.x() + radius, r.body.y(), r.body.z());
            h.m_246336_(r.start(), "Approach route rejected"); r.tick();
            h.m_246336_(ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()),
                    "Normal enter did not create pending surface entry");
            CosmosNavigationService.cancel(r.player);
            h.m_246336_(!ChampionsCosmosService.navigationEntryPending(r.player, r.body.id()),
                    "Cancellation retained pending entry");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void navigationEventVetoIsRespected(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) {
            // Only NAVIGATE events for this Rig's player are cancelled, so other players and other
            // travel actions pass through.
            Consumer<CosmosBodyTravelEvent> listener = e -> {
                if (e.player() == r.player && e.action() == CosmosBodyTravelEvent.Action.NAVIGATE) e.setCanceled(true);
            };
            // The listener is registered without receiving already-cancelled events. It is
            // unregistered in finally so it cannot veto requests in later tests.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CosmosBodyTravelEvent.class, listener);
            try { h.m_246336_(!r.start(), "Navigation veto ignored"); }
            finally { MinecraftForge.EVENT_BUS.unregister(listener); }
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_navigation", template = "empty")
    public static void clientPositionPacketsCannotSteerAnActiveRoute(GameTestHelper h) {
        try (Rig r = new Rig(h, true)) {
            h.m_246336_(r.start(), "Route rejected");
            Vec3 before = r.player.m_20182_();
            // Sends a position packet 10000 blocks off on every axis through the player's f_8906_
            // handler. The route must keep the server position and must stay active.
            r.player.f_8906_.m_7185_(new ServerboundMovePlayerPacket.Pos(
                    before.f_82479_ + 10000.0, before.f_82480_ + 10000.0, before.f_82481_ + 10000.0, false));
            h.m_246336_(r.player.m_20182_().equals(before), "Client coordinates overwrote server route");
            h.m_246336_(CosmosNavigationService.active(r.player), "Position packet unexpectedly ended route");
        }
        h.m_177412_();
    }

    /**
     * Owns one test body and one fake player for a single test. Close must run once per Rig,
     * directly or through try-with-resources, so bodies and routes do not pile up.
     */
    private static final class Rig implements AutoCloseable {
        final ServerPlayer player;
        final CosmosBodyDefinition body;
        Rig(GameTestHelper h, boolean fly) {
            MinecraftServer server = h.m_177100_().m_7654_();
            ServerLevel space = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
            // Bodies sit near x = 1,000,000 and z = 1,000,000, far from the level's other content,
            // with each Rig shifted by its counter value.
            double x = 1_000_000 + NEXT.incrementAndGet() * 2048;
            // A random id keeps repeated runs from reusing a body id.
            body = ChampionsCosmosService.createTemporary("navigation:test/" + UUID.randomUUID(), "Navigation test",
                    CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(x),
                    BigDecimal.valueOf(128), BigDecimal.valueOf(1_000_000), BigDecimal.ONE);
            // If creation fails, this check fails before any member of body is used.
            h.m_246336_(body != null, "Test body missing");
            player = new FakePlayer(space, new GameProfile(UUID.randomUUID(), "navigation-test"));
            // The player starts 400 blocks along +x from the body. The loop below loads chunks
            // from x + 340 to x + 420 and chunk rows 62499 to 62501, around z = 1,000,000 >> 4 =
            // 62500.
            player.m_6034_(x + 400.0, 128.0, 1_000_000.0);
            // Load the chunks around the start position before routing through them
            for (int cx = (int) (x + 340.0) >> 4; cx <= (int) (x + 420.0) >> 4; cx++)
                for (int cz = 62499; cz <= 62501; cz++) space.m_6325_(cx, cz);
            ChampionsCosmosService.discover(player, body.id());
            // The player is marked as having a created character before flight is optionally
            // enabled.
            stats().getStatus().setHasCreatedCharacter(true);
            if (fly) flight();
        }
        /**
         * Throws if the stats capability is absent, so a Rig without stats fails loudly.
         */
        StatsData stats() { return StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElseThrow(); }
        /**
         * Sets up the fly skill at level 1, makes it active and fills energy to 1000, which the
         * tests treat as meeting the flight requirement.
         */
        void flight() { stats().getSkills().registerDefaultSkill("fly", 10); stats().getSkills().setSkillLevel("fly", 1);
            stats().getSkills().setSkillActive("fly", true); stats().getResources().setCurrentEnergy(1000.0F); }
        /**
         * Passes the body's current generation for this player, so a rejection here comes from
         * flight, discovery, pod or veto checks and not a stale generation.
         */
        boolean start() { return CosmosNavigationService.request(player, body.id(), ChampionsCosmosService.generation(body.id(), player)); }
        /**
         * Builds an END-phase player tick event and passes it straight to the service's tick
         * handler.
         */
        void tick() { CosmosNavigationService.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player)); }
        /**
         * The synthetic logout clears any route still active before the body is removed and the
         * player discarded.
         */
        @Override public void close() { CosmosNavigationService.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            ChampionsCosmosService.removeTemporary(body.id()); player.m_146870_(); }
    }
}
