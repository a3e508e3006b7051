/*
 * Gives other server code a facade over the consumable slots. Each method forwards to
 * ConsumableService or ConsumableConfig, which hold the limits, stored contents and refresh logic.
 * Reads of slots and stack limit answer 0 for a null player, and setAutoRefill ignores a null
 * player, while the other calls pass the player on unchecked. reloadConfig ties a config reload to
 * a pause-menu update and a forced refresh of every online player.
 */
package com.dragonminez.champions.consumable;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class ChampionsConsumableSlotsApi {

    private ChampionsConsumableSlotsApi() {}

    /**
     * Resolved by ConsumableService.limits; a null player yields 0 instead of reaching that call.
     */
    public static int slots(ServerPlayer player) {
        return player == null ? 0 : ConsumableService.limits(player).slots();
    }

    public static int stackLimit(ServerPlayer player) {
        return player == null ? 0 : ConsumableService.limits(player).stackLimit();
    }

    public static void setSlotsOverride(ServerPlayer player, @Nullable Integer slots) {
        ConsumableService.setSlotsOverride(player, slots);
    }

    public static void setStackLimitOverride(ServerPlayer player, @Nullable Integer stackLimit) {
        ConsumableService.setStackOverride(player, stackLimit);
    }

    /** JSON text (see {@link ConsumableService#contentsJson}). */
    public static String contents(ServerPlayer player) {
        return ConsumableService.contentsJson(player);
    }

    public static int give(ServerPlayer player, String itemId, int amount) {
        return ConsumableService.give(player, itemId, amount);
    }

    public static int take(ServerPlayer player, String itemId, int amount) {
        return ConsumableService.take(player, itemId, amount);
    }

    public static int count(ServerPlayer player, String itemId) {
        return ConsumableService.count(player, itemId);
    }

    public static void sync(ServerPlayer player) {
        ConsumableService.refresh(player, true);
    }

    public static boolean autoRefill(ServerPlayer player) {
        return ConsumableService.autoRefill(player);
    }

    public static void setAutoRefill(ServerPlayer player, boolean on) {
        if (player != null) ConsumableService.setAutoRefill(player, on);
    }

    /** Current list of allowed items (read only). */
    public static List<String> allowedItems() {
        return ConsumableConfig.get().allowed();
    }

    public static boolean isAllowed(String itemId) {
        return ConsumableConfig.get().allows(ConsumableService.normalizeId(itemId));
    }

    /**
     * A failed load still leaves default values active, so the menu bridge and the player refresh
     * run either way. The returned flag only tells whether the file was read or written without
     * error. Each ServerPlayer from the server's list gets refresh(player, true). With no running
     * server, only the config and the bridge are updated.
     */
    public static boolean reloadConfig() {
        boolean loaded = ConsumableConfig.load();
        ConsumablePauseMenuBridge.apply();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) ConsumableService.refresh(player, true);
        }
        return loaded;
    }
}
