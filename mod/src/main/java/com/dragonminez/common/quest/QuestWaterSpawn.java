/*
 * Tries spots around an origin until the entity's box fits in fluid. The rings run from radius 4
 * to 16 in steps of 2. Each ring has 24 angles 15 degrees apart, so angle 6 gives an x offset of 0
 * and a z offset equal to the radius. Each column is scanned downward from two blocks above the
 * origin's y to twelve below, within the level's limits. x and z are floored and then 0.5 is
 * added. On failure the entity stays at the last spot tried.
 */
package com.dragonminez.common.quest;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class QuestWaterSpawn {
    private QuestWaterSpawn() {
    }

    static boolean position(ServerLevel level, Entity entity, Vec3 origin) {
        for (int radius = 4; radius <= 16; radius += 2) {
            for (int angle = 0; angle < 24; angle++) {
                double radians = angle * Math.PI / 12.0D;
                double x = Math.floor(origin.f_82479_ + Math.cos(radians) * radius) + 0.5D;
                double z = Math.floor(origin.f_82481_ + Math.sin(radians) * radius) + 0.5D;
                for (int y = Math.min(level.m_151558_() - 2, Mth.m_14107_(origin.f_82480_) + 2);
                        y >= Math.max(level.m_141937_(), Mth.m_14107_(origin.f_82480_) - 12); y--) {
                    entity.m_6034_(x, y, z);
                    if (fits(level, entity) && !entity.m_20191_().m_82400_(1.0D).m_82390_(origin)) return true;
                }
            }
        }
        return false;
    }

    /**
     * The box's corner blocks must pass two level checks, and every block between them must have
     * the fluid tag f_13131_. The level's final check on the entity decides the result.
     */
    static boolean fits(ServerLevel level, Entity entity) {
        AABB box = entity.m_20191_().m_82406_(0.001D);
        BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
        BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
        if (!level.m_46832_(min, max) || !level.m_6857_().m_61935_(box)) return false;
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return false;
        }
        return level.m_45756_(entity, box);
    }
}
