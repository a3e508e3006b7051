/*
 * Tells the server that the sending player skipped the galactic cinematic with a given long id.
 * The handler forwards it to GalacticCinematicService on the server thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player skips the galactic cinematic with the given id.
 */
public record GalacticCinematicSkipC2S(long id) {

    public GalacticCinematicSkipC2S(FriendlyByteBuf b) {
        this(b.readLong());
    }

    public static void encode(GalacticCinematicSkipC2S p, FriendlyByteBuf b) {
        b.writeLong(p.id);
    }

    public static void handle(GalacticCinematicSkipC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // Packets without a sending player are dropped, and the id is passed on as received,
            // with no check here.
            if (player != null) GalacticCinematicService.skip(player, p.id);
        });
        ctx.setPacketHandled(true);
    }
}
