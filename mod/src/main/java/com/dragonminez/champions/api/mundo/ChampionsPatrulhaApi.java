/*
 * Connects outside callers to the patrol feature. The callback is stored through PatrulhaServico,
 * and the enabled flag comes from MundoConfig under patrulha. Rank and merit are read from
 * PatrulhaContas by the player's m_20148_ value. Player references resolve as a UUID first, then
 * as a name, and unresolved players yield an empty rank or zero merit.
 */
package com.dragonminez.champions.api.mundo;

import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.patrulha.PatrulhaContas;
import com.dragonminez.champions.mundo.patrulha.PatrulhaServico;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsPatrulhaApi {

    public interface Callback {
        String saldo(String nomeJogador, String moeda);
        String creditar(String nomeJogador, String moeda, int quantidade, String motivo);
        String debitar(String nomeJogador, String moeda, int quantidade, String motivo);
    }

    private ChampionsPatrulhaApi() {}

    public static boolean configure(Callback callback) {
        return PatrulhaServico.configurar(callback);
    }

    public static boolean clear() {
        // Clearing passes null to configurar, so the result is whatever PatrulhaServico returns
        // for that.
        return PatrulhaServico.configurar(null);
    }

    public static boolean configured() {
        return PatrulhaServico.configurado();
    }

    public static boolean ligado() {
        return MundoConfig.ligado("patrulha");
    }

    public static String patente(String nomeJogador) {
        ServerPlayer p = player(nomeJogador);
        return p == null ? "" : PatrulhaContas.patenteDe(p.m_20148_());
    }

    public static int merito(String nomeJogador) {
        ServerPlayer p = player(nomeJogador);
        // Reads the merito field of the account returned for this player; an offline player gives
        // 0 without conta being called.
        return p == null ? 0 : PatrulhaContas.conta(p.m_20148_()).merito;
    }

    private static ServerPlayer player(String nomeJogador) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // No server, a failed server check, or a null or blank name returns null before any
        // lookup.
        if (server == null || !server.m_18695_() || nomeJogador == null || nomeJogador.isBlank()) return null;
        String ref = nomeJogador.trim();
        try {
            ServerPlayer online = server.m_6846_().m_11259_(UUID.fromString(ref));
            if (online != null) return online;
        } catch (IllegalArgumentException ignored) {
        }
        return server.m_6846_().m_11255_(ref);
    }
}
