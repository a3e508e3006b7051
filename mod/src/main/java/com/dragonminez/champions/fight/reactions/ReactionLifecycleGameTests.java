/*
 * Game tests for the lifecycle of hit reactions on a pig body: a launch stopped by a wall, a
 * launch far above any floor, and a landing watcher whose callback replaces itself. The two
 * real-time tests share REAL_TIME_BATCH and call paceRealTime first, so each server tick lasts
 * about 50 ms of wall time and System.nanoTime measurements line up with tick counts. The static
 * pacedTick is shared by every paced test, including those in RecoveryMotionGameTests, so one
 * server tick is slept at most once. Each test removes its pig in its last check.
 */
package com.dragonminez.champions.fight.reactions;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fight.FightLanding;
import com.mojang.logging.LogUtils;

import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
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
public final class ReactionLifecycleGameTests {
    /**
     * Batch name also used by RecoveryMotionGameTests, so all paced tests are grouped and run
     * under the same wall-clock pacing.
     */
    static final String REAL_TIME_BATCH = "reactions_real_time";
    /**
     * Last server tick already slept; MIN_VALUE means none yet. It is static, so overlapping paced
     * tests sleep once per server tick, not once per test.
     */
    private static int pacedTick = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ReactionLifecycleGameTests.class);
    }

    /** Sleeps one real tick per server tick so the fixture runs at wall-clock speed. */
    static void paceRealTime(GameTestHelper h, int timeout) {
        long started = System.nanoTime();
        long combatStart = ChampionsCombatClock.ticks();
        // One callback for each tick index from 0 to timeout - 1, so pacing covers the whole test.
        for (long tick = 0; tick < timeout; tick++) {
            // Captured so the interrupt message can name the scheduled tick that failed.
            final long scheduledTick = tick;
            h.m_177127_(tick, () -> {
                int serverTick = h.m_177100_().m_7654_().m_129921_();
                // Another paced test already slept this server tick. Returning here keeps the tick
                // near 50 ms instead of 50 ms per test.
                if (serverTick == pacedTick) return;
                pacedTick = serverTick;
                try {
                    // 50 ms is one tick at the standard 20 ticks per second.
                    TimeUnit.MILLISECONDS.sleep(50L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before rethrowing as an unchecked exception,
                    // because the lambda cannot throw InterruptedException.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                            "Interrupted while pacing fixture tick " + scheduledTick, interrupted);
                }
            });
        }
        // Logs once, at tick 8, the real milliseconds and combat clock steps since pacing began,
        // so drift between tick time and wall time shows up.
        h.m_177127_(8L, () -> LogUtils.getLogger().info(
                "[N3 reactions] fixture timeout={} tick={} realMs={} combatSteps={}",
                timeout, h.m_177436_(),
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started),
                ChampionsCombatClock.ticks() - combatStart));
    }

    private static Pig body(GameTestHelper h, int y) {
        Pig pig = h.m_177176_(EntityType.f_20510_, new BlockPos(1, y, 1));
        pig.m_21557_(true);
        return pig;
    }

    @GameTest(template = "empty", batch = REAL_TIME_BATCH, timeoutTicks = 140)
    public static void wallHoldRestoresGravityAndEventuallyReleasesWithoutFly(GameTestHelper h) {
        paceRealTime(h, 140);
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
        }
        // Wall at x = 2, y 1 to 4, across the whole floor width, in the path of the +x launch.
        for (int y = 1; y <= 4; y++) {
            for (int z = 0; z < 3; z++) h.m_177245_(new BlockPos(2, y, z), Blocks.f_50069_);
        }
        Pig pig = body(h, 2);
        pig.m_21557_(false);
        // Horizontal launch of 1.2 blocks per tick toward the wall, with no attacker.
        HitReactions.launch(pig, null, new Vec3(1.2, 0.0, 0.0));
        // By tick 2 the body must have reached the wall and be held without gravity. The message
        // dumps position, motion and the wall flag.
        h.m_177306_(2, () -> h.m_246336_(pig.m_20068_(), "Wall impact did not take temporary gravity: pos="
                + pig.m_20182_() + " motion=" + pig.m_20184_() + " wall=" + pig.f_19862_));
        // By tick 9 the wall hold must be over and gravity back.
        h.m_177306_(9, () -> h.m_246336_(!pig.m_20068_(), "Wall hold leaked NoGravity"));
        // At tick 125, inside the 140 tick timeout, the reaction must have ended by itself and no
        // longer own a landing watcher.
        h.m_177306_(125, () -> {
            h.m_246336_(!HitReactions.downed(pig), "Body stayed in the falling/ground reaction without fly");
            h.m_246336_(!FightLanding.watched(pig), "Finished reaction still owns landing watcher");
            pig.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(template = "empty", batch = REAL_TIME_BATCH, timeoutTicks = 400)
    public static void missingCollisionHasAFiniteLaunchLease(GameTestHelper h) {
        paceRealTime(h, 400);
        Pig pig = body(h, 2);
        // Lifts the pig 220 blocks, so no landing can end the launch and only its own lease can.
        pig.m_146884_(pig.m_20182_().m_82520_(0.0, 220.0, 0.0));
        pig.f_19794_ = true;
        pig.m_20331_(true);
        HitReactions.launch(pig, null, new Vec3(0.0, 0.1, 0.0));
        h.m_246336_(HitReactions.launched(pig), "Launch fixture did not start");
        long started = System.nanoTime();
        h.m_177361_(() -> {
            h.m_246336_(!HitReactions.launched(pig) && !HitReactions.downed(pig),
                    "Missing collision kept the launch active");
            h.m_246336_(!pig.m_20068_(), "Launch with fly off changed the gravity baseline");
            long ms = (System.nanoTime() - started) / 1_000_000L;
            // 14 000 ms leaves 2 s above the 12 s cap named in the message. The 400 tick paced
            // timeout allows about 20 s.
            h.m_246336_(ms <= 14_000L, "Launch lease outlived the 12 s hard cap: " + ms + " ms");
            pig.m_146870_();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 30)
    public static void landingCallbackMayReplaceItsOwnWatcher(GameTestHelper h) {
        h.m_177245_(new BlockPos(1, 0, 1), Blocks.f_50069_);
        Pig pig = body(h, 1);
        pig.m_20242_(true);
        int[] contacts = {0};
        // The first callback counts a contact, forgets its own watcher and registers a replacement
        // on the same entity from inside the callback.
        FightLanding.watch(h.m_177100_(), pig, 20L, 0, (level, entity, impact) -> {
            contacts[0]++;
            FightLanding.forget(entity);
            FightLanding.watch(level, entity, 20L, 0, (nextLevel, nextEntity, nextImpact) -> {
                contacts[0]++;
                return false;
            });
            return false;
        });
        // By tick 6 both callbacks must have fired and no watcher may remain, so the old
        // callback's finish did not discard the replacement.
        h.m_177306_(6, () -> {
            h.m_246336_(contacts[0] == 2, "Old callback removed the replacement landing watcher");
            h.m_246336_(!FightLanding.watched(pig), "Replacement watcher did not finish");
            pig.m_146870_();
            h.m_177412_();
        });
    }
}
