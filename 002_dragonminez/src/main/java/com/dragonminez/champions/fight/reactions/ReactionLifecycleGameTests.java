/*
 * Three game tests on the empty template drive real pigs through HitReactions and FightLanding and
 * check their state at fixed tick offsets. Each test builds any blocks it needs, creates a pig
 * with body, and starts either a launch or a landing watcher. It then schedules checks through
 * m_177306_. The last check in each test asserts that the reaction or watcher has ended, then
 * calls m_146870_ on the pig and m_177412_ on the helper, within the test's timeoutTicks.
 */
package com.dragonminez.champions.fight.reactions;

import com.dragonminez.champions.fight.FightLanding;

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

/** Game tests for the reaction lifecycle, run on real pigs. */
@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ReactionLifecycleGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ReactionLifecycleGameTests.class);
    }

    private static Pig body(GameTestHelper h, int y) {
        // Places the pig at relative (1, y, 1), so y is its height above the origin. Every test
        // uses this column, so the blocks each test builds are laid out around x 1, z 1.
        Pig pig = h.m_177176_(EntityType.f_20510_, new BlockPos(1, y, 1));
        pig.m_21557_(true);
        return pig;
    }

    @GameTest(template = "empty", timeoutTicks = 140)
    public static void wallHoldRestoresGravityAndEventuallyReleasesWithoutFly(GameTestHelper h) {
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
        }
        // Wall at x 2, heights 1 to 4, directly beside the pig at x 1, so the +x launch below
        // meets it almost at once.
        for (int y = 1; y <= 4; y++) {
            for (int z = 0; z < 3; z++) h.m_177245_(new BlockPos(2, y, z), Blocks.f_50069_);
        }

        Pig pig = body(h, 2);
        pig.m_21557_(false);
        HitReactions.launch(pig, null, new Vec3(1.2, 0, 0));

        // Two checks bracket the hold. m_20068_ must be true at tick 2, after the wall impact, and
        // false again by tick 9, so the temporary gravity change has to be undone.
        h.m_177306_(2, () -> {
            h.m_246336_(pig.m_20068_(), "Wall impact did not take temporary gravity: pos="
                    + pig.m_20182_() + " motion=" + pig.m_20184_() + " wall=" + pig.f_19862_);
        });
        h.m_177306_(9, () -> h.m_246336_(!pig.m_20068_(), "Wall hold leaked NoGravity"));
        // Tick 125 leaves room for the hold, fall and ground phases while staying under the
        // 140-tick timeout.
        h.m_177306_(125, () -> {
            h.m_246336_(!HitReactions.downed(pig), "Body stayed in the falling/ground reaction without fly");
            h.m_246336_(!FightLanding.watched(pig), "Finished reaction still owns landing watcher");
            pig.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void missingCollisionHasAFiniteLaunchLease(GameTestHelper h) {
        Pig pig = body(h, 2);
        // Moves the pig 220 blocks up with nothing near it, and sets f_19794_ and m_20331_.
        // Nothing can end the launch except its own time limit.
        pig.m_146884_(pig.m_20182_().m_82520_(0, 220, 0));
        pig.f_19794_ = true;
        pig.m_20331_(true);
        HitReactions.launch(pig, null, new Vec3(0, 0.10, 0));

        // Tick 90 is past ReactionTimelines.VOO_MAX of 80, which ReactionExits.flightExpired
        // requires before any age under VOO_TETO can expire.
        h.m_177306_(90, () -> {
            h.m_246336_(!HitReactions.launched(pig) && !HitReactions.downed(pig),
                    "Missing collision kept the launch active");
            h.m_246336_(!pig.m_20068_(), "Launch with fly off changed the gravity baseline");
            pig.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 30)
    public static void landingCallbackMayReplaceItsOwnWatcher(GameTestHelper h) {
        h.m_177245_(new BlockPos(1, 0, 1), Blocks.f_50069_);
        Pig pig = body(h, 1);
        pig.m_20242_(true);
        // An array cell lets both lambdas increment the same counter.
        int[] contacts = { 0 };
        // The callback forgets its own entity and watches it again from inside itself, so
        // FightLanding must keep the replacement after the outer callback returns. A count of 2 at
        // tick 6 shows both callbacks ran.
        FightLanding.watch(h.m_177100_(), pig, 20L, 0, (level, entity, impact) -> {
            contacts[0]++;
            FightLanding.forget(entity);
            FightLanding.watch(level, entity, 20L, 0, (nextLevel, nextEntity, nextImpact) -> {
                contacts[0]++;
                return false;
            });
            return false;
        });

        h.m_177306_(6, () -> {
            h.m_246336_(contacts[0] == 2, "Old callback removed the replacement landing watcher");
            h.m_246336_(!FightLanding.watched(pig), "Replacement watcher did not finish");
            pig.m_146870_();
            h.m_177412_();
        });
    }
}
