/*
 * Describes one step of a dash clash between two entities for client presentation. It carries a
 * session, both entity ids, an event, a small value and side, a serial, a centre point and a yaw.
 * Unlike the editor packets, encode and handle are static and take the packet explicitly. encode
 * clamps fields and replaces null or non-finite fields with defaults, so the decoding constructor
 * always reads a well-formed packet. handle queues the packet to DashClashAnimationClient.accept
 * on the main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.DashClashAnimationClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record DashClashPresentationS2C(UUID sessionId, int firstId, int secondId,
                                       Event event, int value, int side, int serial, Vec3 center,
                                       float yaw) {

    public enum Event {
        START,
        EXCHANGE,
        RESOLVE,
        END,
        IMPACT,
        CANCEL
    }

    /**
     * The event is read as an unsigned byte, but value and side are read as signed bytes, so the
     * -1 that encode may write for them comes back as -1.
     */
    public DashClashPresentationS2C(FriendlyByteBuf buffer) {
        this(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                enumAt(buffer.readUnsignedByte()),
                buffer.readByte(),
                buffer.readByte(),
                buffer.m_130242_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat()
        );
    }

    public static void encode(DashClashPresentationS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId == null ? new UUID(0L, 0L) : packet.sessionId);
        buffer.m_130130_(packet.firstId);
        buffer.m_130130_(packet.secondId);
        // A null event is sent as CANCEL, the same fallback that enumAt uses for unknown ordinals.
        buffer.writeByte(packet.event == null ? Event.CANCEL.ordinal() : packet.event.ordinal());
        // value is clamped to -1..2, so 5 becomes 2 and -3 becomes -1; side is clamped to -1..1
        // below.
        buffer.writeByte(Math.max(-1, Math.min(2, packet.value)));
        buffer.writeByte(Math.max(-1, Math.min(1, packet.side)));
        // Negative serials are sent as 0.
        buffer.m_130130_(Math.max(0, packet.serial));
        Vec3 center = packet.center == null ? Vec3.f_82478_ : packet.center;
        buffer.writeDouble(center.f_82479_);
        buffer.writeDouble(center.f_82480_);
        buffer.writeDouble(center.f_82481_);
        // A NaN or infinite yaw is sent as 0.
        buffer.writeFloat(Float.isFinite(packet.yaw) ? packet.yaw : 0.0F);
    }

    public static void handle(DashClashPresentationS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DashClashAnimationClient.accept(packet));
        context.setPacketHandled(true);
    }

    /**
     * Ordinals outside 0..5, such as 6 or 255, map to CANCEL instead of throwing.
     */
    private static Event enumAt(int ordinal) {
        Event[] values = Event.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Event.CANCEL;
    }
}
