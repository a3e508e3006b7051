/*
 * Keeps timed attack and dodge locks per player, each stored as a two-slot array of end instants
 * in milliseconds. travar records the deadlines and, for an attack lock, also stalls the owner
 * through ChampionsStagger. soltar drops the entry and releases that stall. Queries remove an
 * entry once both of its deadlines have passed.
 */
package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Travas temporárias de ataque e de esquiva por jogador. Cada entrada guarda o fim da trava de ataque
 * (índice 0) e o da de esquiva (índice 1).
 */
public final class DivinoTrava {
    private DivinoTrava() {
    }

    private static final Map<UUID, long[]> travas = new ConcurrentHashMap<>();

    /**
     * Returns an empty string on success, or "pedido_invalido" when the player is null or both
     * durations are zero or negative.
     */
    static String travar(ServerPlayer jogador, long ataque, long esquiva, long agora) {
        if (jogador == null || (ataque <= 0L && esquiva <= 0L)) return "pedido_invalido";
        anotar(jogador.m_20148_(), ataque, esquiva, agora);
        if (ataque > 0L) ChampionsStagger.travarDono(jogador, PrimitivasII.tiques(ataque));
        return "";
    }

    static void anotar(UUID u, long ataque, long esquiva, long agora) {
        long[] fim = travas.computeIfAbsent(u, id -> new long[2]);
        // Deadlines only grow: at agora 1000, a 500 ms lock leaves an existing end of 3000
        // unchanged.
        if (ataque > 0L) fim[0] = Math.max(fim[0], agora + ataque);
        if (esquiva > 0L) fim[1] = Math.max(fim[1], agora + esquiva);
    }

    /** A esquiva do jogador está travada agora? */
    public static boolean esquiva(ServerPlayer jogador) {
        return !travas.isEmpty() && jogador != null && vale(jogador.m_20148_(), 1, DivinoServico.agora());
    }

    static boolean ataque(UUID u, long agora) {
        return !travas.isEmpty() && u != null && vale(u, 0, agora);
    }

    static boolean vale(UUID u, int i, long agora) {
        long[] fim = travas.get(u);
        if (fim == null) return false;
        if (fim[0] <= agora && fim[1] <= agora) {
            // The two-argument remove leaves the entry alone if the key now maps to a different
            // array.
            travas.remove(u, fim);
            return false;
        }
        return fim[i] > agora;
    }

    static void soltar(ServerPlayer jogador) {
        if (jogador != null && tirar(jogador.m_20148_(), DivinoServico.agora())) {
            ChampionsStagger.soltarDono(jogador);
        }
    }

    static boolean tirar(UUID u, long agora) {
        if (u == null || travas.isEmpty()) return false;
        long[] fim = travas.remove(u);
        // True only while the attack lock was still running, so the caller releases the stall only
        // then.
        return fim != null && fim[0] > agora;
    }

    static boolean tem(UUID u) {
        return !travas.isEmpty() && u != null && travas.containsKey(u);
    }

    static void limparTudo() {
        travas.clear();
    }
}
