/*
 * Forge-bus listener for entities joining a level of the space dimension type. Items and
 * experience orbs get m_20242_(true). If they were freshly spawned rather than loaded from disk,
 * their motion is also passed through m_82490_ with RELEASE_DAMPING.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.server.world.dimension.CosmosDimension;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpaceZeroGravity {
    public static final double SAFETY_FLOOR = -30_000.0D;
    private static final double RELEASE_DAMPING = 0.30D;

    private SpaceZeroGravity() {}

    /**
     * Returns false for a null level; otherwise compares the level's m_220362_ value with
     * CosmosDimension.SPACE_TYPE.
     */
    public static boolean inSpace(Level level) {
        return level != null && CosmosDimension.SPACE_TYPE.equals(level.m_220362_());
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!inSpace(event.getLevel())) return;
        Entity entity = event.getEntity();
        if (!(entity instanceof ItemEntity || entity instanceof ExperienceOrb)) return;
        // Entities for which m_20068_ already returns true are left untouched.
        if (entity.m_20068_()) return;
        entity.m_20242_(true);
        // Entities loaded from disk keep their saved motion; new drops have their m_20184_ motion
        // passed through m_82490_ with 0.30.
        if (!event.loadedFromDisk()) entity.m_20256_(entity.m_20184_().m_82490_(RELEASE_DAMPING));
    }
}
