/*
 * Game tests for recovery motion after a hit reaction, and how it interacts with super dash, new
 * launches and late combat-service cleanup. Each body comes from body(): a pig at height 6 and
 * depth 12 that is given the floating argument and a preset Vec3(0, 0.5, 2.0), and the tests then
 * drive HitReactions directly. One invariant runs through the checks: a recovery's temporary
 * gravity hold and lock must never be saved as, or written over, the body's original gravity
 * setting or a newer reaction. Two tests join the real-time batch through
 * ReactionLifecycleGameTests.paceRealTime; the rest run unpaced. Most tests release reactions and
 * remove bodies in finally blocks, even after a failed check.
 */
package com.dragonminez.champions.fight.reactions;

import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RecoveryMotionGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(RecoveryMotionGameTests.class);
    }

    /**
     * x picks the column. All bodies share y = 6 and z = 12, so pigs at x = 8 and x = 14 stand
     * side by side, 6 blocks apart.
     */
    private static Pig body(GameTestHelper h, int x, boolean floating) {
        Pig pig = h.m_177176_(EntityType.f_20510_, new BlockPos(x, 6, 12));
        pig.m_21051_(Attributes.f_22279_).m_22100_(0.0);
        pig.m_20242_(floating);
        pig.m_146922_(0.0f);
        pig.f_20883_ = 0.0f;
        // A nonzero starting motion shows whether recovery reuses motion. The flip test expects
        // zero right after recovered().
        pig.m_20256_(new Vec3(0.0, 0.5, 2.0));
        return pig;
    }

    /**
     * Runs the shared fixture with a non-flying actor. The next test runs it with a flying one, so
     * both gravity baselines are covered.
     */
    @GameTest(template = "ultimate_arena")
    public static void superDashCleanupDoesNotRestoreTemporaryRecoveryGravity(GameTestHelper h) {
        dashAfterRecovery(h, false);
    }

    @GameTest(template = "ultimate_arena")
    public static void superDashCleanupPreservesOriginalFlightGravity(GameTestHelper h) {
        dashAfterRecovery(h, true);
    }

    /**
     * Puts the actor into recovery, requests an NPC super dash at the target, then clears the
     * dash. The gravity flag must come back to its pre-recovery value (flying), not to the
     * temporary hold.
     */
    private static void dashAfterRecovery(GameTestHelper h, boolean flying) {
        Pig actor = body(h, 8, flying);
        Pig target = body(h, 14, false);
        try {
            // Recovery is expected to set the gravity flag even for a non-flying body. This is the
            // temporary hold that the dash must not capture.
            HitReactions.recovered(actor);
            h.m_246336_(actor.m_20068_(), "Recovery fixture did not suspend gravity");
            h.m_246336_(SuperDashService.requestNpc(actor, target, SuperDashMode.STRAIGHT, false),
                    "Dash fixture was rejected");
            // Clearing the dash restores whatever it saved as the original gravity, which shows
            // whether it saved the recovery hold.
            SuperDashService.clearStaleState(actor);
            h.m_246336_(actor.m_20068_() == flying, "Dash saved the temporary recovery hold as its original gravity");
            // The dash must also have taken over from the recovery, so the body is no longer
            // downed.
            h.m_246336_(!HitReactions.downed(actor), "Dash retained the previous recovery writer");
            h.m_177412_();
        } finally {
            // Also runs after success. Clearing twice and releasing keeps a failed check from
            // leaving dash or reaction state on the arena.
            SuperDashService.clearStaleState(actor);
            HitReactions.release(actor);
            actor.m_146870_();
            target.m_146870_();
        }
    }

    @GameTest(template = "ultimate_arena", batch = ReactionLifecycleGameTests.REAL_TIME_BATCH, timeoutTicks = 25)
    public static void flipMovesBackWithEitherGravityBaselineAndEndsCleanly(GameTestHelper h) {
        ReactionLifecycleGameTests.paceRealTime(h, 25);
        Pig ground = body(h, 8, false);
        // One pig for each gravity baseline, so the same recovery can be compared with and without
        // flight.
        Pig flight = body(h, 14, true);
        Vec3 startGround = ground.m_20182_();
        Vec3 startFlight = flight.m_20182_();
        HitReactions.recovered(ground);
        HitReactions.recovered(flight);
        // Right after recovered() both motions must be zero, so the preset (0, 0.5, 2.0) from
        // body() does not carry into the flip.
        h.m_246336_(ground.m_20184_().equals(Vec3.f_82478_) && flight.m_20184_().equals(Vec3.f_82478_),
                "Recovery reused forward launch before its first motion tick");
        h.m_177306_(10, () -> {
            try {
                // Start z minus current z. A positive value means movement toward -z, which is
                // backward for these pigs.
                double a = startGround.f_82481_ - ground.m_20189_();
                double b = startFlight.f_82481_ - flight.m_20189_();
                // Both distances must fall between 0.8 and 1.5 blocks and differ by less than
                // 0.15. For example, a = 1.1 and b = 1.0 pass, so the flying baseline neither adds
                // nor removes distance.
                h.m_246336_(a > 0.8 && a < 1.5 && b > 0.8 && b < 1.5,
                        "Flip did not move backward: " + a + ", " + b);
                h.m_246336_(Math.abs(a - b) < 0.15, "Flight baseline changed physical recovery distance");
                // After 10 ticks each pig's gravity flag must be back to its original value: off
                // for ground, on for flight.
                h.m_246336_(!ground.m_20068_() && flight.m_20068_(), "Recovery lost original gravity setting");
                h.m_246336_(!HitReactions.downed(ground) && !HitReactions.downed(flight), "Recovery remained locked");
                h.m_177412_();
            } finally {
                ground.m_146870_();
                flight.m_146870_();
            }
        });
    }

    @GameTest(template = "ultimate_arena", batch = ReactionLifecycleGameTests.REAL_TIME_BATCH, timeoutTicks = 25)
    public static void recoveryDoesNotCrossTheWallBehindTheBody(GameTestHelper h) {
        ReactionLifecycleGameTests.paceRealTime(h, 25);
        // Four stone blocks at x = 10, z = 11, y 5 to 8, directly behind a pig spawned at z = 12,
        // block the backward flip.
        for (int y = 5; y < 9; y++) h.m_177245_(new BlockPos(10, y, 11), Blocks.f_50069_);
        Pig pig = body(h, 10, false);
        double start = pig.m_20189_();
        HitReactions.recovered(pig);
        h.m_177306_(10, () -> {
            try {
                // Allows at most 0.21 blocks of movement back from the start, so the flip may
                // press toward the wall but not pass through it.
                h.m_246336_(pig.m_20189_() >= start - 0.21, "Recovery crossed rear collision");
                h.m_246336_(!pig.m_20068_() && !HitReactions.downed(pig), "Blocked flip leaked movement state");
                h.m_177412_();
            } finally {
                pig.m_146870_();
            }
        });
    }

    @GameTest(template = "ultimate_arena")
    public static void interruptAndRemovalRestoreRecoveryGravity(GameTestHelper h) {
        Pig pig = body(h, 10, false);
        try {
            HitReactions.recovered(pig);
            // A launch during recovery must replace it: the gravity flag goes off and the +x
            // impulse survives.
            HitReactions.launch(pig, null, new Vec3(1.0, 0.0, 0.0));
            h.m_246336_(!pig.m_20068_(), "New launch inherited recovery gravity");
            h.m_246336_(pig.m_20184_().f_82479_ > 0.0, "Recovery erased the new launch impulse");
            // Cancelling the recovery that was replaced must leave the new launch intact, still
            // downed and still moving in +x.
            HitReactions.cancelRecovery(pig);
            h.m_246336_(pig.m_20184_().f_82479_ > 0.0 && HitReactions.downed(pig),
                    "An expired recovery released the replacement launch");
            // A second recovery, then removal, checks that removal alone restores the gravity
            // flag.
            HitReactions.recovered(pig);
            pig.m_146870_();
            h.m_246336_(!pig.m_20068_(), "Removed body retained recovery gravity");
            h.m_177412_();
        } finally {
            HitReactions.release(pig);
            pig.m_146870_();
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void delayedManualCleanupPreservesNewReactionAndPursuitWindow(GameTestHelper h) throws Exception {
        Pig attacker = body(h, 7, false);
        Pig victim = body(h, 10, false);
        try {
            // Builds the private Snapshot and RecoveryState types through reflection, using the
            // first declared constructor, so finishRecovery can be given a stale recovery for the
            // victim.
            Class<?> snapshotType = Class.forName(ChampionsCombatService.class.getName() + "$Snapshot");
            Constructor<?> snapshotConstructor = snapshotType.getDeclaredConstructors()[0];
            snapshotConstructor.setAccessible(true);
            Object snapshot = snapshotConstructor
                    .newInstance(false, false, new Vec3(0.0, 0.5, 2.0));
            Class<?> recoveryType = Class.forName(ChampionsCombatService.class.getName() + "$RecoveryState");
            Constructor<?> constructor = recoveryType.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Object recovery = constructor.newInstance(UUID.randomUUID(), victim.m_20148_(),
                    h.m_177100_().m_46472_(), h.m_177100_().m_46467_(), snapshot, 9);
            // Sets reactionRecovery through reflection on the stale record before it is finished.
            Field flag = recoveryType.getDeclaredField("reactionRecovery");
            flag.setAccessible(true);
            flag.setBoolean(recovery, true);

            // A real recovery, then a launch that replaces it. Both flags are then set to true and
            // the motion is captured, so a later restore from the old snapshot shows as a change.
            HitReactions.recovered(victim);
            HitReactions.launch(victim, attacker, new Vec3(1.0, 0.0, 0.0));
            victim.m_20242_(true);
            victim.f_19794_ = true;
            Vec3 incoming = victim.m_20184_();
            // Opens a follow-up pursuit window. Its map entry is read through reflection and kept
            // by identity, so its removal can be detected.
            ChampionsCombatService.openPursuitWindow(attacker, victim,
                    ChampionsCombatStateS2C.Kind.FOLLOW_UP);
            Field windowsField = ChampionsCombatService.class.getDeclaredField("LAUNCH_WINDOWS");
            windowsField.setAccessible(true);
            Map<?, ?> windows = (Map<?, ?>) windowsField.get(null);
            Object replacement = windows.get(victim.m_20148_());
            h.m_246336_(replacement != null, "Follow-up fixture was rejected");

            Method finish = ChampionsCombatService.class.getDeclaredMethod("finishRecovery",
                    MinecraftServer.class, recoveryType);
            finish.setAccessible(true);
            // Runs the stale cleanup late, after the replacement launch and its window already
            // exist.
            finish.invoke(null, h.m_177100_().m_7654_(), recovery);

            // Flags must still be true and motion unchanged, not overwritten by the snapshot's
            // false, false and (0, 0.5, 2.0).
            h.m_246336_(victim.m_20068_() && victim.f_19794_ && incoming.equals(victim.m_20184_()),
                    "Old recovery restored flags or motion over the replacement reaction");
            h.m_246336_(HitReactions.downed(victim), "Old cleanup released the new launch");
            // Compared by identity, so a new but equal window would still fail.
            h.m_246336_(windows.get(victim.m_20148_()) == replacement,
                    "Old cleanup removed the newer pursuit window");
            h.m_177412_();
        } finally {
            // Also clears the pursuit window, which release and removal alone would not touch.
            ChampionsCombatService.clearLaunchWindow(victim);
            HitReactions.release(victim);
            victim.m_146870_();
            attacker.m_146870_();
        }
    }
}
