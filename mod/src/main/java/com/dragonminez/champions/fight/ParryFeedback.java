/*
 * Sends one PARRY scene packet for a non-null defender whose level returns false from m_5776_. The
 * origin sits in front of the defender.
 */
package com.dragonminez.champions.fight;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Server-authored parry feedback. */
public final class ParryFeedback {
    private ParryFeedback() {}

    public static void emit(LivingEntity defender, Entity incoming) {
        if (defender == null || defender.m_9236_().m_5776_()) return;
        Vec3 facing = defender.m_20154_();
        // Raised by .72 of m_20206_, then moved along m_20154_ by .65 of m_20205_ plus .12.
        Vec3 origin = defender.m_20182_().m_82520_(0, defender.m_20206_() * .72D, 0)
                .m_82549_(facing.m_82490_(defender.m_20205_() * .65D + .12D));
        // extra is m_146909_ rounded plus 90, so -30 is sent as 60.
        new FightNet.Session(FightScenes.PARRY, null, defender.m_19879_(), -1)
                .open(defender, incoming instanceof LivingEntity living ? living : null, 0, 1,
                        Math.round(defender.m_146909_()) + 90,
                        origin, defender.m_146908_());
    }
}
