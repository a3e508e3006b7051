/*
 * Carries a client's dailies request to the server as an action code, a nonce and an index; the
 * compact constructor normalizes every instance, encode and the buffer constructor keep the same
 * field order, and handle throttles each player before queueing DiariasServico.receber.
 */
package com.dragonminez.champions.diarias.rede;

import com.dragonminez.champions.diarias.DiariasServico;
import com.dragonminez.common.network.PacketRateLimiter;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Cliente → servidor: pedir o estado (SYNC) ou agir sobre as diárias (resgate, troca, baús). */
public record DiariasAcaoC2S(byte acao, int nonce, int indice) {

	public static final byte SYNC = 0;
	public static final byte RESGATAR = 1;
	public static final byte TROCAR = 2;
	public static final byte BAU_SEMANAL = 3;
	public static final byte BAU_MENSAL = 4;

	/** Intervalos mínimos (ns) entre pacotes do mesmo jogador, separados por SYNC e ação. */
	private static final long SYNC_INTERVAL = 400_000_000L;
	private static final long ACAO_INTERVAL = 300_000_000L;

	public DiariasAcaoC2S {
		// Unknown codes, negative bytes included, fall back to SYNC, and indice is clamped to
		// 0..31, so 40 becomes 31 and -5 becomes 0.
		if (acao < SYNC || acao > BAU_MENSAL) acao = SYNC;
		indice = Math.max(0, Math.min(31, indice));
	}

	public DiariasAcaoC2S(FriendlyByteBuf buf) { this(buf.readByte(), buf.m_130242_(), buf.m_130242_()); }

	public static void encode(DiariasAcaoC2S packet, FriendlyByteBuf buf) {
		buf.writeByte(packet.acao); buf.m_130130_(packet.nonce); buf.m_130130_(packet.indice);
	}

	public static void handle(DiariasAcaoC2S packet, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		ServerPlayer sender = ctx.getSender();
		if (sender != null) {
			// SYNC and the other actions use separate limiter keys, so a state request never
			// spends the action budget; throttled packets are dropped silently but still marked
			// handled.
			boolean acao = packet.acao != SYNC;
			if (PacketRateLimiter.allow(sender.m_20148_(),
					acao ? "diariasAcao" : "diariasSync", System.nanoTime(), acao ? ACAO_INTERVAL : SYNC_INTERVAL)) {
				ctx.enqueueWork(() -> DiariasServico.receber(sender, packet));
			}
		}
		ctx.setPacketHandled(true);
	}
}
