/*
 * Places a body other than the local player at a position given by the fight, after passing it
 * through CosmosEntityProjection.position. The same coordinates go into all three coordinate
 * triples, and the same yaw goes into every yaw field, so the body appears there directly.
 */
package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.client.CosmosEntityProjection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The client side of "the fight's body is the truth": a body reappears where the fight says. */
public final class FightBodies {

    private FightBodies() {}

    public static void snap(Entity e, Vec3 pos, float yaw) {
        // A null entity or position is ignored.
        if (e == null || pos == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // The player held in mc.f_91074_ is never moved here.
        if (e == mc.f_91074_) return;
        pos = CosmosEntityProjection.position(pos);

        e.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        e.f_19854_ = pos.f_82479_; e.f_19855_ = pos.f_82480_; e.f_19856_ = pos.f_82481_;
        e.f_19790_ = pos.f_82479_; e.f_19791_ = pos.f_82480_; e.f_19792_ = pos.f_82481_;

        e.m_6453_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, e.m_146909_(), 1, true);
        e.m_146922_(yaw);
        e.f_19859_ = yaw;
        if (e instanceof LivingEntity le) {
            le.f_20883_ = yaw; le.f_20884_ = yaw; le.f_20885_ = yaw; le.f_20886_ = yaw;
        }
    }
}
