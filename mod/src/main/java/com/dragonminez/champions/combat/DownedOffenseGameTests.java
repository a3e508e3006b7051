/*
 * Forge game tests, run in the ultimate_arena template, for the rule that a knocked-down or
 * recovering fighter loses offense and guard but can still be hit. The first test walks one fake
 * player through recovery, parry, guard, shield, melee and weapon checks, repeated attack clicks,
 * a fresh launch, release and a bare knockdown. It calls the ChampionsCombatEligibility handlers
 * directly with hand-built events, and each step depends on the state the previous one left. The
 * second test checks that a pig's recovery lock ends by itself before a delayed check. Both tests
 * undo their state in finally blocks.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix disabled, the template name is used as given, "ultimate_arena", rather than
 * being prefixed with the class name; the MOD bus delivers RegisterGameTestsEvent.
 */
@GameTestHolder("dragonminez_downed_offense")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DownedOffenseGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registers this class so Forge collects its @GameTest methods under the holder's
        // namespace.
        event.register(DownedOffenseGameTests.class);
    }

    @GameTest(template = "ultimate_arena")
    public static void downedPlayerCannotAttackButRemainsAValidTarget(GameTestHelper helper) {
        // A random UUID gives each run a distinct profile.
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "DownedOffense"));
        Pig attacker = helper.m_177176_(EntityType.f_20510_, new BlockPos(10, 6, 12));
        player.m_6034_(attacker.m_20185_() + 2.0, attacker.m_20186_(), attacker.m_20189_());
        // orElseThrow fails before the try block if the player has no stats capability, so the
        // finally cleanup never runs against missing stats.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElseThrow();

        try {
            // Knockdown is cleared first, so the offense lock checked next can only come from
            // recovered().
            stats.getStatus().setKnockedDown(false);
            HitReactions.recovered(player);
            helper.m_246336_(ChampionsCombatEligibility.blocksDownedOffense(player), "Flip did not block offense");
            helper.m_246336_(ChampionsCombatEligibility.blocksGroundedActions(player),
                    "Recovery allowed another defensive scene");

            // Blocking is set with the current timestamp so the parry event, built with its true
            // flag, arrives as a fresh block; guardParry is still expected to cancel it.
            stats.getStatus().setBlocking(true);
            stats.getStatus().setLastBlockTime(System.currentTimeMillis());
            DMZEvent.PlayerBlockEvent parry = new DMZEvent.PlayerBlockEvent(player, attacker, 10.0f, 0.0f,
                    true, 0.0f);
            ChampionsCombatEligibility.guardParry(parry);
            helper.m_246336_(parry.isCanceled(), "Downed player retained parry");

            // clearDownedGuard must drop the blocking flag set just above.
            ChampionsCombatEligibility.clearDownedGuard(player);
            helper.m_246336_(!stats.getStatus().isBlocking(), "Existing guard survived the fall");

            // The 72000 duration is the use length passed in; shieldStart is expected to cancel
            // the event regardless.
            LivingEntityUseItemEvent.Start shield = new LivingEntityUseItemEvent.Start(player,
                    new ItemStack(Items.f_42740_), 72000);
            ChampionsCombatEligibility.shieldStart(shield);
            helper.m_246336_(shield.isCanceled(), "Downed player can raise a vanilla shield");

            // Offense is gated in three places (melee, weapon input and attack events), while
            // canImpact from the pig onto the player must stay true so recovery never grants
            // immunity.
            helper.m_246336_(!PlayerAttackHelper.canAttack(player), "Melee accepts a recovering actor");
            helper.m_246336_(ArmasCompat.semEntrada(player), "Weapon input accepts a recovering actor");
            helper.m_246336_(ChampionsCombatEligibility.canImpact(attacker, player),
                    "Recovery became target immunity");

            // 32 separate clicks show the gate does not lapse after repeated attempts.
            for (int i = 0; i < 32; i++) {
                AttackEntityEvent click = new AttackEntityEvent(player, attacker);
                ChampionsCombatEligibility.attack(click);
                helper.m_246336_(click.isCanceled(), "Repeated attack escaped the downed gate");
            }

            // A launch during recovery must be accepted, unblock grounded actions and keep the
            // +1.0 impulse along its first axis.
            HitReactions.launch(player, attacker, new Vec3(1.0, 0.2, 0.0));
            helper.m_246336_(HitReactions.launched(player), "New launch during recovery was rejected");
            helper.m_246336_(!ChampionsCombatEligibility.blocksGroundedActions(player),
                    "Launch lost its R/zanzoken escape routes");
            helper.m_246336_(player.m_20184_().f_82479_ > 0.0, "New launch lost its impulse");

            // release() must lift every lock that recovered() set, including melee.
            HitReactions.release(player);
            helper.m_246336_(!ChampionsCombatEligibility.blocksDownedOffense(player),
                    "Reaction release kept offense locked");
            helper.m_246336_(PlayerAttackHelper.canAttack(player), "Melee did not resume after release");

            // A knockdown with no active reaction must block offense on its own.
            stats.getStatus().setKnockedDown(true);
            helper.m_246336_(ChampionsCombatEligibility.blocksDownedOffense(player),
                    "KO without a reaction did not block offense");
            helper.m_177412_();
        } finally {
            // State is reset before the cleanup calls on both entities, so a failed check leaves
            // no knockdown or reaction behind.
            stats.getStatus().setKnockedDown(false);
            HitReactions.release(player);
            player.m_146870_();
            attacker.m_146870_();
        }
    }

    /**
     * The 25-tick timeout leaves room for the check deferred by 12L ticks, by which point the
     * recovery lock must have expired without any release call.
     */
    @GameTest(template = "ultimate_arena", timeoutTicks = 25)
    public static void offenseUnlocksWhenRecoveryAnimationEnds(GameTestHelper helper) {
        Pig actor = helper.m_177176_(EntityType.f_20510_, new BlockPos(10, 6, 12));
        actor.m_21557_(true);
        HitReactions.recovered(actor);
        helper.m_246336_(ChampionsCombatEligibility.blocksDownedOffense(actor), "Recovery never acquired offense");
        helper.m_177306_(12L, () -> {
            try {
                helper.m_246336_(!ChampionsCombatEligibility.blocksDownedOffense(actor),
                        "Finished recovery still blocks offense");
                helper.m_177412_();
            } finally {
                // Runs even when the check fails, so no reaction state outlives the test.
                HitReactions.release(actor);
                actor.m_146870_();
            }
        });
    }
}
