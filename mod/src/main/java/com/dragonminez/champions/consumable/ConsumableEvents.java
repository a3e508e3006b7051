/*
 * Connects the consumable system to Forge server and player events. Server start resets
 * permissions before loading config, and stop undoes the start work and clears all service state.
 * At the end of each tick the pause-menu bridge ticks. On each whole second, some online players
 * get a non-forced limit refresh. Login forces a refresh, logout forgets the player by UUID, and
 * respawn or a dimension change resyncs the client.
 */
package com.dragonminez.champions.consumable;

import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Wires the consumable inventory into the server lifecycle; every policy lives in the service layer.
 *
 * <p>The limit check runs for each player once every {@code limitCheckSeconds}, staggered per player
 * so the work is spread out.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ConsumableEvents {

    private ConsumableEvents() {}

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        ConsumablePermissions.reset();
        ConsumableConfig.load();
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        ConsumablePauseMenuBridge.start();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ConsumablePauseMenuBridge.stop();
        ConsumableService.clearAll();
        ConsumablePermissions.reset();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Forge fires this event at both START and END of each tick, so filtering to END makes the
        // work run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        ConsumablePauseMenuBridge.tick();

        // Only act on whole seconds.
        int gameTime = server.m_129921_();
        // At 20 ticks per second, the rest of the method runs only when the tick counter reaches a
        // whole second.
        if (gameTime % 20 != 0) return;

        int period = ConsumableConfig.get().limitCheckSeconds;
        long second = gameTime / 20L;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // With period 5, second 12 and a UUID hash of 3, floorMod(15, 5) is 0, so that player
            // is checked. floorMod keeps negative hashes in range, and each player is checked once
            // every period seconds at its own offset.
            long slot = Math.floorMod(second + player.m_20148_().hashCode(), period);
            if (slot != 0L) continue;
            try {
                ConsumableService.refresh(player, false);
            } catch (RuntimeException e) {
                // A failure for one player must not stop the checks for the others.
                LogUtils.getLogger().warn("[Champions Consumables] limit check failed for {}",
                        player.m_36316_().getName(), e);
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The true flag marks a login refresh, unlike the timed check's false.
        if (event.getEntity() instanceof ServerPlayer player) ConsumableService.refresh(player, true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ConsumableService.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ConsumableService.sync(player);
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ConsumableService.sync(player);
    }
}
