/*
 * Exposes saga goal setup and per-player goal queries to outside callers, forwarding the work to
 * SagaGoalsService and SagaGoalsTable. Every call except configured first requires a current
 * server whose m_18695_ check passes, and players are found by exact name behind that same check.
 * A goal table is built through beginTable, defineGoal and publishTable, and publishing also
 * triggers SagaGoalsService.refreshAll. Failures come back as false, -1 or an empty string rather
 * than as exceptions.
 */
package com.dragonminez.champions.api.metas;

import com.dragonminez.champions.metas.SagaGoalsService;
import com.dragonminez.champions.metas.SagaGoalsTable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsSagaGoalsApi {

    /**
     * Implemented by the caller and handed to SagaGoalsService through configure.
     */
    public interface Callback {
        String estado(String playerName, String sagaKey);

        String resgatar(String playerName, String sagaKey, String nativeSagaId, String title);
    }

    private ChampionsSagaGoalsApi() {
    }

    public static boolean configure(Callback callback) {
        if (!serverThread()) return false;
        SagaGoalsService.configure(callback);
        return true;
    }

    public static boolean clear() {
        // Clearing goes through configure, so off the server thread it also returns false and
        // changes nothing.
        return configure(null);
    }

    public static boolean configured() {
        return SagaGoalsService.configured();
    }

    public static boolean beginTable() {
        if (!serverThread()) return false;
        SagaGoalsTable.begin();
        return true;
    }

    public static boolean defineGoal(String sagaKey, String nativeSagaId, int mission, String amount) {
        if (!serverThread()) return false;
        return SagaGoalsTable.define(sagaKey, nativeSagaId, mission, amount);
    }

    /** Publishes the table and refreshes all players; returns -1 off the server thread. */
    public static int publishTable() {
        if (!serverThread()) return -1;
        int rows = SagaGoalsTable.publish();
        // The refresh runs only after publish, so it follows the newly published rows, and the row
        // count from publish is still what is returned.
        SagaGoalsService.refreshAll();
        return rows;
    }

    public static boolean notifyReady(String playerName, String csv) {
        ServerPlayer player = player(playerName);
        if (player == null) return false;
        return SagaGoalsService.notifyReady(player, csv);
    }

    public static boolean refresh(String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) return false;
        SagaGoalsService.push(player, SagaGoalsService.Event.none());
        return true;
    }

    public static String readyKeys(String playerName) {
        ServerPlayer player = player(playerName);
        // Keys are joined with commas, so keys a and b give a,b; an unresolved player and a player
        // with no keys both give an empty string.
        return player == null ? "" : String.join(",", SagaGoalsService.readyKeys(player));
    }

    private static boolean serverThread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_();
    }

    /**
     * Unlike the other APIs' lookups, the name is used as given, with no trimming and no UUID
     * attempt.
     */
    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return name == null || server == null || !server.m_18695_()
                ? null : server.m_6846_().m_11255_(name);
    }
}
