package com.dragonminez.champions.desafios.rede;

import com.dragonminez.champions.desafios.servidor.DsService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Pedido do jogador ao servidor (escolher, pular cena, pronto, fechar resultado,
 * sair), com um argumento e um número de sequência. Quem trata é
 * {@link DsService#pedido}.
 */
public record DsPedidoC2S(byte acao, String arg, int seq) {

	public static final byte ESCOLHER = 0;
	public static final byte PULAR_CENA = 1;
	public static final byte PRONTO = 2;
	public static final byte FECHAR_RESULTADO = 3;
	public static final byte SAIR = 4;

	/** Teto do argumento no pacote. */
	public static final int ARG_MAX = 64;

	/**
	 * arg is read with the same ARG_MAX that encode uses; acao and seq go to DsService.pedido
	 * unchecked.
	 */
	public DsPedidoC2S(FriendlyByteBuf b) {
		this(b.readByte(), b.m_130136_(ARG_MAX), b.readInt());
	}

	public void encode(FriendlyByteBuf b) {
		b.writeByte(acao);
		b.m_130072_(DsRede.s(arg, ARG_MAX), ARG_MAX);
		b.writeInt(seq);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context c = ctx.get();
		c.enqueueWork(() -> {
			// With no sender there is no player to act for, so the request is dropped.
			ServerPlayer sender = c.getSender();
			if (sender != null) DsService.pedido(sender, acao, arg, seq);
		});
		// Marked handled at once; the work itself runs later, on the main thread.
		c.setPacketHandled(true);
	}
}
