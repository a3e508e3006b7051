/*
 * Carries a radar page number from client to server. The handler runs the radar lookup for the
 * sending player on the server thread, and the answer goes back as a separate catalog packet.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.cosmos.CosmosNavigationService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Request for one page of the radar catalog, answered with a CosmosRadarCatalogS2C.
 */
public record CosmosRadarRequestC2S(int page) {

    public CosmosRadarRequestC2S(FriendlyByteBuf b) {
        // Reads the page with the same int encoding that encode uses to write it.
        this(b.m_130242_());
    }

    public static void encode(CosmosRadarRequestC2S p, FriendlyByteBuf b) {
        b.m_130130_(p.page);
    }

    public static void handle(CosmosRadarRequestC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A negative page from the client is clamped to 0 here, and a packet with no sending
            // player does nothing.
            if (player != null) CosmosNavigationService.radar(player, Math.max(0, p.page));
        });
        ctx.setPacketHandled(true);
    }
}
