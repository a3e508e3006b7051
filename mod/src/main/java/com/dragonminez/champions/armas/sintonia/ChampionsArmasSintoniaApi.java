package com.dragonminez.champions.armas.sintonia;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** API pública da Maestria (Armas & Sintonia). */
public final class ChampionsArmasSintoniaApi {
    private ChampionsArmasSintoniaApi() {}

    public static void setMaestria(String nome, Number rank) {
        // Null name or rank is ignored silently. Fractional ranks truncate toward zero (2.9 -> 2).
        if (nome == null || rank == null) return;
        ArmasSintoniaServidor.definirMaestria(nome, rank.intValue());
    }

    /** Se o recurso Armas & Sintonia está ligado. */
    public static boolean ativo() {
        return ArmasSintoniaConfig.atual().ativo();
    }

    /** Resumo server-side do jogador em texto. Vazio se não há servidor ou o jogador está offline. */
    public static String descrever(String nome) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Looks up an online player by exact name. Without a server, name or player, the result is
        // "".
        ServerPlayer jogador = (server != null && nome != null) ? server.m_6846_().m_11255_(nome) : null;
        return jogador == null ? "" : ArmasSintoniaServidor.descrever(jogador);
    }
}
