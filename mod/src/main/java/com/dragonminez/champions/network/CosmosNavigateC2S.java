/*
 * Asks the server to start navigating the sending player toward the cosmic body with the given id
 * and generation, or to cancel navigation when the id is empty. The id and UUID are written and
 * read in the same order. handle runs on the server thread and ignores messages that have no
 * sender.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.cosmos.CosmosNavigationService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CosmosNavigateC2S(String bodyId, UUID generation) {
    public CosmosNavigateC2S(FriendlyByteBuf b) {
        this(b.m_130136_(128), b.m_130259_());
    }

    public static void encode(CosmosNavigateC2S p, FriendlyByteBuf b) {
        b.m_130072_(p.bodyId, 128);
        b.m_130077_(p.generation);
    }

    public static void handle(CosmosNavigateC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (p.bodyId.isEmpty()) CosmosNavigationService.cancel(player);
            else CosmosNavigationService.request(player, p.bodyId, p.generation);
        });
        ctx.setPacketHandled(true);
    }
}
