/*
 * A game test of the hitstun rule from end to end. A real hurt must stun the victim without
 * changing its no-gravity flag, and an attack posted from the stunned victim must be cancelled.
 * After an escape, the victim must take damage again but not be stunned anew. Both pigs have no AI
 * and no gravity, so only the test's own calls affect them.
 */
package com.dragonminez.champions.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_stagger")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CombatStaggerGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(CombatStaggerGameTests.class);
    }

    @GameTest(template = "empty", timeoutTicks = 60)
    public static void acceptedMeleeInterruptsRetaliationWithoutTakingGravity(GameTestHelper helper) {
        Pig attacker = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 1));
        Pig victim = helper.m_177176_(EntityType.f_20510_, new BlockPos(2, 2, 1));
        attacker.m_21557_(true);
        victim.m_21557_(true);
        attacker.m_20242_(true);
        victim.m_20242_(true);
        try {
            // A mob-attack source from the attacker for 2 points goes through the normal hurt
            // path, so the stun must come from a committed hit.
            helper.m_246336_(victim.m_6469_(
                            helper.m_177100_().m_269111_().m_269333_(attacker), 2F),
                    "Fixture hit rejected");
            helper.m_246336_(ChampionsStagger.blocksOffense(victim), "Real HP commit did not grant hitstun");
            helper.m_246336_(victim.m_20068_(), "Hitstun changed gravity ownership");

            // The event names the attacker as the one being hit and the victim as the source,
            // modelling the stunned victim striking back; a listener must cancel it.
            LivingAttackEvent retaliation = new LivingAttackEvent(
                    attacker, helper.m_177100_().m_269111_().m_269333_(victim), 2F);
            MinecraftForge.EVENT_BUS.post(retaliation);
            helper.m_246336_(retaliation.isCanceled(), "Staggered entity could retaliate");

            ChampionsStagger.escaped(victim);
            helper.m_246336_(!ChampionsStagger.blocksOffense(victim),
                    "Successful defense did not release the lock");
            // Clear the post-hit invulnerability window so the second hit is not ignored for that
            // reason alone.
            victim.f_19802_ = 0;
            float health = victim.m_21223_();
            victim.m_6469_(helper.m_177100_().m_269111_().m_269333_(attacker), 2F);
            helper.m_246336_(victim.m_21223_() < health,
                    "Escape grace incorrectly granted damage immunity");
            helper.m_246336_(!ChampionsStagger.blocksOffense(victim),
                    "Escape grace allowed immediate recapture");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            attacker.m_146870_();
        }
    }

}
