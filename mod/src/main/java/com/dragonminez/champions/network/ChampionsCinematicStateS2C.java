/*
 * Carries a cinematic's state from server to client: session, phase, timing, attacker and victim
 * poses, teleport data, scene anchor and axis, and the trailing diretor and ato values. The
 * convenience constructors each supply one missing trailing value and delegate to the next.
 * Decoding mirrors encode field by field, and handle passes the decoded record to
 * ChampionsCinematicClientState.accept on the client thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCinematicClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsCinematicStateS2C(UUID session, String phase, int elapsedTicks, int durationTicks,
		int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition,
		float attackerYaw, float attackerPitch, int victimEntityId, UUID victimUuid,
		Vec3 victimPosition, float victimYaw, float victimPitch, boolean active,
		String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom, Vec3 sceneAnchor,
		Vec3 sceneAxis, boolean temporarySsj, int diretor, int ato) {
	/**
	 * Shared by encode and the decoding constructor, so the phase limit on write and read always
	 * match.
	 */
	private static final int MAX_PHASE_LENGTH = 48;

	/** Compatibilidade: sem ato (0). */
	public ChampionsCinematicStateS2C(UUID session, String phase, int elapsedTicks, int durationTicks,
			int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition,
			float attackerYaw, float attackerPitch, int victimEntityId, UUID victimUuid,
			Vec3 victimPosition, float victimYaw, float victimPitch, boolean active,
			String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom, Vec3 sceneAnchor,
			Vec3 sceneAxis, boolean temporarySsj, int diretor) {
		// Fills ato with 0 and reaches the canonical constructor.
		this(session, phase, elapsedTicks, durationTicks, attackerEntityId, attackerUuid, attackerPosition,
				attackerYaw, attackerPitch, victimEntityId, victimUuid, victimPosition, victimYaw,
				victimPitch, active, definitionId, startedAt, teleportSerial, teleportFrom, sceneAnchor,
				sceneAxis, temporarySsj, diretor, 0);
	}

	/** Compatibilidade: diretor padrão (511). */
	public ChampionsCinematicStateS2C(UUID session, String phase, int elapsedTicks, int durationTicks,
			int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition,
			float attackerYaw, float attackerPitch, int victimEntityId, UUID victimUuid,
			Vec3 victimPosition, float victimYaw, float victimPitch, boolean active,
			String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom, Vec3 sceneAnchor,
			Vec3 sceneAxis, boolean temporarySsj) {
		// Fills diretor with 511, then goes through the constructor above, which also sets ato to
		// 0.
		this(session, phase, elapsedTicks, durationTicks, attackerEntityId, attackerUuid, attackerPosition,
				attackerYaw, attackerPitch, victimEntityId, victimUuid, victimPosition, victimYaw,
				victimPitch, active, definitionId, startedAt, teleportSerial, teleportFrom, sceneAnchor,
				sceneAxis, temporarySsj, 511);
	}

	/** Compatibilidade: sem SSJ temporário. */
	public ChampionsCinematicStateS2C(UUID session, String phase, int elapsedTicks, int durationTicks,
			int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition,
			float attackerYaw, float attackerPitch, int victimEntityId, UUID victimUuid,
			Vec3 victimPosition, float victimYaw, float victimPitch, boolean active,
			String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom, Vec3 sceneAnchor,
			Vec3 sceneAxis) {
		// Sets temporarySsj to false and continues down the same chain, ending with diretor 511
		// and ato 0.
		this(session, phase, elapsedTicks, durationTicks, attackerEntityId, attackerUuid, attackerPosition,
				attackerYaw, attackerPitch, victimEntityId, victimUuid, victimPosition, victimYaw,
				victimPitch, active, definitionId, startedAt, teleportSerial, teleportFrom, sceneAnchor,
				sceneAxis, false);
	}

	/** Compatibilidade: âncora na vítima e eixo do atacante para a vítima (ou X se coincidem). */
	public ChampionsCinematicStateS2C(UUID session, String phase, int elapsedTicks, int durationTicks,
			int attackerEntityId, UUID attackerUuid, Vec3 attackerPosition,
			float attackerYaw, float attackerPitch, int victimEntityId, UUID victimUuid,
			Vec3 victimPosition, float victimYaw, float victimPitch, boolean active,
			String definitionId, long startedAt, int teleportSerial, Vec3 teleportFrom) {
		// sceneAnchor becomes the victim position. sceneAxis is derived from victim minus
		// attacker. If that difference measures below 1.0E-8, the positions are treated as
		// coinciding and the axis is (1, 0, 0). For example, attacker and victim both at (0, 64,
		// 0) give a zero difference and therefore the X axis.
		this(session, phase, elapsedTicks, durationTicks, attackerEntityId, attackerUuid, attackerPosition,
				attackerYaw, attackerPitch, victimEntityId, victimUuid, victimPosition, victimYaw,
				victimPitch, active, definitionId, startedAt, teleportSerial, teleportFrom, victimPosition,
				victimPosition.m_82546_(attackerPosition).m_82556_() < 1.0E-8D
						? new Vec3(1.0D, 0.0D, 0.0D) : victimPosition.m_82546_(attackerPosition).m_82541_());
	}

	public ChampionsCinematicStateS2C(FriendlyByteBuf buffer) {
		// Reads fields in exactly the order encode writes them. diretor and ato are read only
		// while bytes remain, defaulting to 511 and 0 otherwise. diretor keeps only its low 16
		// bits, so 70000 is read as 4464.
		this(buffer.m_130259_(), buffer.m_130136_(MAX_PHASE_LENGTH), buffer.m_130242_(), buffer.m_130242_(),
				buffer.m_130242_(), buffer.m_130259_(), readVec3(buffer), buffer.readFloat(), buffer.readFloat(),
				buffer.m_130242_(), buffer.m_130259_(), readVec3(buffer), buffer.readFloat(),
				buffer.readFloat(), buffer.readBoolean(), buffer.m_130136_(64), buffer.readLong(),
				buffer.m_130242_(), readVec3(buffer), readVec3(buffer), readVec3(buffer),
				buffer.readBoolean(),
				buffer.isReadable() ? (buffer.m_130242_() & 0xFFFF) : 511,
				buffer.isReadable() ? buffer.m_130242_() : 0);
	}

	public static void encode(ChampionsCinematicStateS2C packet, FriendlyByteBuf buffer) {
		buffer.m_130077_(packet.session());
		// A null phase is sent as an empty string, so the reader always finds a string at this
		// position.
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
		// encode always writes diretor and ato, so its own packets never hit the decoder's
		// fallback values.
		buffer.m_130130_(packet.diretor());
		buffer.m_130130_(packet.ato());
	}

	public static void handle(ChampionsCinematicStateS2C packet, Supplier<NetworkEvent.Context> context) {
		// The state is applied inside enqueueWork, so ChampionsCinematicClientState is touched on
		// the client thread rather than the network thread.
		context.get().enqueueWork(() -> ChampionsCinematicClientState.accept(packet));
		context.get().setPacketHandled(true);
	}

	private static Vec3 readVec3(FriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
		// A null vector is replaced by the Vec3.f_82478_ constant, so three doubles are always
		// written and the fixed layout readVec3 expects stays aligned.
		Vec3 safe = value == null ? Vec3.f_82478_ : value;
		buffer.writeDouble(safe.f_82479_);
		buffer.writeDouble(safe.f_82480_);
		buffer.writeDouble(safe.f_82481_);
	}
}
