/*
 * Counts client ticks at the START phase and exposes now() as that count plus the float from
 * m_91296_, giving fight code a single clock. On logout it clears the fight animator, sounds,
 * afterimages and effects, but leaves the tick count running.
 */
package com.dragonminez.champions.fight.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightClock {

    private static long ticks;

    private FightClock() {}

    public static float now() {
        return ticks + Minecraft.m_91087_().m_91296_();
    }

    public static long tick() {
        return ticks;
    }

    /**
     * HIGHEST priority makes the increment run before lower-priority START handlers of the same
     * tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) ticks++;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FightAnimator.clear();
        FightSounds.clear();
        FightAfterimages.clear();
        FightEffects.clear();
    }
}
