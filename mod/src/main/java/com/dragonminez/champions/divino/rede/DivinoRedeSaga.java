/*
 * Carries three game messages over a Forge SimpleChannel. The client sends two of them to the
 * server (Habilidade and Troca), and the server sends one to the client (ConfigII). registrarEm
 * must run first, because until it stores the channel every send helper returns without sending.
 * On the server, a handler checks the sender and fields on the network thread, then queues the
 * call to the currently installed receiver. On the client, a ConfigII string reaches
 * receberConfigII, which keeps the latest value and passes it to each registered consumer. A
 * consumer that registers later gets that kept value immediately.
 */
package com.dragonminez.champions.divino.rede;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;

public final class DivinoRedeSaga {

	private DivinoRedeSaga() {
	}

	public static final int TIPO_HABILIDADE = 5;

	public static final int TIPO_CONFIG_II = 6;

	public static final int TIPO_TROCA = 7;

	public static final int APERTOU = 1;

	public static final int SOLTOU = 2;

	public static final int VAGA_1 = 1;

	public static final int VAGA_2 = 2;

	public interface ReceptorHabilidade {

		void receber(ServerPlayer player, int acao, int vaga, int direcao, int seq, long agora);
	}

	public interface ReceptorTroca {

		void receber(ServerPlayer player, int seq, long agora);
	}

	/**
	 * The default receivers are empty lambdas, so packets that arrive before an install are
	 * dropped without a null check. The fields are volatile so that a replacement is seen by the
	 * thread running the queued work.
	 */
	private static volatile ReceptorHabilidade habilidade = (p, a, v, d, s, t) -> {
	};
	private static volatile ReceptorTroca troca = (p, s, t) -> {
	};

	/**
	 * A copy-on-write list lets receberConfigII iterate while another thread adds a consumer.
	 */
	private static final CopyOnWriteArrayList<Consumer<String>> receptoresConfig = new CopyOnWriteArrayList<>();

	/**
	 * Null until the first ConfigII arrives, and never null after that, because null payloads are
	 * stored as "".
	 */
	private static volatile String ultimoConfig;

	/**
	 * Set only by registrarEm. While it is null, configII, habilidade and troca do nothing.
	 */
	private static SimpleChannel canal;

	/**
	 * The discriminators 5, 6 and 7 must be the same on client and server. Habilidade and Troca
	 * use consumerNetworkThread, so their handle methods validate and then call enqueueWork
	 * themselves.
	 */
	static void registrarEm(SimpleChannel canal) {
		canal.messageBuilder(Habilidade.class, TIPO_HABILIDADE, NetworkDirection.PLAY_TO_SERVER)
				.decoder(Habilidade::new).encoder(Habilidade::encode)
				.consumerNetworkThread(Habilidade::handle).add();
		canal.messageBuilder(ConfigII.class, TIPO_CONFIG_II, NetworkDirection.PLAY_TO_CLIENT)
				.decoder(ConfigII::new).encoder(ConfigII::encode)
				.consumerMainThread(ConfigII::handle).add();
		canal.messageBuilder(Troca.class, TIPO_TROCA, NetworkDirection.PLAY_TO_SERVER)
				.decoder(Troca::new).encoder(Troca::encode)
				.consumerNetworkThread(Troca::handle).add();
		DivinoRedeSaga.canal = canal;
	}

	public static void instalarHabilidade(ReceptorHabilidade r) {
		habilidade = Objects.requireNonNull(r);
	}

	public static void instalarTroca(ReceptorTroca r) {
		troca = Objects.requireNonNull(r);
	}

	public static void instalarConfigCliente(Consumer<String> r) {
		Objects.requireNonNull(r);
		// Registering the same consumer twice is ignored, and the second call does not replay the
		// kept value.
		if (!receptoresConfig.addIfAbsent(r)) return;
		String ult = ultimoConfig;
		// Replay covers a consumer installed after a payload arrived. It gets the payload at once
		// instead of waiting for the next packet.
		if (ult != null) entregar(r, ult);
	}

	public static String ultimoConfigII() {
		return ultimoConfig;
	}

