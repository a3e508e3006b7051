/*
 * Forge event handlers that keep the static per-player caches of the notification, objective
 * tracker and world marker APIs in step with the server. A player's entries are dropped on logout,
 * expired notifications are pruned while the server ticks, and every cache, plus the hologram card
 * drafts, is emptied when the server stops.
 */
package com.dragonminez.champions.api.visual;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsVisualApiLifecycle {
    private ChampionsVisualApiLifecycle() {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The caches are keyed by this name string, the same key the world marker map uses.
            String name = player.m_36316_().getName();
            ChampionsNotificationApi.forgetByName(name);
            ChampionsObjectiveTrackerApi.forgetByName(name);
            ChampionsWorldMarkerApi.forgetByName(name);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Prune once per second (every 20 ticks)
        if (event.phase == TickEvent.Phase.END
                && event.getServer().m_129921_() % 20 == 0) {
            ChampionsNotificationApi.pruneExpired(System.currentTimeMillis());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The caches are static, so without this step they would carry over into a later server
        // started in the same process.
        ChampionsNotificationApi.clearCache();
        ChampionsObjectiveTrackerApi.clearCache();
        ChampionsWorldMarkerApi.clearCache();
        ChampionsHologramCardApi.clearDrafts();
    }
}
