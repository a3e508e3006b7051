/*
 * Sends a ChampionsVisualS2C to one server player through NetworkHandler, skipping the send when
 * the player is null or NetworkHandler.INSTANCE is unset.
 */
package com.dragonminez.champions.network;

import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsVisualNetwork {
    private ChampionsVisualNetwork() {
    }

    public static void send(ServerPlayer player, ChampionsVisualS2C message) {
        if (player != null && NetworkHandler.INSTANCE != null) {
            NetworkHandler.sendToPlayer(message, player);
        }
    }
}
