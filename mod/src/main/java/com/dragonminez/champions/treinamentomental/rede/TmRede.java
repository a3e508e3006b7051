/*
 * Static senders over NetworkHandler that silently drop the message when it or its target is null.
 */
package com.dragonminez.champions.treinamentomental.rede;

import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class TmRede {

    private TmRede() {}

    public static void paraJogador(Object msg, ServerPlayer jogador) {
        if (msg != null && jogador != null) NetworkHandler.sendToPlayer(msg, jogador);
    }

    public static void paraQuemVe(Object msg, Entity entidade) {
        if (msg != null && entidade != null) NetworkHandler.sendToTrackingEntityAndSelf(msg, entidade);
    }

    public static void paraServidor(Object msg) {
        // Sending is also skipped while NetworkHandler.INSTANCE is null.
        if (msg != null && NetworkHandler.INSTANCE != null) NetworkHandler.sendToServer(msg);
    }
}
