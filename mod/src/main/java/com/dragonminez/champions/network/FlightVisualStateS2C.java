/*
 * Relays another entity's fast-flight state from server to client. The entity is named by its id,
 * and a flag says whether space navigation is moving it. The handler queues the update for
 * RemoteFlightVisualState, and the DistExecutor guard keeps that client class from being reached
 * outside the client dist.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.RemoteFlightVisualState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The fast-flight state of another entity: flag, direction, and whether space navigation moves it.
 */
public record FlightVisualStateS2C(int entityId, boolean fast, float x, float y, float z, boolean navigating) {

    /** A state reported by the player itself, not by navigation. */
    public FlightVisualStateS2C(int entityId, boolean fast, float x, float y, float z) {
        // The short form always sets navigating to false.
        this(entityId, fast, x, y, z, false);
    }

    public FlightVisualStateS2C(FriendlyByteBuf b) {
        // The read order must match encode: entity id, flag, three direction floats, then the
        // navigating flag last.
        this(b.m_130242_(), b.readBoolean(), b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean());
    }

    public static void encode(FlightVisualStateS2C p, FriendlyByteBuf b) {
        b.m_130130_(p.entityId);
        b.writeBoolean(p.fast);
        b.writeFloat(p.x);
        b.writeFloat(p.y);
        b.writeFloat(p.z);
        b.writeBoolean(p.navigating);
    }

    public static void handle(FlightVisualStateS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The work is enqueued so the client state changes on the main thread, not on the network
        // thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RemoteFlightVisualState.accept(p)));
        ctx.setPacketHandled(true);
    }
}