	static void receberConfigII(String json) {
		String recorte = json == null ? "" : json;
		// The value is stored before the fan-out, so a consumer that registers during the loop
		// still has a value to replay.
		ultimoConfig = recorte;
		int ok = 0;
		// Delivery goes through entregar, so one consumer that throws does not stop the others. ok
		// counts only the deliveries that succeeded.
		for (Consumer<String> receptor : receptoresConfig) if (entregar(receptor, recorte)) ok++;
		try {
			LogManager.getLogger("dragonminez").info(
					"[sf1 rede] recorte (tipo {}) recebido: {} B, entregue a {}/{} receptor(es)",
					TIPO_CONFIG_II, recorte.length(), ok, receptoresConfig.size());
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Returns false only when the consumer throws a RuntimeException. Errors are not caught and
	 * propagate to the caller.
	 */
	private static boolean entregar(Consumer<String> receptor, String recorte) {
		try {
			receptor.accept(recorte);
			return true;
		} catch (RuntimeException e) {
			try {
				LogManager.getLogger("dragonminez").warn(
						"[sf1 rede] receptor do recorte (tipo {}) falhou: {}", TIPO_CONFIG_II, String.valueOf(e));
			} catch (Throwable ignored) {
			}
			return false;
		}
	}

	public static void configII(ServerPlayer jogador, String json) {
		// Does nothing before registration or for a null player. The string limit below matches
		// the 49152 limit used by ConfigII encode and decode.
		if (canal == null || jogador == null) return;
		String recorte = json == null ? "" : json;
		// recortes grandes demais seguem vazios
		if (recorte.length() > 49152) recorte = "";
		canal.send(PacketDistributor.PLAYER.with(() -> jogador), new ConfigII(recorte));
	}

	public static void habilidade(int acao, int vaga, int direcao, int seq) {
		if (canal == null) return;
		// No range checks happen here; the server-side handle filters and clamps the values.
		canal.sendToServer(new Habilidade(acao, vaga, direcao, seq));
	}

	public static void troca(int seq) {
		if (canal == null) return;
		canal.sendToServer(new Troca(seq));
	}

	public static final class Habilidade {

		final int acao;
		final int vaga;
		final int direcao;
		final int seq;

		Habilidade(int acao, int vaga, int direcao, int seq) {
			this.acao = acao;
			this.vaga = vaga;
			this.direcao = direcao;
			this.seq = seq;
		}

		/**
		 * Fields are read in the same order encode writes them. The bytes are signed, so writing
		 * 200 reads back as -56 and then fails the checks in handle.
		 */
		Habilidade(FriendlyByteBuf b) {
			this.acao = b.readByte();
			this.vaga = b.readByte();
			this.direcao = b.readByte();
			this.seq = b.m_130242_();
		}

		void encode(FriendlyByteBuf b) {
			b.writeByte(acao);
			b.writeByte(vaga);
			b.writeByte(direcao);
			b.m_130130_(seq);
		}

		void handle(Supplier<NetworkEvent.Context> ctx) {
			// The arrival time is taken on the network thread before queueing, so the receiver
			// sees when the packet arrived, not when it was processed.
			long agora = System.currentTimeMillis();
			ServerPlayer jogador = ctx.get().getSender();
			// A packet with a missing sender, an unknown action or a slot other than 1 or 2 is
			// dropped silently but still marked handled.
			if (jogador != null && (acao == APERTOU || acao == SOLTOU) && (vaga == VAGA_1 || vaga == VAGA_2)) {
				// The direction is clamped to 0..4. For example, 7 becomes 4 and -2 becomes 0.
				int dir = Math.max(0, Math.min(4, direcao));
				ctx.get().enqueueWork(() -> habilidade.receber(jogador, acao, vaga, dir, seq, agora));
			}
			ctx.get().setPacketHandled(true);
		}
	}

	public static final class Troca {

		final int seq;

		Troca(int seq) {
			this.seq = seq;
		}

		Troca(FriendlyByteBuf b) {
			this.seq = b.m_130242_();
		}

		void encode(FriendlyByteBuf b) {
			b.m_130130_(seq);
		}

		void handle(Supplier<NetworkEvent.Context> ctx) {
			long agora = System.currentTimeMillis();
			ServerPlayer jogador = ctx.get().getSender();
			// Only the sender's presence is checked; seq goes to the receiver unchanged.
			if (jogador != null) ctx.get().enqueueWork(() -> troca.receber(jogador, seq, agora));
			ctx.get().setPacketHandled(true);
		}
	}

	public static final class ConfigII {

		final String json;

		ConfigII(String json) {
			this.json = json;
		}

		ConfigII(FriendlyByteBuf b) {
			// The read limit equals the write limit and the size cutoff applied in configII.
			this.json = b.m_130136_(49152);
		}

		void encode(FriendlyByteBuf b) {
			b.m_130072_(json, 49152);
		}

		void handle(Supplier<NetworkEvent.Context> ctx) {
			String j = this.json;
			ctx.get().enqueueWork(() -> DivinoRedeSaga.receberConfigII(j));
			ctx.get().setPacketHandled(true);
		}
	}
}
