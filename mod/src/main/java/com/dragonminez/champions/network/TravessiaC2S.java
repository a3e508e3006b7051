/*
 * Lets a client ask the server to act on the crossing named by id. On the main thread, PULAR calls
 * TravessiaService.pular and INICIO_C calls TravessiaService.inicioC for the sending player.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.cosmos.travessia.TravessiaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TravessiaC2S(long id, int tipo) {
	public static final int PULAR = 0;
	public static final int INICIO_C = 1;

	public TravessiaC2S(FriendlyByteBuf buf) {
		this(buf.readLong(), buf.m_130242_());
	}

	public static void encode(TravessiaC2S packet, FriendlyByteBuf buf) {
		buf.writeLong(packet.id);
		buf.m_130130_(packet.tipo);
	}

	public static void handle(TravessiaC2S packet, Supplier<NetworkEvent.Context> contexto) {
		NetworkEvent.Context context = contexto.get();
		context.enqueueWork(() -> {
			ServerPlayer jogador = context.getSender();
			// A packet with no server player as sender is dropped.
			if (jogador == null) return;

			// Only the two known tipo values act; any other value does nothing.
			if (packet.tipo == PULAR) {
				TravessiaService.pular(jogador, packet.id);
			} else if (packet.tipo == INICIO_C) {
				TravessiaService.inicioC(jogador, packet.id);
			}
		});
		context.setPacketHandled(true);
	}
}
