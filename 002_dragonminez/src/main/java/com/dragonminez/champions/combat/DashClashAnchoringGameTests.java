/*
 * Drives two AI-less pigs through a reciprocal super-dash into a clash, then checks how the clash
 * anchors, corrects drift, cancels and resolves. Private parts of SuperDashService are reached by
 * reflection: beginClash and tickClash are invoked directly, its DASHES and CLASHES maps are read
 * by UUID, and fields of the clash record are read or overwritten. TeleportPig counts teleport
 * calls and can veto them, so the tests can tell a teleport from a direct position write. Pig a
 * spawns flying and b grounded, each with its own motion. Each test calls dispose in finally, so
 * state is cleared even after a failed assertion.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.network.ChampionsCombatStateS2C;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The class-name prefix is turned off, so the template name on each method is used as written.
 */
@GameTestHolder("dragonminez_capture_lifecycle")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DashClashAnchoringGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(DashClashAnchoringGameTests.class);
    }

    /**
     * Pig b vetoes every teleport, so beginClash cannot place the second body on its anchor. The
     * start must be refused and fully undone, with b left exactly where it spawned and not moved
     * by a direct position set.
     */
    @GameTest(template = "ultimate_arena")
    public static void refusedSecondAnchorDoesNotPublishClash(GameTestHelper h) throws Exception {
        TeleportPig a = body(h, 10, true);
        TeleportPig b = body(h, 14, false);
        Vec3 start = b.m_20182_();
        try {
            b.refuseTeleport = true;
            start(h, a, b);
            // A positive count proves the anchor teleport was really attempted, so the later
            // checks cannot pass merely because nothing ran.
            h.m_246336_(b.teleports > 0, "Fixture never reached the refused teleport");

            released(h, a, b);
            baseline(h, a, b);
            h.m_246336_(b.m_20182_().equals(start), "Veto was bypassed by a forced position write");
            h.m_246336_(fx(h, a, b) == 0, "START published a fixed-center effect without both bodies");
            h.m_177412_();
        } finally {
            dispose(a, b);
        }
    }

    /**
     * Checks that a held clash does nothing while both bodies sit on their anchors, then pulls a
     * drifted body back with exactly one teleport.
     */
    @GameTest(template = "ultimate_arena")
    public static void anchoredClashAvoidsRepeatedTeleportsAndCorrectsDrift(GameTestHelper h) throws Exception {
        TeleportPig a = body(h, 10, true);
        TeleportPig b = body(h, 14, false);
        try {
            Object hold = accepted(h, a, b);
            Vec3 anchorA = (Vec3) field(hold, "firstPosition");
            Vec3 anchorB = (Vec3) field(hold, "secondPosition");
            int movedA = a.teleports;
            int movedB = b.teleports;

            // Two ticks with both bodies still anchored must issue no teleport at all.
            tick(h, hold);
            tick(h, hold);
            h.m_246336_(a.teleports == movedA && b.teleports == movedB,
                    "Stationary clash repeatedly issued teleport/ack requests");

            // Shift b off its anchor by (0.3, 0.2, 0) and give it velocity, simulating drift
            // between ticks.
            b.m_146884_(anchorB.m_82520_(0.3, 0.2, 0.0));
            b.m_20334_(0.4, 0.1, 0.0);
            tick(h, hold);

            // A squared distance under 0.0001 means the body is within 0.01 blocks of its recorded
            // anchor.
            h.m_246336_(a.m_20182_().m_82557_(anchorA) < 0.0001 && b.m_20182_().m_82557_(anchorB) < 0.0001,
                    "Sustained clash left a body away from its presentation anchor");
            // Exactly one more teleport for b means the correction happened once, and its motion
            // must now be zero.
            h.m_246336_(b.teleports == movedB + 1 && b.m_20184_().equals(Vec3.f_82478_),
                    "Accepted drift correction did not freeze movement");
            h.m_246336_(a.m_20068_() && b.m_20068_(), "Clash failed to suspend both bodies");

            // Cancelling through the engine by session id must run the same cleanup as a refused
            // start.
            ChampionsCombatEngine.cancel(h.m_177100_().m_7654_(), (UUID) field(hold, "sessionId"), "test_end");
            released(h, a, b);
            baseline(h, a, b);
            h.m_246336_(fx(h, a, b) == 0, "Cancelled clash retained its fixed-center effect");
            h.m_177412_();
        } finally {
            dispose(a, b);
        }
    }

    /**
     * Moves b four blocks away, then vetoes its teleports so the next sustain tick cannot
     * re-anchor it. The clash must close, and cleanup must leave b at the displaced spot rather
     * than force it back.
     */
    @GameTest(template = "ultimate_arena")
    public static void refusedSustainAnchorCancelsAndRestoresBothBodies(GameTestHelper h) throws Exception {
        TeleportPig a = body(h, 10, true);
        TeleportPig b = body(h, 14, false);
        try {
            Object hold = accepted(h, a, b);
            b.m_146884_(b.m_20182_().m_82520_(4.0, 0.0, 0.0));
            Vec3 displaced = b.m_20182_();
            b.refuseTeleport = true;

            tick(h, hold);
            h.m_246336_((Boolean) field(hold, "closed"), "Clash continued after losing an anchor");
            released(h, a, b);
            baseline(h, a, b);
            h.m_246336_(b.m_20182_().equals(displaced), "Cleanup forced a vetoed teleport");
            h.m_246336_(fx(h, a, b) == 0, "Cancelled clash retained its effect at the old center");
            h.m_177412_();
        } finally {
            dispose(a, b);
        }
    }

    /**
     * Hands b's lease to a new RECOVERY session while the clash still holds b. On its next tick
     * the old clash must see that it lost ownership and close, without touching b's new position,
     * motion, no-gravity or noPhysics flags.
     */
    @GameTest(template = "ultimate_arena")
    public static void staleClashCannotMoveOrRestoreNewOwner(GameTestHelper h) throws Exception {
        TeleportPig a = body(h, 10, true);
        TeleportPig b = body(h, 14, false);
        UUID replacement = UUID.randomUUID();
        try {
            Object hold = accepted(h, a, b);
            ChampionsCombatCoordinator.release(b.m_20148_(), (UUID) field(hold, "sessionId"));
            h.m_246336_(ChampionsCombatCoordinator.tryAcquire(
                    b.m_20148_(), ChampionsCombatCoordinator.State.RECOVERY, replacement), "Replacement lease rejected");
            b.m_146884_(b.m_20182_().m_82520_(4.0, 0.0, 0.0));
            Vec3 position = b.m_20182_();
            Vec3 motion = new Vec3(0.7, 0.2, 0.1);
            b.m_20256_(motion);
            // Set the flags the clash normally manages, so any restore by the stale clash would
            // show up.
            b.m_20242_(true);
            b.f_19794_ = true;
            int moved = b.teleports;

            tick(h, hold);
            h.m_246336_((Boolean) field(hold, "closed"), "Old clash survived ownership loss");
            h.m_246336_(ChampionsCombatCoordinator.owns(b.m_20148_(), replacement),
                    "Cleanup released the new lease");
            h.m_246336_(b.teleports == moved && b.m_20182_().equals(position)
                            && b.m_20184_().equals(motion) && b.m_20068_() && b.f_19794_,
                    "Old clash overwrote the new owner's position, movement or flags");
            h.m_246336_(!SuperDashService.isActive(a) && !SuperDashService.isActive(b),
                    "Old clash index survived cleanup");
            h.m_177412_();
        } finally {
            // Release the replacement session explicitly so its lease does not outlive the test.
            ChampionsCombatCoordinator.releaseSession(replacement);
            dispose(a, b);
        }
    }

    /**
     * Forces the clash into RESOLUTION, with its end time set to the current game time, so the
     * next tick finishes it as a tie.
     */
    @GameTest(template = "ultimate_arena")
    public static void normalTieRestoresGravityAndReleasesAnchorsBeforeSeparation(GameTestHelper h) throws Exception {
        TeleportPig a = body(h, 10, true);
        TeleportPig b = body(h, 14, false);
        try {
            Object hold = accepted(h, a, b);
            Field phase = hold.getClass().getDeclaredField("phase");
            phase.setAccessible(true);
            phase.set(hold, ChampionsCombatStateS2C.Phase.RESOLUTION);
            Field ends = hold.getClass().getDeclaredField("resolutionEndsAt");
            ends.setAccessible(true);
            ends.setLong(hold, h.m_177100_().m_46467_());

            tick(h, hold);
            released(h, a, b);
            // The spawn baselines must come back: a stays no-gravity, b regains gravity, and
            // neither keeps noPhysics.
            h.m_246336_(a.m_20068_() && !b.m_20068_() && !a.f_19794_ && !b.f_19794_,
                    "Natural resolution lost the original flight/physics baselines");
            Vec3 va = a.m_20184_();
            Vec3 vb = b.m_20184_();
            // Both bodies need horizontal speed. A negative horizontal dot product, x times x plus
            // z times z, means their velocities point apart.
            h.m_246336_(va.m_165925_() > 0.0 && vb.m_165925_() > 0.0
                            && va.f_82479_ * vb.f_82479_ + va.f_82481_ * vb.f_82481_ < 0.0,
                    "Terminal tie failed to release the bodies into opposing separation");

            // A second tick on the closed record must be a no-op, with no teleports and unchanged
            // velocities.
            int moved = a.teleports + b.teleports;
            tick(h, hold);
            h.m_246336_(a.teleports + b.teleports == moved && a.m_20184_().equals(va) && b.m_20184_().equals(vb),
                    "Closed clash re-anchored participants after resolution");
            h.m_177412_();
        } finally {
            dispose(a, b);
        }
    }

    /**
     * Spawns a counting pig whose pre-dash state differs by the flying argument.
     */
    private static TeleportPig body(GameTestHelper h, int z, boolean flying) {
        TeleportPig pig = new TeleportPig(h.m_177100_());
        // The position is relative to the test structure: x 10.5, y 5 and z 10.5 for a or 14.5 for
        // b, four blocks apart.
        pig.m_146884_(h.m_177227_(new Vec3(10.5, 5.0, z + 0.5)));
        // With no AI, the pig never moves on its own between test steps.
        pig.m_21557_(true);
        pig.m_20242_(flying);
        // These two motions are the pre-dash baselines that baseline later compares against.
        pig.m_20256_(flying ? new Vec3(0.4, 0.1, 0.0) : new Vec3(0.0, 0.0, 0.3));
        h.m_177100_().m_7967_(pig);
        return pig;
    }

    /**
     * Both dashes must be accepted before beginClash is called with the two dash records, looked
     * up in DASHES by each pig's UUID.
     */
    private static void start(GameTestHelper h, TeleportPig a, TeleportPig b) throws Exception {
        h.m_246336_(SuperDashService.requestNpc(a, b, SuperDashMode.STRAIGHT, true), "First dash rejected");
        h.m_246336_(SuperDashService.requestNpc(b, a, SuperDashMode.STRAIGHT, true), "Reciprocal dash rejected");
        Object hold = states("DASHES").get(a.m_20148_());
        Object other = states("DASHES").get(b.m_20148_());
        // The parameter types come from the records' runtime classes. beginClash is private, hence
        // the setAccessible call.
        Method method = SuperDashService.class.getDeclaredMethod("beginClash",
                ServerLevel.class, LivingEntity.class, LivingEntity.class, hold.getClass(), other.getClass());
        method.setAccessible(true);
        method.invoke(null, h.m_177100_(), a, b, hold, other);
    }

    /**
     * Starts the clash and returns its shared record after confirming acceptance.
     */
    private static Object accepted(GameTestHelper h, TeleportPig a, TeleportPig b) throws Exception {
        start(h, a, b);
        Object hold = states("CLASHES").get(a.m_20148_());
        // Both pigs must map to the very same clash object.
        h.m_246336_(hold != null && hold == states("CLASHES").get(b.m_20148_()), "Clash fixture not accepted");
        h.m_246336_(fx(h, a, b) == 1, "Accepted clash did not publish its presentation");
        return hold;
    }

    /**
     * Runs one sustain tick of the given clash through the private tickClash method.
     */
    private static void tick(GameTestHelper h, Object hold) throws Exception {
        Method method = SuperDashService.class.getDeclaredMethod("tickClash", MinecraftServer.class, hold.getClass());
        method.setAccessible(true);
        method.invoke(null, h.m_177100_().m_7654_(), hold);
    }

    /**
     * Reads a declared field of the record's own class by name; fields inherited from a superclass
     * are not found.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Returns one of SuperDashService's static maps by field name.
     */
    private static Map<?, ?> states(String name) throws Exception {
        Field field = SuperDashService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    /**
     * Counts clash effects within 16 blocks of a whose first id is a and second id is b. An effect
     * with the pair swapped is not counted.
     */
    private static int fx(GameTestHelper h, TeleportPig a, TeleportPig b) {
        return h.m_177100_().m_6443_(DashClashFxEntity.class,
                a.m_20191_().m_82400_(16.0),
                effect -> effect.firstId() == a.m_19879_() && effect.secondId() == b.m_19879_()).size();
    }

    /**
     * Asserts that neither pig is still in the dash index, the coordinator or the engine.
     */
    private static void released(GameTestHelper h, TeleportPig a, TeleportPig b) {
        for (TeleportPig body : new TeleportPig[]{a, b}) {
            h.m_246336_(!SuperDashService.isActive(body), "Dash/clash index retained actor");
            h.m_246336_(!ChampionsCombatCoordinator.isBusy(body.m_20148_()), "Clash retained lease");
            h.m_246336_(ChampionsCombatEngine.byParticipant(body.m_20148_()) == null, "Engine retained actor");
        }
    }

    /**
     * Compares against the flags and motions that body set at spawn.
     */
    private static void baseline(GameTestHelper h, TeleportPig a, TeleportPig b) {
        h.m_246336_(a.m_20068_() && !b.m_20068_() && !a.f_19794_ && !b.f_19794_,
                "Cleanup did not restore the distinct pre-dash gravity/physics baselines");
        h.m_246336_(a.m_20184_().equals(new Vec3(0.4, 0.1, 0.0))
                        && b.m_20184_().equals(new Vec3(0.0, 0.0, 0.3)),
                "Cancellation launched participants instead of restoring their pre-dash movement");
    }

    /**
     * Clears service and engine state for each pig, then removes its effects and the pig itself.
     */
    private static void dispose(TeleportPig... pigs) {
        for (TeleportPig pig : pigs) {
            SuperDashService.clearStaleState(pig);
            ChampionsCombatEngine.cancelParticipant(pig.m_20194_(), pig.m_20148_(), "test_cleanup");
            // Matches either slot, since a pig can be the first or the second body of an effect.
            for (DashClashFxEntity effect : pig.m_9236_().m_6443_(DashClashFxEntity.class,
                    pig.m_20191_().m_82400_(16.0),
                    candidate -> candidate.firstId() == pig.m_19879_()
                            || candidate.secondId() == pig.m_19879_())) {
                effect.m_146870_();
            }
            pig.m_146870_();
        }
    }

    /**
     * Pig whose teleport counts every call and, while refuseTeleport is set, leaves the position
     * unchanged.
     */
    private static final class TeleportPig extends Pig {
        boolean refuseTeleport;
        int teleports;

        TeleportPig(Level level) {
            super(EntityType.f_20510_, level);
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            // The count rises before the veto check, so refused attempts are counted too.
            teleports++;
            if (!refuseTeleport) {
                super.m_6021_(x, y, z);
            }
        }
    }
}
