/*
 * Keeps per-player prestige bonuses in static maps keyed by UUID: a training fraction and a
 * six-slot attribute row on the server, plus a client-side mirror of rows. setAttributes clamps
 * and stores a row, then broadcasts it to all players as a PrestigeAttributesS2C, and acceptClient
 * stores rows in the mirror. On login the joiner receives every stored row, and on logout forget
 * drops the player's data. The factor methods turn a fraction into a multiplier of 1 plus that
 * fraction.
 */
package com.dragonminez.champions.prestige;

import com.dragonminez.champions.network.PrestigeAttributesS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Per-player Prestige bonuses: a server-side training bonus and per-attribute fractions,
 * the latter synchronized to all clients. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PrestigeBonuses {

    /** Prestige attribute short names, in storage order. */
    public static final List<String> ATTRIBUTES = List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");

    /**
     * Absence means 0, and stored values lie in (0, 10].
     */
    private static final Map<UUID, Double> TRAINING = new ConcurrentHashMap<>();
    /**
     * A row is kept only if some slot is positive, so a missing entry reads as all zeros.
     */
    private static final Map<UUID, float[]> ATTRIBUTE = new ConcurrentHashMap<>();
    private static final Map<UUID, float[]> CLIENT_ATTRIBUTE = new ConcurrentHashMap<>();

    private PrestigeBonuses() {}

    /** Set the training bonus fraction, capped at 10; a non-positive or non-finite value clears it. */
    public static void setTraining(UUID player, double fraction) {
        if (player == null) return;
        if (!Double.isFinite(fraction) || fraction <= 0) TRAINING.remove(player);
        else TRAINING.put(player, Math.min(10d, fraction));
    }
    public static double training(UUID player) {
        return player == null ? 0 : TRAINING.getOrDefault(player, 0d);
    }
    public static double trainingFactor(Player player) {
        // Example: a stored training of 0.25 gives a factor of 1.25, and a player with no entry
        // gets 1.
        return player == null || player.m_9236_().m_5776_() ? 1 : 1 + training(player.m_20148_());
    }

    /** Map a stat short name (case-insensitive) to its index in {@link #ATTRIBUTES}, or -1. */
    public static int attributeIndex(String stat) {
        if (stat == null) return -1;
        return switch (stat.toUpperCase(Locale.ROOT)) {
            case "STR" -> 0;
            case "SKP" -> 1;
            // DEF and STM share slot 2 with RES, so any of the three names reads the same
            // fraction.
            case "DEF", "RES", "STM" -> 2;
            case "VIT" -> 3;
            case "PWR" -> 4;
            case "ENE" -> 5;
            default -> -1;
        };
    }

    /** Clamp each fraction to [0, 10], store the row and broadcast it to all players. */
    public static boolean setAttributes(UUID player, float[] fractions) {
        if (player == null || fractions == null || fractions.length != ATTRIBUTES.size()) return false;
        float[] clean = new float[ATTRIBUTES.size()]; boolean any = false;
        for (int i = 0; i < clean.length; i++) {
            // Example: {-1, 12.5, NaN, 0.5, 0, 0} becomes {0, 10, 0, 0.5, 0, 0}.
            float v = Float.isFinite(fractions[i]) ? Math.max(0f, Math.min(10f, fractions[i])) : 0f;
            clean[i] = v; any |= v > 0;
        }
        // An all-zero row removes the entry but is still broadcast, so clients drop their copy
        // too.
        if (any) ATTRIBUTE.put(player, clean); else ATTRIBUTE.remove(player);
        broadcast(player, clean);
        return true;
    }

    public static float[] attributes(UUID player) {
        float[] v = player == null ? null : ATTRIBUTE.get(player);
        // The stored row is cloned so callers cannot change it, and a missing player gets a fresh
        // zero row.
        return v == null ? new float[ATTRIBUTES.size()] : v.clone();
    }

    public static double attributeFactor(Player player, String stat) {
        if (player == null) return 1;
        // The m_5776_ check chooses the client mirror or the server map. Example: slot 2 holding
        // 0.5 and stat "def" give 1.5.
        float[] row = (player.m_9236_().m_5776_() ? CLIENT_ATTRIBUTE : ATTRIBUTE).get(player.m_20148_());
        if (row == null) return 1;
        int index = attributeIndex(stat);
        return index < 0 ? 1 : 1 + row[index];
    }

    public static void acceptClient(UUID player, float[] fractions) {
        if (player == null || fractions == null || fractions.length != ATTRIBUTES.size()) return;
        // Unlike setAttributes, values are not clamped here; cloning keeps later edits to the
        // caller's array out of the map.
        boolean any = false; for (float v : fractions) any |= v > 0;
        if (any) CLIENT_ATTRIBUTE.put(player, fractions.clone());
        else CLIENT_ATTRIBUTE.remove(player);
    }

    public static void clearClient() { CLIENT_ATTRIBUTE.clear(); }

    private static void broadcast(UUID player, float[] fractions) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no current server the send is skipped, though the map change made by the caller
        // still stands.
        if (server == null) return;
        NetworkHandler.sendToAllPlayers(new PrestigeAttributesS2C(player, fractions));
    }

    public static void forget(UUID player) {
        TRAINING.remove(player);
        // The zero row is sent only when a row existed, since clients otherwise hold nothing to
        // clear.
        if (ATTRIBUTE.remove(player) != null)
            broadcast(player, new float[ATTRIBUTES.size()]);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer joined)) return;
        // The joiner's own row is sent too, so a new client catches up on rows broadcast before it
        // joined.
        for (var row : ATTRIBUTE.entrySet())
            NetworkHandler.sendToPlayer(new PrestigeAttributesS2C(row.getKey(), row.getValue()), joined);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        forget(e.getEntity().m_20148_());
    }
}
