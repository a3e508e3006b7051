/*
 * Forwards the end phase of each client tick to ChampionsUnifiedMarkerBridge, but only while a mod
 * with the id championscore is loaded.
 */
package com.dragonminez.champions.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsMarkerClientEvents {
    private ChampionsMarkerClientEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Start-phase ticks are skipped so the bridge runs once per tick.
        if (event.phase == TickEvent.Phase.END && ModList.get().isLoaded("championscore")) {
            ChampionsUnifiedMarkerBridge.tick(event);
        }
    }
}
