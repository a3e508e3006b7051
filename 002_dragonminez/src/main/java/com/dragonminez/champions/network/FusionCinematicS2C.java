/*
 * Carries one step of a two-player fusion cinematic from server to client. encode writes the id,
 * type, phase, three entity ids, a centre point, yaw, name, colour and two earring values in a
 * fixed order, and the buffer constructor reads them back in that same order. handle queues
 * FusionCinematicClient.accept on the receiving thread and runs it only on the client side.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.fusion.client.FusionCinematicClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FusionCinematicS2C(long id, int type, int phase, int leftId, int rightId, int leaderId, double cx,
		double cy, double cz, float yaw, String fusionName, int color, int earringLeader, int earringPartner) {
	/**
	 * These are values for the type field; the START to CANCEL block below is a separate set of
	 * values sent in phase.
	 */
	public static final int METAMORU = 0;
	public static final int POTARA = 1;

	public static final int START = 0;
	public static final int CONTACT = 1;
	public static final int FUSE = 2;
	public static final int END = 3;
	public static final int CANCEL = 4;

	/**
	 * Java evaluates the this(...) arguments left to right, so the reads happen in exactly the
	 * order encode writes them; moving one argument would shift every later field.
	 */
	public FusionCinematicS2C(FriendlyByteBuf buf) {
		this(buf.readLong(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
				buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
				buf.m_130136_(64), buf.readInt(), buf.readInt(), buf.readInt());
	}

	public static void encode(FusionCinematicS2C p, FriendlyByteBuf buf) {
		buf.writeLong(p.id);
		buf.m_130130_(p.type);
		buf.m_130130_(p.phase);
		buf.m_130130_(p.leftId);
		buf.m_130130_(p.rightId);
		buf.m_130130_(p.leaderId);
		buf.writeDouble(p.cx);
		buf.writeDouble(p.cy);
		buf.writeDouble(p.cz);
		buf.writeFloat(p.yaw);
		buf.m_130072_(p.fusionName, 64);
		buf.writeInt(p.color);
		buf.writeInt(p.earringLeader);
		buf.writeInt(p.earringPartner);
	}

	/**
	 * The packet is marked handled at once, before the queued client work has run.
	 */
	public static void handle(FusionCinematicS2C p, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FusionCinematicClient.accept(p)));
		context.setPacketHandled(true);
	}
}
