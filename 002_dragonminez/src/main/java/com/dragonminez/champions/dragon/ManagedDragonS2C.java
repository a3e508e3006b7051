/*
 * Carries one Shenlong ritual state from server to client: dimension name, shrine position,
 * elapsed time, phase name, facing yaw and summoner entity id. encode writes the fields in a fixed
 * order, decode reads them back in that same order, and handle passes the record to
 * ManagedDragonPresentation on the network context's work queue.
 */
package com.dragonminez.champions.dragon;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server-to-client packet carrying the Shenlong ritual presentation state. */
public record ManagedDragonS2C(String dimension, BlockPos position, long elapsed,
                               String phase, float facingYaw, int summoner) {
    /** No facing and no summoner. */
    public ManagedDragonS2C(String dimension, BlockPos position, long elapsed,
                            String phase) {
        this(dimension, position, elapsed, phase, 0.0F, -1);
    }

    /** No summoner. */
    public ManagedDragonS2C(String dimension, BlockPos position, long elapsed,
                            String phase, float facingYaw) {
        this(dimension, position, elapsed, phase, facingYaw, -1);
    }

    public ManagedDragonS2C {
        // Non-finite yaws become 0, and finite ones keep their sign under %, so 370 becomes 10 and
        // -370 becomes -10.
        facingYaw = Float.isFinite(facingYaw) ? facingYaw % 360.0F : 0.0F;
    }

    public static void encode(ManagedDragonS2C packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.dimension, 128);
        buf.m_130064_(packet.position);
        buf.writeLong(packet.elapsed);
        buf.m_130072_(packet.phase, 24);
        buf.writeFloat(packet.facingYaw);
        // Shifted up by one so the -1 no-summoner value is written as 0; decode subtracts the one
        // again.
        buf.m_130130_(packet.summoner + 1);
    }

    public static ManagedDragonS2C decode(FriendlyByteBuf buf) {
        // Elapsed is clamped to 0..90000 on arrival, and the string limits 128 and 24 match the
        // ones encode uses.
        return new ManagedDragonS2C(buf.m_130136_(128), buf.m_130135_(),
                Math.max(0L, Math.min(90_000L, buf.readLong())), buf.m_130136_(24),
                buf.readFloat(), buf.m_130242_() - 1);
    }

    public static void handle(ManagedDragonS2C packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> ManagedDragonPresentation.accept(packet));
        ctx.setPacketHandled(true);
    }
}
