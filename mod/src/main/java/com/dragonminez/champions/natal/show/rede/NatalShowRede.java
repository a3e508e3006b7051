package com.dragonminez.champions.natal.show.rede;

import com.dragonminez.champions.natal.show.cliente.NatalShowCliente;
import com.dragonminez.champions.natal.show.servidor.NatalShowServico;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.LoggerFactory;

/**
 * O canal de rede do show, com um pacote para cada lado.
 *
 * <pre>
 *  SERVIDOR  →  S2C (tipo + json)   →  CLIENTE
 *  CLIENTE   →  C2S (ação + texto)  →  SERVIDOR
 * </pre>
 *
 * <p>O canal aceita o outro lado sem ele ({@link NetworkRegistry#acceptMissingOr}). É registrado no
 * {@link FMLCommonSetupEvent}, uma vez só.
 */
@Mod.EventBusSubscriber(modid = NatalShowRede.MOD, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalShowRede {

	private NatalShowRede() {}

	public static final String MOD = "dragonminez";
	public static final String CANAL = "natal_show";
	public static final String VERSAO = "1";

	/**
	 * The tipo values carried by S2C; the client dispatches on them.
	 */
	public static final int ESTADO = 0;
	public static final int PREMIO = 2;
	public static final int PESSOAL = 3;
	public static final int COMBATE = 4;

	/**
	 * The acao values carried by C2S from client to server.
	 */
	public static final int PULOU = 0;
	public static final int ACERTO = 1;
	public static final int ESPACO = 2;
	public static final int SEGURA = 3;

	/** Tamanho máximo do JSON de um pacote servidor → cliente; acima disso vai "{}". */
	public static final int MAX_JSON = 16_000;
	/** Tamanho máximo do texto vindo do cliente; o excesso é cortado. */
	public static final int MAX_TEXTO = 64;

	/**
	 * Null until registrar runs. Every send method checks it, so sending before setup does
	 * nothing.
	 */
	public static SimpleChannel CANAL_REDE;

	/** Servidor → cliente: um tipo + o JSON do pacote. */
	public record S2C(int tipo, String json) {
		/**
		 * The writer and reader must agree on the order: tipo first, then the string, both capped
		 * by MAX_JSON.
		 */
		static void escrever(S2C p, FriendlyByteBuf b) {
			b.m_130130_(p.tipo);
			String j = p.json == null ? "{}" : p.json;
			// An oversized JSON is replaced whole by "{}", not truncated. A cut JSON would not
			// parse on the client. A null json also becomes "{}".
			b.m_130072_(j.length() > MAX_JSON ? "{}" : j, MAX_JSON);
		}

		static S2C ler(FriendlyByteBuf b) {
			// Uses the same MAX_JSON cap as escrever. Changing one without the other breaks
			// decoding.
			return new S2C(b.m_130242_(), b.m_130136_(MAX_JSON));
		}
	}

	/** Cliente → servidor: uma ação + um texto curto. */
	public record C2S(int acao, String texto) {
		static void escrever(C2S p, FriendlyByteBuf b) {
			b.m_130130_(p.acao);
			String d = p.texto == null ? "" : p.texto;
			// Unlike S2C, the text is cut to MAX_TEXTO rather than discarded. Null is sent as "".
			b.m_130072_(d.length() > MAX_TEXTO ? d.substring(0, MAX_TEXTO) : d, MAX_TEXTO);
		}

		static C2S ler(FriendlyByteBuf b) {
			return new C2S(b.m_130242_(), b.m_130136_(MAX_TEXTO));
		}
	}

	@SubscribeEvent
	public static void comum(FMLCommonSetupEvent evento) {
		// enqueueWork runs registrar on the main thread after the parallel setup phase.
		evento.enqueueWork(NatalShowRede::registrar);
	}

	public static synchronized void registrar() {
		// The synchronized guard makes repeat calls no-ops, so the channel and its ids are
		// registered only once.
		if (CANAL_REDE != null) return;
		String versao = VERSAO;
		// The acceptMissingOr on both sides lets a peer without this channel connect. Senders must
		// therefore check temCanal.
		CANAL_REDE = NetworkRegistry.newSimpleChannel(
				new ResourceLocation(MOD, CANAL),
				() -> versao,
				NetworkRegistry.acceptMissingOr(versao),
				NetworkRegistry.acceptMissingOr(versao));

		// Ids 0 and 1 must match between client and server builds.
		CANAL_REDE.messageBuilder(S2C.class, 0, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(S2C::escrever)
				.decoder(S2C::ler)
				.consumerMainThread((p, ctx) -> {
					ctx.get().setPacketHandled(true);
					// DistExecutor keeps NatalShowCliente from being touched on a dedicated
					// server.
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
							() -> () -> NatalShowCliente.receber(p.tipo(), p.json()));
				})
				.add();

		CANAL_REDE.messageBuilder(C2S.class, 1, NetworkDirection.PLAY_TO_SERVER)
				.encoder(C2S::escrever)
				.decoder(C2S::ler)
				.consumerMainThread((p, ctx) -> {
					ServerPlayer de = ctx.get().getSender();
					ctx.get().setPacketHandled(true);
					// A null sender is dropped silently. The packet is still marked handled.
					if (de == null) return;
					try {
						NatalShowServico.recebido(de, p.acao(), p.texto());
					} catch (RuntimeException | LinkageError e) {
						LoggerFactory.getLogger("DMZ/NatalShow")
								.debug("[NatalShow] pacote de {}: {}", de.m_36316_().getName(), e.toString());
					}
				})
				.add();
	}

	/**
	 * Envia pra um jogador. Silencioso sem o canal: jogador sem o canal não recebe nada, e erro de
	 * envio é ignorado.
	 */
	public static void paraJogador(ServerPlayer j, int tipo, String json) {
		if (CANAL_REDE == null || j == null || j.f_8906_ == null) return;
		// Clients allowed in without the channel are skipped here.
		if (!temCanal(j)) return;
		try {
			CANAL_REDE.send(PacketDistributor.PLAYER.with(() -> j), new S2C(tipo, json));
		} catch (RuntimeException ignorado) {
			// erro de envio: silencioso
		}
	}

	/**
	 * Envia o mesmo pacote pra um grupo pelo {@code NMLIST}, só a quem tem o canal {@code natal_show}.
	 * Se o envio em grupo falhar, manda um a um.
	 */
	public static void paraLista(List<ServerPlayer> jogadores, int tipo, String json) {
		if (CANAL_REDE == null || jogadores == null || jogadores.isEmpty()) return;
		List<Connection> receptores = new ArrayList<>(jogadores.size());
		for (ServerPlayer j : jogadores) {
			// Players with no f_8906_, f_9742_ or channel are skipped rather than failing the
			// whole batch.
			if (j.f_8906_ == null || j.f_8906_.f_9742_ == null || j.f_8906_.f_9742_.channel() == null) continue;
			if (temCanal(j)) receptores.add(j.f_8906_.f_9742_);
		}
		if (receptores.isEmpty()) return;
		S2C msg = new S2C(tipo, json);
		try {
			// One NMLIST send reaches every filtered connection at once.
			CANAL_REDE.send(PacketDistributor.NMLIST.with(() -> receptores), msg);
		} catch (RuntimeException ignorado) {
			// The fallback walks the original list. paraJogador repeats all the per-player checks.
			for (ServerPlayer j : jogadores) paraJogador(j, tipo, json);
		}
	}

	/** Cliente → servidor (no cliente). */
	public static void paraServidor(int tipo, String dado) {
		// On the client this is null until setup runs, and then nothing is sent.
		if (CANAL_REDE == null) return;
		try {
			CANAL_REDE.sendToServer(new C2S(tipo, dado));
		} catch (RuntimeException ignorado) {
			// erro de envio: silencioso
		}
	}

	/** Tem o canal {@code dragonminez:natal_show} com esse jogador? */
	public static boolean temCanal(ServerPlayer j) {
		try {
			return CANAL_REDE != null && j != null && j.f_8906_ != null
					&& CANAL_REDE.isRemotePresent(j.f_8906_.f_9742_);
		} catch (RuntimeException e) {
			// If isRemotePresent throws, the player is treated as not having the channel.
			return false;
		}
	}
}
