/*
 * Carries three doubles from server to client. encode writes x, y and z in that order, and decode
 * reads them back in the same order into the constructor, so the two must change together. handle
 * queues the client-side call on the main thread.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The velocity the server launched the receiving player at, for the client to fly the knockback
 * itself. A zero vector ends the knockback flight.
 */
public class KnockbackFlightS2C {
    private final double x;
    private final double y;
    private final double z;

    public KnockbackFlightS2C(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static void encode(KnockbackFlightS2C msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
    }

    public static KnockbackFlightS2C decode(FriendlyByteBuf buf) {
        return new KnockbackFlightS2C(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(KnockbackFlightS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientPacketHandler.handleKnockbackFlight(msg.x, msg.y, msg.z)
                )
        );
        // The packet is marked handled right after queueing, before the queued work runs. On a
        // dedicated server the queued task does nothing, because the client dist check fails
        // there.
        ctx.get().setPacketHandled(true);
    }
}
