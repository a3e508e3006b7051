/*
 * Gives outside callers glory, merit, universe and faction data for online players, delegating to
 * UniversoServico, CandidaturaServico and FaccaoServico. Players resolve from a trimmed UUID or
 * name string. An unresolved player returns 0, 0.0 or an empty string without touching the
 * services.
 */
package com.dragonminez.champions.api.mundo;

import com.dragonminez.champions.mundo.faccoes.FaccaoServico;
import com.dragonminez.champions.mundo.herdeiro.HerdeiroServico;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.dragonminez.champions.mundo.universos.UniversoServico;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsMundoApi {

    private ChampionsMundoApi() {
    }

    public static int gloria(String playerName, String questId, int amount) {
        var player = player(playerName);
        return player == null ? 0 : UniversoServico.gloria(player, questId, amount);
    }

    /** Adds merit with the call marked as script-originated for the duration of the call. */
    public static double merito(String playerName, String source, int amount) {
        var player = player(playerName);
        if (player == null) return 0.0D;
        // The flag is removed in the finally block, so it is cleared even when merito throws and
        // does not carry over to later calls.
        HerdeiroServico.ORIGEM_SCRIPT.set(Boolean.TRUE);
        try {
            return CandidaturaServico.merito(player, source, amount);
        } finally {
            HerdeiroServico.ORIGEM_SCRIPT.remove();
        }
    }

    public static int universo(String playerName) {
        var player = player(playerName);
        // Universe and faction are looked up by the player's m_20148_ value, not by name.
        return player == null ? 0 : UniversoServico.universoDe(player.m_20148_());
    }

    public static String faccao(String playerName) {
        var player = player(playerName);
        return player == null ? "" : FaccaoServico.faccaoDe(player.m_20148_());
    }

    private static ServerPlayer player(String playerName) {
        var server = ServerLifecycleHooks.getCurrentServer();
        // A null or blank name, or any failed server check, returns null before any lookup.
        if (server == null || !server.m_18695_() || playerName == null || playerName.isBlank()) return null;
        String ref = playerName.trim();
        try {
            var exact = server.m_6846_().m_11259_(UUID.fromString(ref));
            if (exact != null) return exact;
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; fall back to the name lookup below.
        }
        return server.m_6846_().m_11255_(ref);
    }
}
