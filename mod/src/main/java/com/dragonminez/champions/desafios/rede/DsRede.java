package com.dragonminez.champions.desafios.rede;

import com.dragonminez.champions.api.musica.MusicaCenaS2C;
import com.dragonminez.champions.desafios.comum.DsCues;
import com.dragonminez.champions.desafios.comum.DsIds;
import com.dragonminez.champions.desafios.servidor.DsLog;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de rede dos desafios: o pedido do jogador sobe (C2S), o resto desce pros
 * jogadores. Criado na primeira chamada de {@link #canal()}.
 */
public final class DsRede {

	private static SimpleChannel canal;

	private DsRede() {}

	/** O canal, já com as portas registradas. Seguro de chamar em qualquer thread. */
	public static synchronized SimpleChannel canal() {
		if (canal != null) return canal;
		SimpleChannel c = NetworkRegistry.ChannelBuilder
				.named(DsIds.CANAL)
				.networkProtocolVersion(() -> "1")
				.clientAcceptedVersions(NetworkRegistry.acceptMissingOr("1"))
				.serverAcceptedVersions(v -> "1".equals(v))
				.simpleChannel();

		// Ids come from registration order: inserting or reordering a type shifts the id of every
		// later one, and both sides must register in the same order.
		int id = 0;
		c.messageBuilder(DsPedidoC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
				.decoder(DsPedidoC2S::new).encoder(DsPedidoC2S::encode)
				.consumerMainThread(DsPedidoC2S::handle).add();
		c.messageBuilder(DsEstadoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.decoder(DsEstadoS2C::ler).encoder(DsEstadoS2C::encode)
				.consumerMainThread(DsEstadoS2C::handle).add();
		c.messageBuilder(DsHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.decoder(DsHudS2C::ler).encoder(DsHudS2C::encode)
				.consumerMainThread(DsHudS2C::handle).add();
		c.messageBuilder(DsCueS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.decoder(DsCueS2C::new).encoder(DsCueS2C::encode)
				.consumerMainThread(DsCueS2C::handle).add();
		c.messageBuilder(DsEscolhaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.decoder(DsEscolhaS2C::ler).encoder(DsEscolhaS2C::encode)
				.consumerMainThread(DsEscolhaS2C::handle).add();
		c.messageBuilder(DsResultadoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.decoder(DsResultadoS2C::new).encoder(DsResultadoS2C::encode)
				.consumerMainThread(DsResultadoS2C::handle).add();
		// A trilha não tem canal próprio: MusicaCenaS2C também passa por este.
		c.messageBuilder(MusicaCenaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.decoder(MusicaCenaS2C::new).encoder(MusicaCenaS2C::encode)
				.consumerMainThread(MusicaCenaS2C::handle).add();

		canal = c;
		return c;
	}

	// ─────────────────────────────────────────────────────────────────────
	//  servidor → jogador(es)
	// ─────────────────────────────────────────────────────────────────────

	public static void paraJogador(Object msg, ServerPlayer sp) {
		if (sp == null || sp.f_8906_ == null) return; // sem conexão, não manda
		canal().send(PacketDistributor.PLAYER.with(() -> sp), msg);
	}

	public static void paraJogadores(Object msg, Collection<ServerPlayer> sps) {
		if (sps == null) return;
		// A null entry in the collection is skipped by paraJogador.
		for (var sp : sps) paraJogador(msg, sp);
	}

	/** Manda pra cada jogador online cuja instância é {@code instanceId}. */
	public static void paraInstancia(Object msg, MinecraftServer server, String instanceId) {
		// A null server, null id or empty id sends nothing.
		if (server == null || instanceId == null || instanceId.isEmpty()) return;
		for (ServerPlayer sp : (List<ServerPlayer>) (List) server.m_6846_().m_11314_()) {
			if (instanceId.equals(ChampionsInstanceService.instanceId(sp))) paraJogador(msg, sp);
		}
	}

	public static void paraQuemVe(Object msg, Entity entity) {
		if (entity == null) return;
		// Goes to every player tracking the entity, and to the entity itself when it is a player.
		canal().send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), msg);
	}

	/** cliente → servidor (só o {@link DsPedidoC2S} sobe). */
	public static void paraServidor(Object msg) {
		canal().sendToServer(msg);
	}

	// ─────────────────────────────────────────────────────────────────────
	//  polidores dos campos de texto
	// ─────────────────────────────────────────────────────────────────────

	/** Corta no teto {@code max}; null vira vazio. */
	static String s(String v, int max) {
		if (v == null) return "";
		// Cut by character count: "abcdef" with max 4 becomes "abcd".
		return v.length() > max ? v.substring(0, max) : v;
	}

	/**
	 * JSON polido no teto por {@link DsCues#jsonSeguro}, sem partir o JSON. Se
	 * encolheu, avisa no log.
	 *
	 * @param rotulo de onde vem o JSON, pro aviso.
	 */
	static String json(String valor, int max, String rotulo) {
		String polido = DsCues.jsonSeguro(valor, max);
		// A null valor never warns, whatever jsonSeguro returns.
		if (valor != null && polido.length() != valor.length())
			avisar(rotulo, valor.length(), polido.length(), max);
		return polido;
	}

	// Avisa uma vez por rótulo distinto, e no máximo 32 rótulos.
	private static final Set<String> AVISADOS = ConcurrentHashMap.newKeySet();

	private static void avisar(String quem, int antes, int depois, int max) {
		// Everything from the first '#' on is dropped, so labels differing only there share one
		// warning; a null label becomes "?".
		String r = quem == null ? "?" : quem.replaceAll("#.*$", "");
		// The size check comes first, so after 32 labels no new one is stored.
		if (AVISADOS.size() >= 32 || !AVISADOS.add(r)) return;
		DsLog.warn("[Desafios] {}: JSON com {} caracteres (limite do pacote {}); vai com {} ({}), sem partir o JSON",
				r, antes, max, depois,
				depois == 0 ? "vazio" : "só as primeiras chaves que cabem");
	}
}
