/*
 * Carries a micro-dash request from client to server: a sequence byte, two axis floats, a
 * direction pair and a small v code. handle queues work on the server thread, sanitises the packet
 * with saneado, and then passes it to MicroDashServico.receber for the sending player.
 */
package com.dragonminez.champions.microdash;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record MicroDashC2S(int seq, float x, float z, float dx, float dz, int v) {

	// Construtor sem v: usa v = 0
	public MicroDashC2S(int seq, float x, float z, float dx, float dz) {
		this(seq, x, z, dx, dz, 0);
	}

	/**
	 * The trailing v byte is optional on read, so a buffer that ends after the four floats still
	 * decodes, with v = 0.
	 */
	public MicroDashC2S(FriendlyByteBuf buf) {
		this(
				buf.readUnsignedByte(),
				buf.readFloat(),
				buf.readFloat(),
				buf.readFloat(),
				buf.readFloat(),
				buf.isReadable() ? (int) buf.readUnsignedByte() : 0);
	}

	public static void encode(MicroDashC2S pacote, FriendlyByteBuf buf) {
		buf.writeByte(pacote.seq & 0xFF);
		buf.writeFloat(pacote.x);
		buf.writeFloat(pacote.z);
		buf.writeFloat(pacote.dx);
		buf.writeFloat(pacote.dz);
		buf.writeByte(pacote.v & 0x3);
	}

	public MicroDashC2S saneado() {
		float sx = MicroDashRegras.eixo(x);
		float sz = MicroDashRegras.eixo(z);
		float ex = Float.isFinite(dx) ? dx : 0.0F;
		float ez = Float.isFinite(dz) ? dz : 0.0F;
		double len = Math.sqrt(ex * ex + ez * ez);
		// A direction shorter than 0.001 or longer than 4 becomes (0,0); any other is scaled to
		// unit length, e.g. (1,1) has length 1.414 and becomes (0.707,0.707).
		if (len < 1.0E-3 || len > 4.0) { ex = 0.0F; ez = 0.0F; }
		else { ex /= (float) len; ez /= (float) len; }
		return new MicroDashC2S(seq & 0xFF, sx, sz, ex, ez,
				(v == 1 || v == 2) ? v : 0);
	}

	public static void handle(MicroDashC2S pacote, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer player = ctx.getSender();
			if (player != null) {
				MicroDashServico.receber(player, pacote.saneado());
			}
		});
		ctx.setPacketHandled(true);
	}
}
