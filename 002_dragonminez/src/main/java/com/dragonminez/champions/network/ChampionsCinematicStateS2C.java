/*
 * Carries a snapshot of a cinematic between an attacker and a victim from server to client:
 * session and phase, tick timing, each side's entity id, UUID, position and view angles, plus an
 * active flag, definition id, start time, teleport serial and origin, a scene anchor and axis, and
 * temporarySsj. The canonical form holds all 22 components; two shorter constructors fill the
 * trailing ones with defaults, and the buffer constructor mirrors encode field for field. handle
 * queues the packet for ChampionsCinematicClientState.accept on the client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCinematicClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsCinematicStateS2C(
        UUID session, String phase, int elapsedTicks, int durationTicks,
        int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition, float attackerYaw, float attackerPitch,
        int victimEntityId, UUID victimUuid, Vec3 victimPosition, float victimYaw, float victimPitch,
        boolean active, String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom,
        Vec3 sceneAnchor, Vec3 sceneAxis, boolean temporarySsj) {

    /**
     * Length limit for the phase string, used by both encode and the reading constructor so the
     * two stay in step.
     */
    private static final int MAX_PHASE_LENGTH = 48;

    /**
     * For callers that already have a scene anchor and axis; temporarySsj defaults to false.
     */
    public ChampionsCinematicStateS2C(
            UUID session, String phase, int elapsedTicks, int durationTicks,
            int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition, float attackerYaw, float attackerPitch,
            int victimEntityId, UUID victimUuid, Vec3 victimPosition, float victimYaw, float victimPitch,
            boolean active, String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom,
            Vec3 sceneAnchor, Vec3 sceneAxis
    ) {
        this(session, phase, elapsedTicks, durationTicks,
                attackerEntityId, attackerUuid, attackerPosition, attackerYaw, attackerPitch,
                victimEntityId, victimUuid, victimPosition, victimYaw, victimPitch,
                active, definitionId, startedAt, teleportSerial, teleportFrom,
                sceneAnchor, sceneAxis, false);
    }

    /**
     * For callers with no scene data: the anchor becomes the victim position, the axis is derived
     * from the two positions, and temporarySsj ends up false through the 21-argument constructor.
     */
    public ChampionsCinematicStateS2C(
            UUID session, String phase, int elapsedTicks, int durationTicks,
            int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition, float attackerYaw, float attackerPitch,
            int victimEntityId, UUID victimUuid, Vec3 victimPosition, float victimYaw, float victimPitch,
            boolean active, String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom
    ) {
        // The axis is computed from the victim position relative to the attacker; when the
        // magnitude test against 1.0E-8 finds the two practically coinciding, it falls back to
        // unit X (1, 0, 0) so there is always a direction.
        this(session, phase, elapsedTicks, durationTicks,
                attackerEntityId, attackerUuid, attackerPosition, attackerYaw, attackerPitch,
                victimEntityId, victimUuid, victimPosition, victimYaw, victimPitch,
                active, definitionId, startedAt, teleportSerial, teleportFrom,
                victimPosition, victimPosition.m_82546_(attackerPosition).m_82556_() < 1.0E-8D
                        ? new Vec3(1.0D, 0.0D, 0.0D) : victimPosition.m_82546_(attackerPosition).m_82541_());
    }

    /**
     * Reads fields in exactly the order encode writes them; changing one without the other
     * misreads every later field. definitionId uses the same limit of 64 that encode writes with.
     */
    public ChampionsCinematicStateS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(),
                buffer.m_130136_(MAX_PHASE_LENGTH),
                buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130259_(), readVec3(buffer), buffer.readFloat(), buffer.readFloat(),
                buffer.m_130242_(), buffer.m_130259_(), readVec3(buffer), buffer.readFloat(), buffer.readFloat(),
                buffer.readBoolean(), buffer.m_130136_(64), buffer.readLong(), buffer.m_130242_(),
                readVec3(buffer), readVec3(buffer), readVec3(buffer), buffer.readBoolean());
    }

    public static void encode(ChampionsCinematicStateS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.session());
        // A null phase goes out as an empty string, so the client receives "" here rather than
        // null.
        buffer.m_130072_(packet.phase() == null ? "" : packet.phase(), MAX_PHASE_LENGTH);
        buffer.m_130130_(packet.elapsedTicks());
        buffer.m_130130_(packet.durationTicks());
        buffer.m_130130_(packet.attackerEntityId());
        buffer.m_130077_(packet.attackerUuid());
        writeVec3(buffer, packet.attackerPosition());
        buffer.writeFloat(packet.attackerYaw());
        buffer.writeFloat(packet.attackerPitch());
        buffer.m_130130_(packet.victimEntityId());
        buffer.m_130077_(packet.victimUuid());
        writeVec3(buffer, packet.victimPosition());
        buffer.writeFloat(packet.victimYaw());
        buffer.writeFloat(packet.victimPitch());
        buffer.writeBoolean(packet.active());
        buffer.m_130072_(packet.definitionId(), 64);
        buffer.writeLong(packet.startedAt());
        buffer.m_130130_(packet.teleportSerial());
        writeVec3(buffer, packet.teleportFrom());
        writeVec3(buffer, packet.sceneAnchor());
        writeVec3(buffer, packet.sceneAxis());
        buffer.writeBoolean(packet.temporarySsj());
    }

    /**
     * Only queues the work so accept runs on the main thread rather than the network thread; the
     * packet is marked handled immediately.
     */
    public static void handle(ChampionsCinematicStateS2C packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ChampionsCinematicClientState.accept(packet));
        context.get().setPacketHandled(true);
    }

    /**
     * Reads three doubles in x, y, z order, the layout writeVec3 produces.
     */
    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        // A null vector is written as Vec3.f_82478_, so three doubles are always present and the
        // reader stays aligned; the client sees that vector instead of null.
        Vec3 position = value == null ? Vec3.f_82478_ : value;
        buffer.writeDouble(position.f_82479_);
        buffer.writeDouble(position.f_82480_);
        buffer.writeDouble(position.f_82481_);
    }
}
