/*
 * Tells the client where an entity stands at one beat of a Flow session: position as three
 * doubles, with yaw and pitch as floats. The buffer constructor reads the fields back in exactly
 * the order encode writes them, and handle queues the message for
 * ChampionsFlowPresentation.accept.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsFlowPresentation;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** One Flow beat: the entity's new position and rotation within a Flow session. */
public record ChampionsFlowTeleportS2C(
        UUID session,
        int beat,
        int entityId,
        UUID entityUuid,
        Vec3 position,
        float yaw,
        float pitch
) {
    /**
     * The reads are positional, so any change to the field order in encode must be mirrored here.
     */
    public ChampionsFlowTeleportS2C(FriendlyByteBuf buffer) {
        this(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(),
                buffer.readFloat());
    }

    public static void encode(ChampionsFlowTeleportS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.session);
        buffer.m_130130_(message.beat);
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.entityUuid);
        // The three coordinates are written in the same order the Vec3 constructor above rebuilds
        // them.
        buffer.writeDouble(message.position.f_82479_);
        buffer.writeDouble(message.position.f_82480_);
        buffer.writeDouble(message.position.f_82481_);
        buffer.writeFloat(message.yaw);
        buffer.writeFloat(message.pitch);
    }

    public static void handle(ChampionsFlowTeleportS2C message, Supplier<NetworkEvent.Context> supplier) {
        // enqueueWork hands the presentation update to the queued work instead of running it in
        // the packet callback.
        supplier.get().enqueueWork(() -> ChampionsFlowPresentation.accept(message));
        supplier.get().setPacketHandled(true);
    }
}
