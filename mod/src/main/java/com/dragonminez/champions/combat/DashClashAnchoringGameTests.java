/*
 * Game tests for the dash clash between two NPC bodies: a clash has to pin both bodies to fixed
 * anchors without teleporting them again and again, give up cleanly when a teleport is vetoed,
 * leave alone a body that a newer lease owns, and let both go into opposing separation when it
 * resolves. Each test spawns two TeleportPig bodies, starts reciprocal straight dashes through
 * SuperDashService, and then calls its private beginClash and tickClash by reflection on the clash
 * object that the private CLASHES map holds for both bodies. Checks read the shared static state
 * of SuperDashService, ChampionsCombatCoordinator and ChampionsCombatEngine, and count
 * DashClashFxEntity instances. Every test ends in dispose inside finally, so that static state
 * does not carry over into later tests.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;

import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Because template prefixing is turned off, the "ultimate_arena" template name is used as written
 * rather than being prefixed with the class name.
 */
@GameTestHolder("dragonminez_capture_lifecycle")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DashClashAnchoringGameTests {
    /**
     * The class subscribes on the mod event bus, and this handler hands the whole class to the
     * game test registry so that its annotated methods run.
     */
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(DashClashAnchoringGameTests.class);
    }

    @GameTest(template = "ultimate_arena")
    public static void refusedSecondAnchorDoesNotPublishClash(GameTestHelper helper) throws Exception {
        // The first body is the leading one: its gravity flag is set and it moves along x. The
        // second body moves along z. Their spawn z values, 10 and 14, put them 4 blocks apart.
        TeleportPig first = body(helper, 10, true);
        TeleportPig second = body(helper, 14, false);
        Vec3 secondStart = second.m_20182_();
        try {
            second.refuseTeleport = true;
            start(helper, first, second);
            // A teleport count of zero would mean that the veto was never exercised, so the checks
            // after it would pass without testing anything.
            helper.m_246336_(second.teleports > 0, "Fixture never reached the refused teleport");
            released(helper, first, second);
            baseline(helper, first, second);
            // The refused teleport still counts in teleports but leaves the position untouched, so
            // any change to the position has to come from a direct position write that went around
            // the veto.
            helper.m_246336_(second.m_20182_().equals(secondStart),
                    "Veto was bypassed by a forced position write");
            helper.m_246336_(fx(helper, first, second) == 0,
                    "START published a fixed-center effect without both bodies");
            helper.m_177412_();
        } finally {
            dispose(first, second);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void anchoredClashAvoidsRepeatedTeleportsAndCorrectsDrift(GameTestHelper helper)
            throws Exception {
        TeleportPig first = body(helper, 10, true);
        TeleportPig second = body(helper, 14, false);
        try {
            Object clash = accepted(helper, first, second);
            Vec3 firstPosition = (Vec3) field(clash, "firstPosition");
            Vec3 secondPosition = (Vec3) field(clash, "secondPosition");
            int firstTeleports = first.teleports;
            int secondTeleports = second.teleports;

            // Two ticks with nothing moving must issue no teleport at all, because the bodies
            // already sit on their anchors.
            tick(helper, clash);
            tick(helper, clash);
            helper.m_246336_(first.teleports == firstTeleports
                            && second.teleports == secondTeleports,
                    "Stationary clash repeatedly issued teleport/ack requests");

            // This pushes the second body 0.3 off in x and 0.2 off in y and gives it some
            // velocity, so that the next tick has drift to correct.
            second.m_146884_(secondPosition.m_82520_(0.3, 0.2, 0.0));
            second.m_20334_(0.4, 0.1, 0.0);
            tick(helper, clash);
            // The distance check is squared, so .0001 allows up to 0.01 blocks off the anchor.
            helper.m_246336_(first.m_20182_().m_82557_(firstPosition) < .0001
                            && second.m_20182_().m_82557_(secondPosition) < .0001,
                    "Sustained clash left a body away from its presentation anchor");
            // Exactly one new teleport is expected, which means the drift was corrected in a
            // single snap, and the velocity must be zeroed afterwards.
            helper.m_246336_(second.teleports == secondTeleports + 1
                            && second.m_20184_().equals(Vec3.f_82478_),
                    "Accepted drift correction did not freeze movement");
            helper.m_246336_(first.m_20068_() && second.m_20068_(),
                    "Clash failed to suspend both bodies");

            ChampionsCombatEngine.cancel(helper.m_177100_().m_7654_(),
                    (java.util.UUID) field(clash, "sessionId"), "test_end");
            released(helper, first, second);
            baseline(helper, first, second);
            helper.m_246336_(fx(helper, first, second) == 0,
                    "Cancelled clash retained its fixed-center effect");
            helper.m_177412_();
        } finally {
            dispose(first, second);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void refusedSustainAnchorCancelsAndRestoresBothBodies(GameTestHelper helper)
            throws Exception {
        TeleportPig first = body(helper, 10, true);
        TeleportPig second = body(helper, 14, false);
        try {
            Object clash = accepted(helper, first, second);
            // The body is moved 4 blocks along x, and then every teleport is vetoed, so the clash
            // can never bring it back to its anchor.
            second.m_146884_(second.m_20182_().m_82520_(4.0, 0.0, 0.0));
            Vec3 anchor = second.m_20182_();
            second.refuseTeleport = true;

            tick(helper, clash);
            // A clash that cannot re-anchor a body has to close itself, not keep running with one
            // body loose.
            helper.m_246336_((Boolean) field(clash, "closed"),
                    "Clash continued after losing an anchor");
            released(helper, first, second);
            baseline(helper, first, second);
            helper.m_246336_(second.m_20182_().equals(anchor),
                    "Cleanup forced a vetoed teleport");
            helper.m_246336_(fx(helper, first, second) == 0,
                    "Cancelled clash retained its effect at the old center");
            helper.m_177412_();
        } finally {
            dispose(first, second);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void staleClashCannotMoveOrRestoreNewOwner(GameTestHelper helper) throws Exception {
        TeleportPig first = body(helper, 10, true);
        TeleportPig second = body(helper, 14, false);
        java.util.UUID replacement = java.util.UUID.randomUUID();
        try {
            Object clash = accepted(helper, first, second);
            // The second body's lease for the clash session is dropped and a new lease under a
            // separate session id is taken in RECOVERY state, which makes the clash stale for that
            // body.
            ChampionsCombatCoordinator.release(second.m_20148_(), (java.util.UUID) field(clash, "sessionId"));
            helper.m_246336_(ChampionsCombatCoordinator.tryAcquire(second.m_20148_(),
                    ChampionsCombatCoordinator.State.RECOVERY, replacement), "Replacement lease rejected");
            second.m_146884_(second.m_20182_().m_82520_(4.0, 0.0, 0.0));
            Vec3 anchor = second.m_20182_();
            // These are distinct values for position, velocity and the gravity and physics flags,
            // so any write-back from the stale clash would show up in the assertion below.
            Vec3 velocity = new Vec3(0.7, 0.2, 0.1);
            second.m_20256_(velocity);
            second.m_20242_(true);
            second.f_19794_ = true;
            int teleports = second.teleports;

            tick(helper, clash);
            helper.m_246336_((Boolean) field(clash, "closed"),
                    "Old clash survived ownership loss");
            // Closing the old clash must release only its own session and must not release the
            // replacement lease.
            helper.m_246336_(ChampionsCombatCoordinator.owns(second.m_20148_(), replacement),
                    "Cleanup released the new lease");
            helper.m_246336_(second.teleports == teleports
                            && second.m_20182_().equals(anchor)
                            && second.m_20184_().equals(velocity)
                            && second.m_20068_()
                            && second.f_19794_,
                    "Old clash overwrote the new owner's position, movement or flags");
            helper.m_246336_(!SuperDashService.isActive(first) && !SuperDashService.isActive(second),
                    "Old clash index survived cleanup");
            helper.m_177412_();
        } finally {
            // The replacement lease was not created by the clash, so this releases it here;
            // otherwise the coordinator would still show the body as busy.
            ChampionsCombatCoordinator.releaseSession(replacement);
            dispose(first, second);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void normalTieRestoresGravityAndReleasesAnchorsBeforeSeparation(GameTestHelper helper)
            throws Exception {
        TeleportPig first = body(helper, 10, true);
        TeleportPig second = body(helper, 14, false);
        try {
            Object clash = accepted(helper, first, second);
            // Private fields are set by reflection to put the clash into RESOLUTION with its end
            // time at the current moment, so the next tick ends it the natural way.
            java.lang.reflect.Field phaseField = clash.getClass().getDeclaredField("phase");
            phaseField.setAccessible(true);
            phaseField.set(clash, ChampionsCombatStateS2C.Phase.RESOLUTION);
            java.lang.reflect.Field resolutionField = clash.getClass()
                    .getDeclaredField("resolutionEndsAt");
            resolutionField.setAccessible(true);
            java.lang.reflect.Field rtField = clash.getClass().getDeclaredField("rt");
            rtField.setAccessible(true);
            // The rt field chooses which clock the clash runs on: the combat scene clock when it
            // is true, the world game time otherwise. The end time has to use that same clock.
            resolutionField.setLong(clash, rtField.getBoolean(clash)
                    ? TempoCombate.cenaAgora()
                    : helper.m_177100_().m_46467_());
            tick(helper, clash);

            released(helper, first, second);
            helper.m_246336_(first.m_20068_() && !second.m_20068_()
                            && !first.f_19794_ && !second.f_19794_,
                    "Natural resolution lost the original flight/physics baselines");
            Vec3 firstVelocity = first.m_20184_();
            Vec3 secondVelocity = second.m_20184_();
            // Both horizontal speeds must be non-zero, and the dot product of their x and z parts
            // must be negative. For example, x parts of +0.5 and -0.5 give -0.25, so the bodies
            // move apart in opposing directions.
            helper.m_246336_(firstVelocity.m_165925_() > 0 && secondVelocity.m_165925_() > 0
                            && firstVelocity.f_82479_ * secondVelocity.f_82479_
                            + firstVelocity.f_82481_ * secondVelocity.f_82481_ < 0,
                    "Terminal tie failed to release the bodies into opposing separation");
            int teleportCount = first.teleports + second.teleports;
            // Ticking a closed clash again must change neither teleport counts nor velocities,
            // which shows the anchors were released before separation.
            tick(helper, clash);
            helper.m_246336_(first.teleports + second.teleports == teleportCount
                            && first.m_20184_().equals(firstVelocity)
                            && second.m_20184_().equals(secondVelocity),
                    "Closed clash re-anchored participants after resolution");
            helper.m_177412_();
        } finally {
            dispose(first, second);
        }
    }

    /**
     * The z value is a position inside the template. The leading flag sets both the gravity flag
     * and the starting velocity, and baseline later compares against exactly these values.
     */
    private static TeleportPig body(GameTestHelper helper, int zStart, boolean leading) {
        TeleportPig pig = new TeleportPig(helper.m_177100_());
        pig.m_146884_(helper.m_177227_(new Vec3(10.5, 5.0, zStart + .5)));
        pig.m_21557_(true);
        pig.m_20242_(leading);
        pig.m_20256_(leading ? new Vec3(.4, .1, 0) : new Vec3(0, 0, .3));
        helper.m_177100_().m_7967_(pig);
        return pig;
    }

    private static void start(GameTestHelper helper, TeleportPig first, TeleportPig second)
            throws Exception {
        helper.m_246336_(SuperDashService.requestNpc(first, second,
                SuperDashMode.STRAIGHT, true), "First dash rejected");
        helper.m_246336_(SuperDashService.requestNpc(second, first,
                SuperDashMode.STRAIGHT, true), "Reciprocal dash rejected");
        // Both dashes have to be in the private DASHES map after the requests. beginClash is
        // looked up using the runtime classes of those dash objects.
        Object firstDash = states("DASHES").get(first.m_20148_());
        Object secondDash = states("DASHES").get(second.m_20148_());
        java.lang.reflect.Method method = SuperDashService.class.getDeclaredMethod("beginClash",
                ServerLevel.class, net.minecraft.world.entity.LivingEntity.class,
                net.minecraft.world.entity.LivingEntity.class,
                firstDash.getClass(), secondDash.getClass());
        method.setAccessible(true);
        method.invoke(null, helper.m_177100_(), first, second, firstDash, secondDash);
    }

    private static Object accepted(GameTestHelper helper, TeleportPig first, TeleportPig second)
            throws Exception {
        start(helper, first, second);
        Object clash = states("CLASHES").get(first.m_20148_());
        // The two bodies must map to the same clash object, compared by identity, and exactly one
        // presentation effect must exist for the pair.
        helper.m_246336_(clash != null && clash == states("CLASHES").get(second.m_20148_()),
                "Clash fixture not accepted");
        helper.m_246336_(fx(helper, first, second) == 1,
                "Accepted clash did not publish its presentation");
        return clash;
    }

    private static void tick(GameTestHelper helper, Object clash) throws Exception {
        java.lang.reflect.Method method = SuperDashService.class.getDeclaredMethod("tickClash",
                net.minecraft.server.MinecraftServer.class, clash.getClass());
        method.setAccessible(true);
        method.invoke(null, helper.m_177100_().m_7654_(), clash);
    }

    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @SuppressWarnings("unchecked")
    private static Map<?, ?> states(String name) throws Exception {
        java.lang.reflect.Field field = SuperDashService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    private static int fx(GameTestHelper helper, TeleportPig first, TeleportPig second) {
        // Only effects within 16 blocks of the first body whose first and second ids match this
        // pair, in this order, are counted.
        return helper.m_177100_().m_6443_(DashClashFxEntity.class, first.m_20191_().m_82400_(16),
                fx -> fx.firstId() == first.m_19879_()
                        && fx.secondId() == second.m_19879_()).size();
    }

    /**
     * For each body this asserts that the dash index, the coordinator lease and the engine no
     * longer reference it.
     */
    private static void released(GameTestHelper helper, TeleportPig first, TeleportPig second) {
        for (TeleportPig pig : new TeleportPig[]{first, second}) {
            helper.m_246336_(!SuperDashService.isActive(pig), "Dash/clash index retained actor");
            helper.m_246336_(!ChampionsCombatCoordinator.isBusy(pig.m_20148_()),
                    "Clash retained lease");
            helper.m_246336_(ChampionsCombatEngine.byParticipant(pig.m_20148_()) == null,
                    "Engine retained actor");
        }
    }

    /**
     * Both the flags and the exact velocities set in body must be back. After a cancel, a velocity
     * that differs from these means the bodies were launched, not restored.
     */
    private static void baseline(GameTestHelper helper, TeleportPig first, TeleportPig second) {
        helper.m_246336_(first.m_20068_() && !second.m_20068_()
                        && !first.f_19794_ && !second.f_19794_,
                "Cleanup did not restore the distinct pre-dash gravity/physics baselines");
        helper.m_246336_(first.m_20184_().equals(new Vec3(.4, .1, 0))
                        && second.m_20184_().equals(new Vec3(0, 0, .3)),
                "Cancellation launched participants instead of restoring their pre-dash movement");
    }

    /**
     * Static dash state and engine participation are cleared first, then any effect that refers to
     * either body id is removed, and only then is the pig discarded.
     */
    private static void dispose(TeleportPig... pigs) {
        for (TeleportPig pig : pigs) {
            SuperDashService.clearStaleState(pig);
            ChampionsCombatEngine.cancelParticipant(pig.m_20194_(), pig.m_20148_(), "test_cleanup");
            for (DashClashFxEntity fx : pig.m_9236_().m_6443_(DashClashFxEntity.class,
                    pig.m_20191_().m_82400_(16),
                    candidate -> candidate.firstId() == pig.m_19879_()
                            || candidate.secondId() == pig.m_19879_())) {
                fx.m_146870_();
            }
            pig.m_146870_();
        }
    }

    /**
     * Each teleport call is counted, vetoed ones included, and refuseTeleport turns the call into
     * a no-op, so tests can tell an attempted move apart from one that took effect.
     */
    private static final class TeleportPig extends net.minecraft.world.entity.animal.Pig {
        boolean refuseTeleport;
        int teleports;

        TeleportPig(net.minecraft.world.level.Level level) {
            super(net.minecraft.world.entity.EntityType.f_20510_, level);
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            teleports++;
            if (!refuseTeleport) {
                super.m_6021_(x, y, z);
            }
        }
    }
}
