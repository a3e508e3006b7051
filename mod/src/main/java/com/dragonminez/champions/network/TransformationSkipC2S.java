/*
 * Tells the server that the sending player skipped the transformation presentation for one attempt
 * number. The handler forwards it to TransformationPresentationService.skip on the server thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.transformation.TransformationPresentationService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player skips the transformation presentation of the given attempt.
 */
public record TransformationSkipC2S(long attempt) {

    public TransformationSkipC2S(FriendlyByteBuf b) {
        this(b.readLong());
    }

    public static void encode(TransformationSkipC2S p, FriendlyByteBuf b) {
        b.writeLong(p.attempt);
    }

    public static void handle(TransformationSkipC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // Packets with no sending player are dropped, and the attempt number is forwarded as
            // received.
            if (player != null) TransformationPresentationService.skip(player, p.attempt);
        });
        ctx.setPacketHandled(true);
    }
}
