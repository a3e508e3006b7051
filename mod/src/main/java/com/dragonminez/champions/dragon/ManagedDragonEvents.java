/*
 * Ties the dragon integration to the server lifecycle. On start it installs the integration, and
 * on stop it clears ChampionsDragonApi, both only when ChampionsCore is loaded.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the dragon integration on server start and clears it on stop, when ChampionsCore is loaded. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ManagedDragonEvents {
    /**
     * LOWEST priority makes registration run after handlers of higher priority on the same started
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void started(ServerStartedEvent event) {
        if (ManagedDragonBridge.active()) {
            ManagedDragonIntegration.register();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing on stop keeps the integration from one server run from carrying over to the
        // next.
        if (ManagedDragonBridge.active()) {
            ChampionsDragonApi.clear();
        }
    }
}
