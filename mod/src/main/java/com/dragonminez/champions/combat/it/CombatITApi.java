package com.dragonminez.champions.combat.it;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * API pública para encerrar e consultar os elos de combate de jogadores online, por nome ou UUID.
 */
public final class CombatITApi {

    private CombatITApi() {}

    /** Encerra os elos do jogador {@code nome}. {@code false} se o jogador não está online. */
    public static boolean encerrarElos(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return false;
        CombatITService.encerrar(p);
        return true;
    }

    /** Encerra os elos de todos os jogadores online e limpa o registro de elos. */
    public static void encerrarTodos() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        for (ServerPlayer p : s.m_6846_().m_11314_()) CombatITService.encerrar(p);
        // The registry is cleared only after every online player's links are ended. With no
        // server, neither step runs.
        CombatITService.ELOS.limpar();
    }

    /** {@code true} se os dois estão online e são parceiros de elo. */
    public static boolean emCombateCom(String nomeA, String nomeB) {
        ServerPlayer a = jogador(nomeA), b = jogador(nomeB);
        // Both names must resolve to online players before the partner check runs, so one offline
        // player gives false.
        return a != null && b != null && CombatITService.ehParceiro(a, b);
    }

    /** Quantidade de parceiros de elo de {@code nome} (0 se não está online). */
    public static int parceiros(String nome) {
        ServerPlayer p = jogador(nome);
        return p == null ? 0 : CombatITService.parceiros(p).size();
    }

    /**
     * Encerra os elos buscando o jogador por UUID.
     *
     * @return {@code false} se o UUID é inválido ou o jogador não está online.
     */
    public static boolean encerrarElosUuid(String uuid) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null || uuid == null) return false;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text. The catch below
            // turns that into false, and the text is trimmed before parsing.
            ServerPlayer p = s.m_6846_().m_11259_(UUID.fromString(uuid.trim()));
            if (p == null) return false;
            CombatITService.encerrar(p);
            return true;
        } catch (IllegalArgumentException ignore) { /* uuid inválido */ }
        return false;
    }

    private static ServerPlayer jogador(String nome) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // A null or blank name returns null without a lookup. The name is trimmed first, so
        // surrounding spaces do not cause a miss.
        return s == null || nome == null || nome.isBlank() ? null : s.m_6846_().m_11255_(nome.trim());
    }
}
