/*
 * Runs three Forge game tests against the Champions NPC fighter, and registers the class from a
 * mod-bus listener. The first builds an arena and sends a soul-tagged guardian around four points
 * for eight legs while configuring it again and again. The second checks that a JSON profile
 * yields exact health and damage overrides, and that damaged health survives a save and reload.
 * The third checks that the peaceful despawn check keeps a soul-tagged guardian but removes an
 * untagged fighter. Tests that change global state (numeric policy mode, server difficulty)
 * restore it in a finally block, along with removing their fighters.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsSoulLifecycleGameTests {
    private ChampionsSoulLifecycleGameTests() {}

    /**
     * Succeeds after eight legs, which is two full laps of the four points; the 600-tick timeout
     * bounds a guardian that stalls.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 600)
    public static void guardianWalksRepeatedPatrolLegsWithoutConfigurationReset(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(1, 2, 1));
        // x and z each run from -2 to 8, an 11-by-11 footprint that holds every patrol point
        // (offsets 0.25 to 4.75) with room around it.
        for (int x = -2; x <= 8; x++) {
            for (int z = -2; z <= 8; z++) {
                world.m_46597_(base.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_());
                // The four layers above the floor get a second block state, so whatever the empty
                // template held there is replaced.
                for (int y = 0; y < 4; y++) world.m_46597_(base.m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
            }
        }
        ChampionsNpcFighterEntity guardian = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(world);
        helper.m_246336_(guardian != null, "Fighter creation failed");
        // The same ChampionsSoul key marks the guardian in the other two tests; here it is written
        // before configureSoulGuard runs.
        guardian.getPersistentData().m_128362_("ChampionsSoul", UUID.randomUUID());
        guardian.configureSoulGuard();
        guardian.m_21557_(false);
        guardian.m_7678_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5, 0.0F, 0.0F);
        world.m_7967_(guardian);

        // Corners of a rough 4.5-block square, set off from block centres; each y is base y plus
        // 0.01, well inside the 0.6 vertical tolerance.
        Vec3[] points = new Vec3[] {
                new Vec3(base.m_123341_() + 4.75, base.m_123342_() + 0.01, base.m_123343_() + 0.25),
                new Vec3(base.m_123341_() + 4.25, base.m_123342_() + 0.01, base.m_123343_() + 4.75),
                new Vec3(base.m_123341_() + 0.25, base.m_123342_() + 0.01, base.m_123343_() + 4.25),
                new Vec3(base.m_123341_() + 0.75, base.m_123342_() + 0.01, base.m_123343_() + 0.25)
        };
        // A one-element array lets the lambda advance the count; completed % 4 picks the corner,
        // so legs 0-3 and 4-7 visit the same points in the same order.
        int[] completed = {0};
        helper.m_177423_(() -> {
            if (completed[0] >= 8) return;
            // Runs again on every pass to show that configuring again neither resets the patrol
            // nor disables the AI.
            guardian.configureSoulGuard();
            helper.m_246336_(!guardian.m_21525_(), "Repeated configure disabled the guardian AI");
            Vec3 destination = points[completed[0] % 4];
            double dx = guardian.m_20185_() - destination.f_82479_;
            double dz = guardian.m_20189_() - destination.f_82481_;
            // The arrival radius widens once navigation reports done: stopped at offset (4.0,
            // 0.25) against target (4.75, 0.25), dx² = 0.5625 fits within 1.1² = 1.21 but not 0.5²
            // = 0.25, so it counts only after the guardian stops.
            double allowed = guardian.m_21573_().m_26571_() ? 1.1 : 0.5;
            if (Math.abs(guardian.m_20186_() - destination.f_82480_) <= 0.6 && dx * dx + dz * dz <= allowed * allowed) {
                completed[0]++;
                if (completed[0] >= 8) {
                    guardian.m_146870_();
                    helper.m_177412_();
                    return;
                }
                destination = points[completed[0] % 4];
            }
            // A path is requested only while navigation is idle, so a leg in progress is not
            // restarted; the path starts only if it is non-null and passes its m_77403_ check.
            if (guardian.m_21573_().m_26571_()) {
                Path path = guardian.m_21573_().m_7864_(BlockPos.m_274446_(destination), 0);
                if (path != null && path.m_77403_()) guardian.m_21573_().m_26536_(path, 1.0);
            }
            // At tick 550, 50 ticks before the timeout, reports the leg count, position,
            // navigation and movement state, so a stalled patrol shows where it stopped.
            if (helper.m_177436_() == 550L) {
                helper.m_177284_("Patrol leg=" + completed[0] + " pos=" + guardian.m_20182_()
                        + " destination=" + destination
                        + " alive=" + guardian.m_6084_()
                        + " removed=" + guardian.m_213877_()
                        + " ticks=" + guardian.f_19797_
                        + " speed=" + guardian.m_6113_()
                        + " attribute=" + guardian.m_21133_(Attributes.f_22279_)
                        + " done=" + guardian.m_21573_().m_26571_()
                        + " velocity=" + guardian.m_20184_());
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft")
    public static void soulProfileInitializesExactHealthAndRetainsDamageAcrossReload(GameTestHelper helper) {
        // Policy mode and lock are global, so they are captured before anything changes and put
        // back in the finally block.
        ExactNumericPolicy.Mode previousMode = ExactNumericPolicy.mode();
        boolean wasLocked = ExactNumericPolicy.isModeLocked();
        ChampionsNpcFighterEntity guardian = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(helper.m_177100_());
        try {
            ExactNumericPolicy.unlockMode();
            // After unlocking, forces EXACT mode so the health service keeps values as BigDecimal.
            ExactNumericPolicy.configure(2048, 6, 16, 1024.0F, ExactNumericPolicy.Mode.EXACT);
            ChampionsNpcProfile profile = ChampionsCoreSoulBackend.presentationProfile(
                    "{\"health\":1200,\"meleeDamage\":120,\"kiDamage\":250,"
                            + "\"defense\":40,\"movementSpeed\":0.35}",
                    "Goku",
                    1
            );
            guardian.applyProfile(profile);
            // compareTo ignores BigDecimal scale, so 1200 and 1200.0 both pass where equals would
            // not.
            helper.m_246336_(ChampionsExactHealthService.maximum(guardian)
                    .compareTo(java.math.BigDecimal.valueOf(1200L)) == 0,
                    "Profile maximum was not 1200: " + ChampionsExactHealthService.maximum(guardian));
            helper.m_246336_(ChampionsExactHealthService.current(guardian)
                    .compareTo(java.math.BigDecimal.valueOf(1200L)) == 0,
                    "Profile current health was not 1200: " + ChampionsExactHealthService.current(guardian));
            helper.m_246336_(ChampionsExactHealthService.override(guardian, "melee")
                    .compareTo(java.math.BigDecimal.valueOf(120L)) == 0, "Melee profile missing");
            helper.m_246336_(ChampionsExactHealthService.override(guardian, "ki")
                    .compareTo(java.math.BigDecimal.valueOf(250L)) == 0, "Ki profile missing");
            helper.m_246336_(ChampionsExactHealthService.override(guardian, "defense")
                    .compareTo(java.math.BigDecimal.valueOf(40L)) == 0, "Defense profile missing");
            // At defense 40, the double and BigDecimal mitigation curves must agree within 0.00001
            // for raw damage from 5 up to 10,000.
            for (double raw : new double[] {5, 40, 100, 500, 10_000}) {
                helper.m_246336_(Math.abs(ChampionsNpcDefense.postMitigation(raw, 40.0)
                                - ChampionsNpcDefense.postMitigationExact(java.math.BigDecimal.valueOf(raw),
                                java.math.BigDecimal.valueOf(40L)).doubleValue()) < 0.00001,
                        "Exact/legacy defense curve mismatch");
            }
            // Leaving the guardian at 875 of 1200 means a reload that reapplies the profile or
            // heals it would be caught.
            ChampionsExactHealthService.setCurrent(guardian, java.math.BigDecimal.valueOf(875L));

            // Tagged before saving, so the restored entity carries the same soul tag when
            // configureSoulGuard runs on it.
            guardian.getPersistentData().m_128362_("ChampionsSoul", UUID.randomUUID());
            CompoundTag saved = guardian.m_20240_(new CompoundTag());
            ChampionsNpcFighterEntity restored = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(helper.m_177100_());
            try {
                restored.m_20258_(saved);
                restored.configureSoulGuard();
                helper.m_246336_(ChampionsExactHealthService.current(restored)
                        .compareTo(java.math.BigDecimal.valueOf(875L)) == 0,
                        "Reload healed or lost exact health: " + ChampionsExactHealthService.current(restored));
            } finally {
                restored.m_146870_();
            }
        } finally {
            guardian.m_146870_();
            // Restores the captured mode; the other arguments repeat the constants used above, and
            // the lock comes back only if it was held before.
            ExactNumericPolicy.configure(2048, 6, 16, 1024.0F, previousMode);
            if (wasLocked) ExactNumericPolicy.lockMode();
        }
        helper.m_177412_();
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ChampionsSoulLifecycleGameTests.class);
    }

    @GameTest(template = "empty", templateNamespace = "minecraft")
    public static void peacefulKeepsCoreGuardianButRemovesOrdinaryFighter(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        Difficulty previous = helper.m_177100_().m_46791_();
        ChampionsNpcFighterEntity guardian = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(helper.m_177100_());
        ChampionsNpcFighterEntity ordinary = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(helper.m_177100_());
        helper.m_246336_(guardian != null && ordinary != null, "Fighter creation failed");
        try {
            server.m_129827_(Difficulty.PEACEFUL, true);
            guardian.getPersistentData().m_128362_("ChampionsSoul", UUID.randomUUID());
            guardian.configureSoulGuard();
            // Both fighters go through the same despawn check; only the guardian has the
            // ChampionsSoul tag and configureSoulGuard.
            guardian.m_6043_();
            ordinary.m_6043_();
            helper.m_246336_(!guardian.m_213877_(), "Peaceful removed the Core guardian");
            helper.m_246336_(ordinary.m_213877_(),
                    "Ordinary hostile fighter should retain vanilla peaceful behavior");
        } finally {
            server.m_129827_(previous, true);
            if (guardian != null) guardian.m_146870_();
            if (ordinary != null) ordinary.m_146870_();
        }
        helper.m_177412_();
    }
}
