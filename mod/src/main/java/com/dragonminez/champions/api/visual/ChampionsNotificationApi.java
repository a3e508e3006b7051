/*
 * Keeps a server-side table of toast notifications for each player name, each toast with an expiry
 * time, and mirrors every show, remove and clear to the player's client as a ChampionsVisualS2C
 * message. The table is a concurrent map of concurrent maps. Expired toasts are dropped when that
 * player's toasts are next shown or when pruneExpired runs, and a player entry that ends up empty
 * is removed.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.network.ChampionsVisualNetwork;
import com.dragonminez.champions.network.ChampionsVisualS2C;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Bounded per-player toast notifications. */
public final class ChampionsNotificationApi {
    private static final int MAX_TOASTS_PER_PLAYER = 256;
    public record Toast(String id, String title, String description, long expiresAt) {}
    private static final Map<String, Map<String, Toast>> TOASTS = new ConcurrentHashMap<>();

    private ChampionsNotificationApi() {}

    public static boolean showByName(String playerName, String id, String title, String description,
                                     int displayTicks) {
        if (playerName == null || playerName.isBlank() || id == null || id.isBlank()) return false;
        // Display time is clamped to 20..1200 ticks at 50 ms per tick: 5 ticks gives 1000 ms and
        // 2000 ticks gives 60000 ms.
        long expiresAt = System.currentTimeMillis() + Math.max(20, Math.min(1_200, displayTicks)) * 50L;
        String safeTitle = limit(title);
        String safeDescription = limit(description);
        boolean[] added = new boolean[1];
        // compute is atomic per player, so pruning, the 256 cap check and the insert cannot
        // interleave with another show or remove for the same name; the one-element array carries
        // the result out of the lambda. Reusing an existing id replaces that toast even when the
        // cap is reached.
        TOASTS.compute(playerName, (ignored, toasts) -> {
            if (toasts == null) toasts = new ConcurrentHashMap<>();
            toasts.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= System.currentTimeMillis());
            if (!toasts.containsKey(id) && toasts.size() >= MAX_TOASTS_PER_PLAYER) return toasts;
            toasts.put(id, new Toast(id, safeTitle, safeDescription, expiresAt));
            added[0] = true;
            return toasts;
        });
        // Nothing is sent when the cap turned away a new id.
        if (!added[0]) return false;
        send(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TOAST_SHOW, id, safeTitle,
                safeDescription, 0, 1, false, false, null, displayTicks));
        return true;
    }

    public static boolean updateByName(String playerName, String id, String title, String description,
                                       int displayTicks) {
        // An update is a full show again under the same id, which also resets its expiry.
        return showByName(playerName, id, title, description, displayTicks);
    }

    public static boolean removeByName(String playerName, String id) {
        boolean[] removed = new boolean[1];
        TOASTS.computeIfPresent(playerName, (ignored, toasts) -> {
            removed[0] = toasts.remove(id) != null;
            // Drops the player's map once it is empty, atomically with any concurrent show.
            return toasts.isEmpty() ? null : toasts;
        });
        if (removed[0]) send(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TOAST_REMOVE,
                id, "", "", 0, 1, false, false, null, 20));
        return removed[0];
    }

    public static void clearByName(String playerName) {
        if (playerName == null) return;
        TOASTS.remove(playerName);
        send(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TOAST_CLEAR,
                "", "", "", 0, 1, false, false, null, 20));
    }

    /**
     * Prunes expired toasts for every player before reading, then returns an unmodifiable
     * snapshot.
     */
    public static List<Toast> getByName(String playerName) {
        pruneExpired(System.currentTimeMillis());
        Map<String, Toast> toasts = TOASTS.get(playerName);
        return toasts == null ? List.of() : List.copyOf(toasts.values());
    }

    static void forgetByName(String playerName) {
        if (playerName != null) TOASTS.remove(playerName);
    }

    static void pruneExpired(long now) {
        TOASTS.entrySet().removeIf(player -> {
            player.getValue().entrySet().removeIf(toast -> toast.getValue().expiresAt() <= now);
            return player.getValue().isEmpty();
        });
    }

    static void clearCache() {
        TOASTS.clear();
    }

    private static String limit(String text) {
        return text == null ? "" : text.substring(0, Math.min(256, text.length()));
    }

    private static void send(String playerName, ChampionsVisualS2C message) {
        // The player is null when no server is running or the name is null, and that null is
        // passed to ChampionsVisualNetwork.send as it is.
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer() == null || playerName == null
                ? null : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(playerName);
        ChampionsVisualNetwork.send(player, message);
    }
}
