package com.dragonminez.champions.api.party;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.PartyManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Integration API for party-aware Champions systems.
 *
 * <p>The {@code partyMaxLevelRatio} general-server setting accepts {@code -1}
 * or a finite multiplier of at least {@code 1}.</p>
 */
public final class ChampionsPartyApi {
    private ChampionsPartyApi() {}

    /** Returns the effective {@code partyMaxLevelRatio} value, or {@code -2} without a server. */
    public static double getMaxLevelRatio() {
        if (ServerLifecycleHooks.getCurrentServer() == null) return -2;
        return ConfigManager.getServerConfig().getGameplay().getPartyMaxLevelRatio();
    }

    /**
     * Updates and synchronously reloads Champions' server gameplay settings.
     *
     * <p>Call this only on the server thread. The replacement is validated before
     * the file is written; if the reload fails or yields a different value, the
     * original settings are restored before this method returns.</p>
     *
     * @param ratio {@code -1}, or a finite value greater than or equal to {@code 1}
     * @return {@code true} only after the persisted and reloaded value matches
     */
    public static boolean setMaxLevelRatio(double ratio) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Rejects the call without a server, when server.m_18695_() is false, for NaN or infinity,
        // and for any value below 1 other than -1. For example, 0.5 is rejected while -1 and 1 are
        // accepted.
        if (server == null || !server.m_18695_()
                || !Double.isFinite(ratio) || (ratio != -1D && ratio < 1D)) return false;
        // The raw text is kept so the exact previous file can be written back if the reload goes
        // wrong.
        String original = ConfigManager.getSpecificConfigJson("general-server");
        if (original == null) return false;
        JsonObject root;
        try {
            // A malformed document, a non-object root or a non-object "gameplay" entry throws here
            // and returns false before anything is written.
            root = JsonParser.parseString(original).getAsJsonObject();
            JsonObject gameplay = root.getAsJsonObject("gameplay");
            if (gameplay == null) return false;
            gameplay.addProperty("partyMaxLevelRatio", ratio);
        } catch (RuntimeException malformed) {
            return false;
        }
        // A failed save leaves the file untouched, so there is nothing to restore.
        if (!ConfigManager.saveRawConfig("general-server", root.toString())) return false;
        try {
            ConfigManager.reloadSpecificConfig("general-server");
            // The comparison is exact. A reload that clamps or rewrites the value counts as a
            // failure and triggers the restore.
            if (ConfigManager.getServerConfig().getGameplay().getPartyMaxLevelRatio() == ratio) return true;
        } catch (IOException | RuntimeException reloadFailure) {
            // Fall through to restore the previous persisted configuration.
        }
        // The restore's own save result is ignored; the method returns false regardless.
        ConfigManager.saveRawConfig("general-server", original);
        try { ConfigManager.reloadSpecificConfig("general-server"); }
        catch (IOException | RuntimeException restoreFailure) {
            // Restoring is best effort; the caller receives false either way.
        }
        return false;
    }

    /** Whether the player leads their party or has no party; false when not online. */
    public static boolean isLeader(String playerName) {
        ServerPlayer p = player(playerName);
        // A player outside any party counts as a leader.
        return p != null && (!PartyManager.isInParty(p) || PartyManager.isPartyLeader(p));
    }

    /** Member UUIDs with the leader first; empty without server/player. */
    public static String[] memberUuids(String playerName) {
        ServerPlayer p = player(playerName);
        if (p == null) return new String[0];
        List<ServerPlayer> members = PartyManager.getAllPartyMembers(p);
        ServerPlayer leader = PartyManager.getPartyLeader(p);
        // The comparator uses identity against the leader and moves only that player to the front.
        // The stable sort keeps the other members in their original order.
        return members.stream().sorted((first, second) -> Boolean.compare(second == leader, first == leader))
                .map(member -> member.m_20148_().toString()).toArray(String[]::new);
    }

    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || name == null ? null : server.m_6846_().m_11255_(name);
    }
}
