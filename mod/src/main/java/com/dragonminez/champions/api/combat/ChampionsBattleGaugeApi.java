/*
 * Exposes a player's battle gauge by UUID string, resolving each call to an online ServerPlayer
 * and delegating to ChampionsBattleMeterService. When the string is malformed or matches no
 * player, when no server is running, or when the m_18695_ check fails, reads give -1 or false and
 * writes give false. Success on a write depends on the service's own result.
 */
package com.dragonminez.champions.api.combat;

import com.dragonminez.champions.combat.ChampionsBattleMeterService;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Access to the Battle Gauge of online players, looked up by UUID on the server thread. */
public final class ChampionsBattleGaugeApi {
    private ChampionsBattleGaugeApi() {}

    /**
     * The gauge holds 500 points, which at 100 points per bar is five bars.
     */
    public static int maximum() {
        return 500;
    }

    public static int pointsPerBar() {
        return 100;
    }

    public static boolean supported(String uuid) {
        return player(uuid) != null;
    }

    public static int points(String uuid) {
        ServerPlayer player = player(uuid);
        return player == null ? -1 : ChampionsBattleMeterService.points(player);
    }

    public static int bars(String uuid) {
        int stored = points(uuid);
        // Integer division drops partial bars, so 250 points reads as 2 bars; the -1 sentinel for
        // a missing player passes through unchanged.
        return stored < 0 ? -1 : stored / pointsPerBar();
    }

    /** True while the player's gauge is reserved. */
    public static boolean reserved(String uuid) {
        ServerPlayer player = player(uuid);
        return player != null && ChampionsBattleMeterService.reserved(player);
    }

    public static boolean setPoints(String uuid, int amount) {
        ServerPlayer player = player(uuid);
        return player != null && ChampionsBattleMeterService.setPoints(player, amount);
    }

    /** Accepts only complete bars from zero through five. */
    public static boolean setBars(String uuid, int bars) {
        // For example, 3 bars sets 300 points; 6 or -1 is refused before any player lookup.
        return bars >= 0 && bars <= 5
                && setPoints(uuid, bars * pointsPerBar());
    }

    public static boolean addPoints(String uuid, int amount) {
        ServerPlayer player = player(uuid);
        return player != null && ChampionsBattleMeterService.addPoints(player, amount);
    }

    public static boolean tryConsumePoints(String uuid, int amount) {
        ServerPlayer player = player(uuid);
        return player != null && ChampionsBattleMeterService.consumePoints(player, amount);
    }

    public static boolean reset(String uuid) {
        return setPoints(uuid, 0);
    }

    private static ServerPlayer player(String raw) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || raw == null) return null;
        // The string is trimmed before parsing; a malformed one makes UUID.fromString throw, which
        // is caught and treated as no player.
        try { return server.m_6846_().m_11259_(UUID.fromString(raw.trim())); }
        catch (IllegalArgumentException ignored) { return null; }
    }
}
