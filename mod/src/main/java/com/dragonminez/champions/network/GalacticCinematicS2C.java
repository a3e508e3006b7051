/*
 * Passes a cinematic plan string, with an id and a phase, to the client. encode and the buffer
 * constructor use the same field order (id, phase, plan) and the same MAX limit for the plan, and
 * handle runs GalacticCinematicClient.accept only on the client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GalacticCinematicS2C(long id, int phase, String plan) {

	public static final int START = 0;
	public static final int END = 1;
	public static final int CANCEL = 2;
	public static final int AMBIENTE = 3;
	public static final int FIM_ORBITA = 4;
	/**
	 * MAX is given as the string limit on both write and read, so both sides must agree on this
	 * value.
	 */
	public static final int MAX = 32767;

	public GalacticCinematicS2C(FriendlyByteBuf buf) {
		this(buf.readLong(), buf.m_130242_(), buf.m_130136_(MAX));
	}

	public static void encode(GalacticCinematicS2C packet, FriendlyByteBuf buf) {
		buf.writeLong(packet.id);
		buf.m_130130_(packet.phase);
		// A null plan is written as an empty string.
		buf.m_130072_(packet.plan == null ? "" : packet.plan, MAX);
	}

	public static void handle(GalacticCinematicS2C packet, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context ctx = context.get();
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> GalacticCinematicClient.accept(packet)));
		ctx.setPacketHandled(true);
	}
}
