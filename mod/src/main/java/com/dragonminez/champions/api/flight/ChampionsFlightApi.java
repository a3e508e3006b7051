package com.dragonminez.champions.api.flight;

import com.dragonminez.champions.voo.VooDashConfig;
import com.dragonminez.champions.voo.VooDashServico;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.DashHandler;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Public addon facade for the flight ability. Every method delegates to the shared flight and
 * flight-dash services.
 *
 * Reads accept any thread; mutations must run on the server thread. {@link #lastError()}
 * remains best-effort under concurrent use.
 */
public final class ChampionsFlightApi {

    /**
     * Static facade only; all state lives in the delegated services and in lastError.
     */
    private ChampionsFlightApi() {
    }

    /**
     * Diagnostic/best-effort: the failure of the most recent call on any thread.
     * Concurrent callers can overwrite it, so it must not be used for caller-specific control flow.
     */

    private static volatile String lastError = "";

    /**
     * Empty after a success, because ok() clears it. Queries write it only when the player lookup
     * fails and never clear it.
     */
    public static String lastError() { return lastError; }

    // ------------------------------------------------------------------
    // Queries -- any thread
    // ------------------------------------------------------------------

    public static boolean isFlying(String player) {
        StatsData d = data(player(player));
        return d != null && d.getSkills().isSkillActive("fly");
    }

    /** Returns {@code "search"}, {@code "combat"} or {@code "none"}. */
    public static String getFlightMode(String player) {
        StatsData d = data(player(player));
        if (d == null || !d.getSkills().isSkillActive("fly")) return "none";
        // Only the value 1 maps to "combat"; any other stored mode reads as "search".
        return d.getStatus().getFlightMode() == 1 ? "combat" : "search";
    }

    public static boolean isBoosting(String player) {
        ServerPlayer p = player(player);
        return p != null && VooServico.boosting(p);
    }

    public static boolean isHiper(String player) {
        ServerPlayer p = player(player);
        return p != null && VooServico.hiper(p);
    }

    // ------------------------------------------------------------------
    // Mutations -- server thread only
    // ------------------------------------------------------------------

    /** Stops the boost while keeping the fly skill itself active. */
    public static boolean stopBoost(String player) {
        ServerPlayer p = player(player);
        // Player lookup runs first, so when both fail, lastError names the lookup failure. A null
        // player returns false without overwriting that message.
        if (p == null || !serverThread()) return false;
        VooServico.parar(p);
        return ok();
    }

    /**
     * Completely stops flight and boost, resets fall distance, drops survival flying abilities and
     * syncs the change to the player and trackers.
     */
    public static boolean forceStopFlight(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        StatsData d = data(p);
        // A missing stats capability and an uncreated character both report "no character".
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return fail("no character");
        if (!d.getSkills().isSkillActive("fly")) return fail("not flying");
        // The boost is stopped before the fly skill is cleared, so no boost is left running on a
        // player who is no longer flying.
        VooServico.parar(p);
        d.getSkills().setSkillActive("fly", false);
        p.m_183634_();
        // The ability flags are cleared only when both checks are false; otherwise they stay as
        // they are.
        if (!p.m_7500_() && !p.m_5833_()) {
            p.m_150110_().f_35936_ = false;
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
        }
        // Sent last so the player and everyone tracking them get the final state, after all of the
        // changes above.
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        return ok();
    }

    public static boolean isFlightDashEnabled(String player) {
        ServerPlayer p = player(player);
        return p != null && VooDashServico.ligadoPara(p);
    }

    public static boolean setFlightDashEnabled(String player, boolean enabled) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        VooDashServico.ligarPara(p, enabled);
        return ok();
    }

    public static boolean isFlightDashEnabledGlobal() {
        return VooDashConfig.get().dashEnabled;
    }

    public static boolean setFlightDashEnabledGlobal(boolean enabled) {
        if (!serverThread()) return false;
        // Edits the object returned by copia() and hands it to usar(). Saving and syncing happen
        // after that, so both of them see the new flag.
        VooDashConfig.Valores v = VooDashConfig.get().copia();
        v.dashEnabled = enabled;
        VooDashConfig.usar(v);
        VooDashConfig.salvar();
        VooDashServico.sincronizarTodos();
        return ok();
    }

    public static boolean reloadFlightDashConfig() {
        if (!serverThread()) return false;
        // Clients are resynced right after loading, so values read from disk reach players without
        // a relog.
        VooDashConfig.carregar();
        VooDashServico.sincronizarTodos();
        return ok();
    }

    public static int getFlightDashKiCost() { return DashHandler.getFlyDashKiCost(); }

    /** Returns remaining ticks, or {@code -1} for an unknown player. */
    public static int getDashCooldownTicks(String player) {
        StatsData d = data(player(player));
        // -1 is kept for an unknown player; any other value comes from the dash service.
        return d == null ? -1 : VooDashServico.recargaRestante(d);
    }

    /** Clears the dash recharge for this player. */
    public static boolean resetDashCooldown(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        StatsData d = data(p);
        if (d == null) return fail("no stats");
        VooDashServico.zerarRecarga(p, d);
        return ok();
    }

    /** Convenience type guard for dash listeners. */
    public static boolean isFlightDash(Object event) {
        return event instanceof FlightDashEvent;
    }

    // ------------------------------------------------------------------
    // internals
    // ------------------------------------------------------------------

    private static ServerPlayer player(String nameOrUuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Each lookup failure records its own reason in lastError before returning null.
        if (server == null) { fail("no server"); return null; }
        if (nameOrUuid == null || nameOrUuid.isBlank()) { fail("no player given"); return null; }
        String key = nameOrUuid.trim();
        ServerPlayer p = null;
        try {
            // Text that parses as a UUID is looked up only by UUID. If no online player has that
            // UUID, there is no fallback to a name lookup.
            p = server.m_6846_().m_11259_(UUID.fromString(key));
        } catch (IllegalArgumentException notUuid) {
            // Only text that is not a UUID is treated as a player name.
            p = server.m_6846_().m_11255_(key);
        }
        if (p == null) fail("player offline: " + key);
        return p;
    }

    private static StatsData data(ServerPlayer p) {
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    private static boolean serverThread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return fail("no server");
        if (!server.m_18695_()) return fail("call it on the server thread");
        return true;
    }

    /**
     * Every successful mutation clears lastError, so a stale failure never outlives a later
     * success.
     */
    private static boolean ok() { lastError = ""; return true; }

    private static boolean fail(String why) { lastError = why; return false; }
}
