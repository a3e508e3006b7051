/*
 * Exposes fast travel to addons by passing each call through to FastTravelService or
 * FastTravelConfig. Methods that take a player string first resolve it to an online ServerPlayer
 * via player(). That lookup yields null off the server thread, for a null or blank argument, or
 * when nobody matches, and the caller then returns a neutral default ("NO_PLAYER", false, 0 or "")
 * without reaching the service. The hook setters and reload check thread() themselves, while
 * enabled() reads the config with no thread check.
 */
package com.dragonminez.champions.api.cosmos;

import com.dragonminez.champions.cosmos.fasttravel.FastTravelConfig;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Public, addon-facing surface of the cross-body fast-travel feature.
 * <p>
 * Everything that touches hooks or players only works on the server thread; off it, the
 * methods return {@code false}, {@code null}-based defaults or {@code "NOT_SERVER_THREAD"}.
 * Players are looked up online by UUID or by name.
 */
public final class ChampionsFastTravelApi {
    private ChampionsFastTravelApi() {}

    // ── decision hooks ──────────────────────────────────────────────────────────

    public static boolean setPolicy(Policy policy) { return thread() && FastTravelService.policy(policy); }
    /**
     * Because && short-circuits, the service is never called off the server thread, and false then
     * cannot be told apart from a refusal by the service.
     */
    public static boolean setPriceHook(PriceHook hook) { return thread() && FastTravelService.priceHook(hook); }
    public static String setCommand(String trigger, String template) {
        // On the server thread, whatever string the service returns is passed back unchanged.
        return thread() ? FastTravelService.command(trigger, template) : "NOT_SERVER_THREAD";
    }
    public static void clearHooks() { if (thread()) FastTravelService.clearHooks(); }

    // ── unlocks ─────────────────────────────────────────────────────────────────

    public static boolean unlock(String player, String bodyId) {
        ServerPlayer online = player(player);
        // Every unlock made through this class is tagged with the source "api".
        return online != null && FastTravelService.unlock(online, bodyId, "api");
    }
    public static boolean lock(String player, String bodyId) {
        ServerPlayer online = player(player);
        return online != null && FastTravelService.lock(online, bodyId);
    }
    public static boolean isUnlocked(String player, String bodyId) {
        ServerPlayer online = player(player);
        return online != null && FastTravelService.unlocked(online, bodyId);
    }
    public static String unlocked(String player) {
        ServerPlayer online = player(player);
        // Ids are joined with bare commas, e.g. "a,b". An unknown player and a player with no
        // unlocks both give "".
        return online == null ? "" : String.join(",", FastTravelService.unlockedIds(online));
    }
    public static int clear(String player) {
        ServerPlayer online = player(player);
        // Zero means either that the player was not found or that nothing was cleared.
        return online == null ? 0 : FastTravelService.clear(online);
    }

    // ── quotes & travel ─────────────────────────────────────────────────────────

    /** The formatted quote line for the destination, or "NO_PLAYER". */
    public static String quote(String player, String bodyId) {
        ServerPlayer online = player(player);
        return online == null ? "NO_PLAYER" : FastTravelService.quoteText(online, bodyId);
    }

    /** Start a trip on behalf of the player. Returns the start reply line, or "NO_PLAYER". */
    public static String start(String player, String bodyId, boolean free) {
        ServerPlayer online = player(player);
        // The final argument is always false from this entry point; only free is chosen by the
        // caller.
        return online == null ? "NO_PLAYER" : FastTravelService.startFromServer(online, bodyId, free, false);
    }

    public static boolean traveling(String player) {
        ServerPlayer online = player(player);
        return online != null && FastTravelService.busy(online);
    }
    public static int cooldown(String player) {
        ServerPlayer online = player(player);
        return online == null ? 0 : FastTravelService.cooldownSeconds(online);
    }
    public static void clearCooldown(String player) {
        ServerPlayer online = player(player);
        if (online != null) FastTravelService.clearCooldown(online);
    }

    // ── state & config ──────────────────────────────────────────────────────────

    public static boolean enabled() { return FastTravelConfig.get().enabled; }

    /** Reload the fast-travel config. Returns "OK" or the load error. */
    public static String reload() {
        // The thread is checked before load() so the config is never reloaded off the server
        // thread.
        if (!thread()) return "NOT_SERVER_THREAD";
        String error = FastTravelConfig.load();
        // load() signals success with null; any other value is returned as the error text.
        return error == null ? "OK" : error;
    }

    private static boolean thread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // getCurrentServer() is null when no server is running, so thread() is false before
        // startup and after shutdown.
        return server != null && server.m_18695_();
    }
    private static ServerPlayer player(String nameOrUuid) {
        if (!thread() || nameOrUuid == null || nameOrUuid.isBlank()) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The input is tried as a UUID first. For example, "Steve" makes UUID.fromString throw, so
        // the trimmed text is looked up as a name instead.
        try { return server.m_6846_().m_11259_(UUID.fromString(nameOrUuid.trim())); }
        catch (IllegalArgumentException notUuid) { return server.m_6846_().m_11255_(nameOrUuid.trim()); }
    }

    @FunctionalInterface
    public interface Policy {
        String deny(String player, String bodyId, String stage);
    }
    @FunctionalInterface
    public interface PriceHook {
        String price(String player, String bodyId, double distanceBlocks, String resourceId, long energy);
    }
}
