/*
 * Clears fight scenes from an entity that leaves its dimension, and lets callers release a player
 * body from the heavy and pursuit scenes. Travel events end in interrupt, which asks the heavy,
 * pursuit, finisher and zanzoken systems in turn to drop the entity. Each call is guarded, so a
 * failure in one still lets the others run.
 */
package com.dragonminez.champions.fight;

import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FightMotionHandoff {
    private FightMotionHandoff() {}

    /**
     * Hands a released player body back from the heavy and pursuit scenes.
     * Finisher scenes are not touched here.
     */
    public static void releaseTail(LivingEntity entity) {
        // Only server players are handed back; other living entities are ignored.
        if (entity instanceof ServerPlayer body) {
            HeavyCine.yieldReleasedBody(body);
            PursuitIntercept.yieldToPursuit(body);
        }
    }

    /**
     * Lowest priority lets other handlers cancel the travel first. A cancelled travel leaves every
     * scene running, as the transfer tests check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!event.isCanceled() && !event.getEntity().m_9236_().m_5776_()
                && event.getEntity() instanceof LivingEntity entity)
            interrupt(entity);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) interrupt(event.getEntity());
    }

    private static void interrupt(LivingEntity entity) {
        cleanup(() -> HeavyCine.interrupt(entity));
        cleanup(() -> PursuitIntercept.interrupt(entity));
        cleanup(() -> FinisherService.interrupt(entity));
        cleanup(() -> ZanzokenDefense.interrupt(entity));
    }

    /**
     * Only RuntimeException is caught and logged; an Error still propagates and skips the
     * remaining interrupts.
     */
    private static void cleanup(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("[Champions] fight transfer cleanup failed", ex);
        }
    }
}
