/*
 * Lets external callers query and reset a player's Champions combat state by player name. Each
 * method resolves the name through player, then reads the active session from
 * ChampionsCombatEngine, cooldowns from the player's StatsData, or follow-up state from
 * ChampionsCombatService. Unknown names give an empty string, 0, -1 or false depending on the
 * method. The two reset methods clear the same leftover state in the service, SuperDashService and
 * the coordinator, but cancelByName does so only when no session was cancelled.
 */
package com.dragonminez.champions.api.combat;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Diagnostics and recovery for Champions combat, looked up by player name. */
public final class ChampionsCombatApi {
    private ChampionsCombatApi() {}

    /** True when the player is busy with or taking part in a Champions combat session. */
    public static boolean isBusyByName(String playerName) {
        ServerPlayer player = player(playerName);
        // Busy covers both the coordinator's own busy flag and participation in an engine session,
        // each checked by UUID.
        return player != null
                && (ChampionsCombatCoordinator.isBusy(player.m_20148_())
                || ChampionsCombatEngine.byParticipant(player.m_20148_()) != null);
    }

    /** Returns the active session's ability, or an empty string. */
    public static String getAbilityByName(String playerName) {
        ChampionsCombatEngine.Session session = session(playerName);
        return session == null ? "" : session.ability();
    }

    /** Returns the current diagnostic phase, or an empty string. */
    public static String getPhaseByName(String playerName) {
        ChampionsCombatEngine.Session session = session(playerName);
        return session == null ? "" : session.phase();
    }

    /** Returns -1 for unknown players or combat abilities. */
    public static int getCooldownTicksByName(String playerName, String ability) {
        ServerPlayer player = player(playerName);
        // Ability names are normalised to internal cooldown keys, and only keys that
        // ChampionsCombatService marks public are reported; a recognised but non-public key also
        // yields -1.
        String key = cooldownKey(ability);
        if (player == null || key == null || !ChampionsCombatService.isPublicCooldown(key))
            return -1;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Missing stats give -1, and any negative stored value is clamped to 0.
        return stats == null ? -1 : Math.max(0, stats.getCooldowns().getCooldown(key));
    }

    /** Returns a sorted, comma-separated list of active public Champions cooldowns. */
    public static String getActiveCooldownIdsByName(String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) return "";
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return "";
        // Null keys or values, non-public keys and non-positive remaining times are dropped; the
        // internal key names are sorted and joined without spaces, for example
        // "ChampionsCombatBurst,ChampionsSuperDash".
        return stats.getCooldowns().getAllCooldowns().entrySet().stream()
                .filter(entry -> entry.getKey() != null
                        && ChampionsCombatService.isPublicCooldown(entry.getKey())
                        && entry.getValue() != null && entry.getValue() > 0)
                .map(Map.Entry::getKey).sorted().collect(
                        Collectors.joining(","));
    }

    /** Returns the open follow-up link, or 0 when the player is not found. */
    public static int getFollowUpLinkByName(String playerName) {
        ServerPlayer player = player(playerName);
        return player == null ? 0 : ChampionsCombatService.followUpLink(player);
    }

    /** Returns the remaining server ticks in the open follow-up window, or zero. */
    public static int getFollowUpWindowTicksByName(String playerName) {
        ServerPlayer player = player(playerName);
        return player == null ? 0 : ChampionsCombatService.followUpWindowRemaining(player);
    }

    /** Returns the active or most recent attack target, or an empty string. */
    public static String getLastTargetUuidByName(String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) return "";
        var session = ChampionsCombatEngine.byParticipant(player.m_20148_());
        // An active session's target takes priority; with no session, or a session without a
        // target, the engine's last recorded target for the player is used.
        UUID target = session == null || session.target() == null
                ? ChampionsCombatEngine.lastTarget(player.m_20148_()) : session.target();
        return target == null ? "" : target.toString();
    }

    /** Cancels the player's active session, or clears leftover combat state when none was running. */
    public static boolean cancelByName(String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) return false;
        var server = player.m_20194_();
        // The engine's own cancel is tried first with reason "api"; the leftover cleanup below
        // runs only when it reports nothing was cancelled, and true is returned for any player
        // found either way.
        boolean cancelled = ChampionsCombatEngine.cancelParticipant(server, player.m_20148_(), "api");
        if (!cancelled) {
            ChampionsCombatService.clearStaleState(player);
            SuperDashService.clearStaleState(player);
            ChampionsCombatCoordinator.release(player.m_20148_(), null);
        }
        return true;
    }

    /** Cancels any active session and clears leftover combat state. */
    public static boolean clearStaleStateByName(String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) return false;
        // Unlike cancelByName, the cancel result is ignored and every cleanup step runs
        // unconditionally, tagged "api_clear".
        ChampionsCombatEngine.cancelParticipant(player.m_20194_(), player.m_20148_(), "api_clear");
        ChampionsCombatService.clearStaleState(player);
        SuperDashService.clearStaleState(player);
        ChampionsCombatCoordinator.release(player.m_20148_(), null);
        return true;
    }

    private static ChampionsCombatEngine.Session session(String name) {
        ServerPlayer player = player(name);
        return player == null ? null : ChampionsCombatEngine.byParticipant(player.m_20148_());
    }

    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Null or blank names return null before any lookup; other names are trimmed and passed to
        // m_11255_.
        return server == null || name == null || name.isBlank()
                ? null : server.m_6846_().m_11255_(name.trim());
    }

    private static String cooldownKey(String ability) {
        if (ability == null) return null;
        // Matching ignores case and surrounding spaces, and any "dragonminez:" or "champions:"
        // text is removed, so " Champions:Super_Dash" becomes "super_dash" and resolves to
        // ChampionsSuperDash.
        return switch (ability.trim().toLowerCase(Locale.ROOT)
                .replace("dragonminez:", "").replace("champions:", "")) {
            case "flow", "flow_state", "flowstate" -> "ChampionsFlowState";
            case "grab", "combat_grab", "combatgrab" -> "ChampionsCombatGrab";
            case "super_dash", "superdash" -> "ChampionsSuperDash";
            case "combat_burst", "combatburst" -> "ChampionsCombatBurst";
            case "melee_clash", "meleeclash" -> "ChampionsMeleeClash";
            case "flow_resistance", "flowresistance" -> "ChampionsFlowResistance";
            case "grab_resistance", "grabresistance" -> "ChampionsGrabResistance";
            case "control_recovery", "controlrecovery" -> "ChampionsControlRecovery";
            // parry_followup maps to the counter-step key, not to ChampionsFollowup.
            case "parry_followup", "counter_step", "counterstep" -> "ChampionsCounterStep";
            case "followup", "pursuit" -> "ChampionsFollowup";
            // Unrecognised names return null, which getCooldownTicksByName reports as -1.
            default -> null;
        };
    }
}
