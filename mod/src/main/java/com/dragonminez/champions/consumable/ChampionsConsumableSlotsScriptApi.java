/*
 * Exposes the consumable API to scripts using only strings: players are named by UUID or name
 * text, numbers and booleans arrive as text, and every answer is text. Calls that return data,
 * including give, take and count, go through query, which answers an empty string on any failure.
 * Calls that only change state go through action, which answers a status word. Both first check
 * status(), then resolve an online player, then run the given function, turning a RuntimeException
 * into their failure value.
 */
package com.dragonminez.champions.consumable;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsConsumableSlotsScriptApi {

    private static final String SUCCESS = "SUCCESS";
    private static final String NOT_FOUND = "NOT_FOUND";
    private static final String INVALID = "INVALID";
    private static final String WRONG_THREAD = "WRONG_THREAD";
    private static final String SERVER_UNAVAILABLE = "SERVER_UNAVAILABLE";

    private ChampionsConsumableSlotsScriptApi() {}

    /**
     * Returns null when calls may proceed, and callers treat any non-null value as the reason to
     * stop. WRONG_THREAD is returned when server.m_18695_() is false.
     */
    private static String status() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return SERVER_UNAVAILABLE;
        return server.m_18695_() ? null : WRONG_THREAD;
    }

    /**
     * Text that parses as a UUID is looked up by m_11259_ first. If it doesn't parse, or no player
     * has that UUID, the trimmed text goes to m_11255_ instead. Null or blank input, or no server,
     * gives null, which callers report as NOT_FOUND or an empty string.
     */
    private static ServerPlayer player(String nameOrUuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || nameOrUuid == null || nameOrUuid.isBlank()) return null;
        String value = nameOrUuid.trim();
        try {
            ServerPlayer found = server.m_6846_().m_11259_(UUID.fromString(value));
            if (found != null) return found;
        } catch (IllegalArgumentException ignored) {
        }
        return server.m_6846_().m_11255_(value);
    }

    private static String query(String player, Function<ServerPlayer, String> read) {
        if (status() != null) return "";
        ServerPlayer online = player(player);
        if (online == null) return "";
        try {
            return read.apply(online);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String action(String player, Function<ServerPlayer, String> run) {
        String status = status();
        if (status != null) return status;
        ServerPlayer online = player(player);
        if (online == null) return NOT_FOUND;
        try {
            return run.apply(online);
        } catch (RuntimeException ignored) {
            return INVALID;
        }
    }

    /**
     * Null, blank, or the words null, remove or none in any case mean clear the override and give
     * null. Any other text must be an integer; otherwise NumberFormatException propagates for the
     * calling lambda to turn into INVALID.
     */
    private static Integer optionalInt(String text) {
        if (text == null) return null;
        String value = text.trim();
        if (value.isEmpty() || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("remove")
                || value.equalsIgnoreCase("none")) {
            return null;
        }
        return Integer.parseInt(value);
    }

    /**
     * Accepts decimal text, rounds it, then clamps it to 0..Integer.MAX_VALUE. For example, "2.5"
     * gives 3, "-4" gives 0, and "1e12" gives 2147483647. Empty or unparsable text gives 0 instead
     * of an error.
     */
    private static int amount(String text) {
        try {
            long value = Math.round(Double.parseDouble(text == null ? "" : text.trim()));
            return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
        } catch (NumberFormatException invalid) {
            return 0;
        }
    }

    public static String slots(String player) {
        return query(player, online -> Integer.toString(ChampionsConsumableSlotsApi.slots(online)));
    }

    public static String stackLimit(String player) {
        return query(player, online -> Integer.toString(ChampionsConsumableSlotsApi.stackLimit(online)));
    }

    public static String setSlotsOverride(String player, String slots) {
        return action(player, online -> {
            final Integer value;
            try {
                value = optionalInt(slots);
            } catch (NumberFormatException invalid) {
                return INVALID;
            }
            ChampionsConsumableSlotsApi.setSlotsOverride(online, value);
            return SUCCESS;
        });
    }

    public static String setStackLimitOverride(String player, String stackLimit) {
        return action(player, online -> {
            final Integer value;
            try {
                value = optionalInt(stackLimit);
            } catch (NumberFormatException invalid) {
                return INVALID;
            }
            ChampionsConsumableSlotsApi.setStackLimitOverride(online, value);
            return SUCCESS;
        });
    }

    public static String contents(String player) {
        return query(player, ChampionsConsumableSlotsApi::contents);
    }

    public static String give(String player, String itemId, String amount) {
        String result = query(player, online -> Integer.toString(ChampionsConsumableSlotsApi.give(
                online, itemId, amount(amount))));
        // An empty result from query (no server, failed thread check, no such player, or a thrown
        // exception) is reported as "0", so the script always gets a number back; take and count
        // do the same.
        return result.isEmpty() ? "0" : result;
    }

    public static String take(String player, String itemId, String amount) {
        String result = query(player, online -> Integer.toString(ChampionsConsumableSlotsApi.take(
                online, itemId, amount(amount))));
        return result.isEmpty() ? "0" : result;
    }

    public static String count(String player, String itemId) {
        String result = query(player, online -> Integer.toString(ChampionsConsumableSlotsApi.count(
                online, itemId)));
        return result.isEmpty() ? "0" : result;
    }

    public static String sync(String player) {
        return action(player, online -> {
            ChampionsConsumableSlotsApi.sync(online);
            return SUCCESS;
        });
    }

    public static String autoRefill(String player) {
        return query(player, online -> Boolean.toString(ChampionsConsumableSlotsApi.autoRefill(online)));
    }

    public static String setAutoRefill(String player, String on) {
        return action(player, online -> {
            // Only text equal to true, ignoring case, turns auto refill on; anything else,
            // including null, turns it off.
            ChampionsConsumableSlotsApi.setAutoRefill(online, Boolean.parseBoolean(on == null ? "" : on.trim()));
            return SUCCESS;
        });
    }

    /**
     * Joins the normalized allowed ids with commas; unlike the other calls, it skips status() and
     * the player lookup.
     */
    public static String allowedItems() {
        return String.join(",", ChampionsConsumableSlotsApi.allowedItems());
    }

    /**
     * INVALID here means the config file could not be loaded, yet defaults are in use and online
     * players were still refreshed.
     */
    public static String reloadConfig() {
        String status = status();
        if (status != null) return status;
        return ChampionsConsumableSlotsApi.reloadConfig() ? SUCCESS : INVALID;
    }
}
