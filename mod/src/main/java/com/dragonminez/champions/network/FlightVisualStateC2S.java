/*
 * Carries the local player's fast-flight flag and a float direction vector to the server, where
 * FlightVisualSyncService takes it on the server thread. The four fields are read back in exactly
 * the order encode writes them.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.flight.FlightVisualSyncService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The local player's fast-flight flag and flight direction, sent for the players watching it.
 */
public record FlightVisualStateC2S(boolean fast, float x, float y, float z) {

    public FlightVisualStateC2S(FriendlyByteBuf b) {
        this(b.readBoolean(), b.readFloat(), b.readFloat(), b.readFloat());
    }

    public static void encode(FlightVisualStateC2S p, FriendlyByteBuf b) {
        b.writeBoolean(p.fast);
        b.writeFloat(p.x);
        b.writeFloat(p.y);
        b.writeFloat(p.z);
    }

    public static void handle(FlightVisualStateC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The sender is taken from the context on the network thread, before the work is queued,
        // and is passed to the service without a null check.
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> FlightVisualSyncService.accept(player, p));
        ctx.setPacketHandled(true);
    }
}
