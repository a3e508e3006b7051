/*
 * Game tests checking that a knocked-down combatant drops out of combat, and that a cancelled hurt
 * event cannot make a reaction out of leftover hurt-animation state. As attacker, a downed player
 * must be blocked from offense, its hit events cancelled and its posture damage refused, with
 * recovery restoring targeting. As victim, it must refuse further attacks, posture damage and
 * launches, and its body must not move. Each test sets the knocked-down flag on the stats
 * capability and clears it again in finally, so the state does not carry into later tests.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Sits on the mod bus so register() receives RegisterGameTestsEvent.
 */
@GameTestHolder("dragonminez_eligibility")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CombatEligibilityGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(CombatEligibilityGameTests.class);
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void defeatedAttackerCannotHitOrConsumePosture(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "EligibilitySrc"));
        Pig target = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 1));
        // orElseThrow fails the test at once if the fake player has no stats capability.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElseThrow();
        try {
            stats.getStatus().setKnockedDown(true);
            helper.m_246336_(ChampionsStagger.blocksOffense(player),
                    "Defeated player input is not blocked");

            // A player-sourced attack on the pig goes through the full event bus, so whichever
            // listener blocks it is exercised.
            LivingAttackEvent hit = new LivingAttackEvent(target,
                    helper.m_177100_().m_269111_().m_269075_(player), 2.0F);
            MinecraftForge.EVENT_BUS.post(hit);
            helper.m_246336_(hit.isCanceled(), "Defeated player can still dispatch a hit");

            // Calls the posture API directly, so the defeat check must also hold outside the event
            // path.
            ChampionsPostureService.Result posture = ChampionsPostureService.applyPostureDamage(
                    player, player, BigDecimal.ONE, UUID.randomUUID(),
                    ChampionsPostureService.SourceType.UNKNOWN);
            helper.m_246336_(!posture.accepted(), "Direct posture API accepted a defeated actor");
            // Clears the flag before the final check, showing eligibility comes back with recovery
            // and is not a lasting ban.
            stats.getStatus().setKnockedDown(false);
            helper.m_246336_(ChampionsCombatEligibility.canTarget(player, target),
                    "Recovery did not restore normal eligibility");
            helper.m_177412_();
        } finally {
            // Cleared again here because a failed check can end the method before the in-line
            // reset runs.
            stats.getStatus().setKnockedDown(false);
            target.m_146870_();
            player.m_146870_();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void defeatedVictimDoesNotReceiveAnotherLaunchOrPostureHit(
            GameTestHelper helper) {
        FakePlayer victim = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "EligibilityVict"));
        Pig attacker = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 1));
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, victim).resolve().orElseThrow();
        try {
            stats.getStatus().setKnockedDown(true);
            // Gives the body a known velocity so the later comparison picks up any displacement
            // from the rejected launch.
            victim.m_20256_(Vec3.f_82478_);

            LivingAttackEvent hit = new LivingAttackEvent(victim,
                    helper.m_177100_().m_269111_().m_269333_(attacker), 2.0F);
            MinecraftForge.EVENT_BUS.post(hit);
            helper.m_246336_(hit.isCanceled(), "Defeated target accepted another attack");

            ChampionsPostureService.Result result = ChampionsPostureService.applyPostureDamage(
                    attacker, victim, BigDecimal.TEN, UUID.randomUUID(),
                    ChampionsPostureService.SourceType.UNKNOWN);
            helper.m_246336_(!result.accepted(), "Defeated target lost posture");
            // The launch would push along +x and upward; the checks demand no launch state and an
            // unchanged velocity.
            HitReactions.launch(victim, attacker, new Vec3(2.0D, 1.0D, 0.0D));
            helper.m_246336_(!HitReactions.launched(victim),
                    "Defeated target entered launch state");
            helper.m_246336_(victim.m_20184_().equals(Vec3.f_82478_),
                    "Rejected launch displaced the body");
            helper.m_177412_();
        } finally {
            stats.getStatus().setKnockedDown(false);
            HitReactions.release(victim);
            victim.m_146870_();
            attacker.m_146870_();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void cancelledHitCannotReusePreviousHurtAnimation(GameTestHelper helper)
            throws Exception {
        Pig attacker = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 1));
        Pig victim = helper.m_177176_(EntityType.f_20510_, new BlockPos(2, 2, 1));
        // Reads the private GOLPES map by reflection to see whether a reaction was queued.
        java.lang.reflect.Field queueField = HitReactions.class.getDeclaredField("GOLPES");
        queueField.setAccessible(true);
        java.util.Map<?, ?> queue = (java.util.Map<?, ?>) queueField.get(null);
        try {
            // The same flag is set on both pigs before the fixture hit.
            attacker.m_21557_(true);
            victim.m_21557_(true);
            var source = helper.m_177100_().m_269111_().m_269333_(attacker);
            // A real hurt call with the attacker's mob source must both succeed and queue a
            // reaction, proving the queue is fed by an actual HP commit.
            helper.m_246336_(victim.m_6469_(source, 2.0F), "Fixture hit was rejected");
            helper.m_246336_(queue.containsKey(victim.m_20148_()),
                    "Actual HP commit did not enqueue a reaction");
            // Releasing clears the queued reaction, but the hurt-animation counter stays positive,
            // which the next check makes sure of.
            HitReactions.release(victim);
            helper.m_246336_(victim.f_20916_ > 0,
                    "Fixture must retain the previous hurt animation");

            LivingHurtEvent denied = new LivingHurtEvent(victim, source, 2.0F);
            // The hurt event is cancelled before onHurt sees it, so a leftover positive counter
            // must not be read as a fresh hit.
            denied.setCanceled(true);
            HitReactions.onHurt(denied);

            helper.m_246336_(!queue.containsKey(victim.m_20148_()),
                    "Cancelled hit reused hurtTime to create a reaction");
            helper.m_177412_();
        } finally {
            HitReactions.release(victim);
            victim.m_146870_();
            attacker.m_146870_();
        }
    }
}
