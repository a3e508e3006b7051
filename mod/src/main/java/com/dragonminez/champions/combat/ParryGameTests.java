/*
 * Two GameTests drive parry handling through the live Forge event bus. Each one registers a
 * temporary listener object, sets up a striker and a defender, makes one combat call and asserts
 * on the outcome. A finally block then unregisters the listener and discards both entities, so a
 * failing assertion does not leave them in the world. The first test vetoes a parry and checks for
 * leftover effects; the second checks who a posture counter is attributed to.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.CombatEvent;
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
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** GameTest checks for parry outcomes. */
@GameTestHolder("dragonminez_eligibility")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ParryGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ParryGameTests.class);
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void cancelledParryDoesNotLeaveStunKnockbackOrStaminaConsumption(GameTestHelper helper) {
        Pig striker = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 2));
        FakePlayer defender = FakePlayerFactory.get(
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ParryVeto"));
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, defender).resolve().orElseThrow();
        // Single-element array so the anonymous listener can write a result that the test method
        // reads afterwards, since captured locals must be effectively final.
        boolean[] observed = {false};
        Object veto = new Object() {
            // HIGHEST priority runs this listener ahead of lower-priority subscribers to the block
            // event.
            @SubscribeEvent(priority = EventPriority.HIGHEST)
            public void block(DMZEvent.PlayerBlockEvent event) {
                if (event.getVictim() == defender) {
                    // Records whether the blocked hit counted as a parry; the first assertion
                    // needs true, so the test fails if the setup only produced a plain block.
                    observed[0] = event.isParry();
                    event.setCanceled(true);
                }
            }
        };
        MinecraftForge.EVENT_BUS.register(veto);
        try {
            striker.m_21557_(true);
            // Zero velocity is the baseline that the knockback assertion compares against with
            // equals.
            striker.m_20256_(Vec3.f_82478_);
            // One block toward negative Z from the pig; with yaw 0 facing positive Z, the defender
            // looks straight at the striker.
            defender.m_6034_(striker.m_20185_(), striker.m_20186_(), striker.m_20189_() - 1.0D);
            defender.m_146922_(0.0F);
            defender.m_146926_(0.0F);
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setBlocking(true);
            data.getResources().setCurrentStamina(1000.0F);
            ChampionsPostureService.reset(defender);
            // Stamina is snapshotted after the posture reset; the later check uses compareTo, so a
            // BigDecimal with a different scale but the same value still passes.
            BigDecimal stamina = data.getResources().getCurrentStaminaExact();
            // Block time is stamped right before the hit is delivered.
            data.getStatus().setLastBlockTime(System.currentTimeMillis());

            // Calls the hurt handler directly with 2 damage from a mob-attack source whose
            // attacker is the pig.
            CombatEvent.onLivingHurt(new LivingHurtEvent(
                    defender, helper.m_177100_().m_269111_().m_269333_(striker), 2F));

            helper.m_246336_(observed[0], "Fixture never reached the parry veto");
            helper.m_246336_(!striker.m_21023_(MainEffects.STUN.get())
                    && !striker.m_21023_(MainEffects.STAGGER.get()), "Cancelled parry left combat debuffs");
            helper.m_246336_(striker.m_20184_().equals(Vec3.f_82478_), "Cancelled parry still knocked attacker back");
            helper.m_246336_(!striker.getPersistentData().m_128441_("dmz_parry_penalty"),
                    "Cancelled parry left a stamina penalty");
            helper.m_246336_(data.getResources().getCurrentStaminaExact().compareTo(stamina) == 0,
                    "Veto consumed guard stamina");
            // Marks the test as passed only after every assertion has run.
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(veto);
            striker.m_146870_();
            defender.m_146870_();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void postureCounterBelongsToDefenderAndDoesNotDrainTheirGuard(GameTestHelper helper) {
        FakePlayer striker = FakePlayerFactory.get(
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ParryStriker"));
        FakePlayer defender = FakePlayerFactory.get(
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ParryDefender"));
        ChampionsPostureDamageEvent[] counter = {null};
        Object observer = new Object() {
            @SubscribeEvent
            public void posture(ChampionsPostureDamageEvent event) {
                // Keeps only the parry-punishment event aimed at the striker, so other posture
                // events raised during the call are ignored.
                if (event.parryPunishment() && event.target() == striker) {
                    counter[0] = event;
                }
            }
        };
        MinecraftForge.EVENT_BUS.register(observer);
        try {
            ChampionsPostureService.reset(striker);
            ChampionsPostureService.reset(defender);
            // Defender posture snapshot taken after the reset; the drain check compares against
            // it.
            BigDecimal before = ChampionsPostureService.remaining(defender);
            // The striker is passed first and the defender second, with 100 posture damage of
            // melee type. The assertions then expect the counter to name the defender as its
            // attacker.
            ChampionsPostureService.applyDamage(striker, defender, BigDecimal.valueOf(100L),
                    helper.m_177100_().m_269111_().m_269075_(striker), UUID.randomUUID(),
                    "parry-test", ChampionsPostureService.SourceType.MELEE, true, true, false);

            helper.m_246336_(counter[0] != null && counter[0].amount().signum() > 0,
                    "No counter transaction produced");
            helper.m_246336_(counter[0].attacker() == defender,
                    "Parry counter was attributed to the struck attacker himself");
            helper.m_246336_(ChampionsPostureService.remaining(defender).compareTo(before) == 0,
                    "Parry drained defender posture");
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(observer);
            striker.m_146870_();
            defender.m_146870_();
        }
    }
}
