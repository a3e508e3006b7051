/*
 * A string-based facade over DuelCinematicService. JSON text is parsed into an object and handed,
 * with the current server, to the opening, arrival and finale cinematics, while match ids and
 * player UUID strings query or cancel running ones. Null arguments and unparsable JSON yield
 * false, 0, "none" or no action instead of reaching the service.
 */
package com.dragonminez.champions.api.duel;

import com.dragonminez.champions.duel.DuelCinematicService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsDuelCinematicApi {
    private ChampionsDuelCinematicApi() {}

    private static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /**
     * This returns null both when the text fails to parse and when it parses to something other
     * than an object. For example, "[1]" gives null.
     */
    private static JsonObject parse(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean opening(String json) {
        MinecraftServer s = server();
        JsonObject o = parse(json);
        // The server and the JSON are both checked before the service is called, so a missing
        // server or bad JSON just returns false.
        return s != null && o != null && DuelCinematicService.opening(s, o);
    }

    public static boolean arrive(String json) {
        MinecraftServer s = server();
        JsonObject o = parse(json);
        return s != null && o != null && DuelCinematicService.arrive(s, o);
    }

    public static boolean active(String match) {
        return match != null && DuelCinematicService.active(match);
    }

    public static int remaining(String match) {
        return match == null ? 0 : DuelCinematicService.remaining(match);
    }

    /**
     * Any RuntimeException, including the one UUID.fromString throws for malformed or null text,
     * is reported as not locked.
     */
    public static boolean locked(String uuid) {
        try {
            return DuelCinematicService.locked(UUID.fromString(uuid));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void cancel(String match) {
        if (match != null) DuelCinematicService.cancel(match);
    }

    public static String finaleState(String match) {
        return match == null ? "none" : DuelCinematicService.finaleState(match);
    }

    public static boolean finale(String json) {
        MinecraftServer s = server();
        JsonObject o = parse(json);
        return s != null && o != null && DuelCinematicService.finale(s, o);
    }
}
