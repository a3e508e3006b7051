package com.dragonminez.champions.musica.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bossfight.client.MusicaCombatePonte;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.musica.MusicaS2C;
import com.dragonminez.champions.musica.MusicaTabela;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Música de combate no cliente: recebe o {@link MusicaS2C}, entrega os pedidos ao {@link MusicaMixer} e observa
 * troca de mundo, cenas e outras músicas tocando.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MusicaCombateCliente {
	private MusicaCombateCliente() {
	}

	private static final Logger LOG = LoggerFactory.getLogger("DMZ/Musica");

	/**
	 * Classes de som que cedem lugar à nossa música: não contam como outra música tocando.
	 */
	static final Set<String> CEDEM_A_NOS = Set.of(
			"com.dragonminez.champions.colheita.cliente.ColheitaMusica$Faixa",
			"com.dragonminez.champions.ambiente.cliente.NatalMusica$Faixa");

	/**
	 * Auditoria ligada pela propriedade de sistema {@code dragonminez.champions.musica.audit}: loga cada pacote e
	 * início de faixa e um resumo por segundo.
	 */
	private static final boolean AUDITORIA = Boolean.getBoolean("dragonminez.champions.musica.audit");

	private static boolean armado;

	/**
	 * Músicas de fora ({@code Attenuation.NONE} em {@code MUSIC}/{@code RECORDS}) vistas em {@link #tocou};
	 * guardadas por referência fraca.
	 */
	private static final Set<SoundInstance> OUTRAS =
			Collections.newSetFromMap(new WeakHashMap<>());

	/** Arquivos ausentes já avisados no log: um aviso por arquivo. */
	private static final Set<String> AUSENTES_AVISADOS = new HashSet<>();

	private static long proximaAuditoriaNs;

	/**
	 * Faixa comum de reserva por chave, tocada quando o arquivo pedido não existe neste cliente.
	 */
	private static final Map<String, MusicaMixer.Pedido> RESERVAS = new HashMap<>();

	/**
	 * Último mundo visto: outro objeto aqui significa troca de mundo.
	 */
	private static Object nivelVisto;

	private static boolean avisouCanal;

	private static final MusicaMixer MIXER = new MusicaMixer(new MotorDoJogo());

	/**
	 * Motor que toca as vozes pelo {@link SoundManager} do jogo.
	 */
	private static final class MotorDoJogo implements MusicaMixer.Motor {
		@Override
		public Object iniciar(MusicaMixer.Pedido pedido, double inicio) {
			var mc = Minecraft.m_91087_();
			String arquivo = pedido.arquivo();
			if (!MusicaTabela.nomeValido(arquivo)) {
				return null;
			}
			// procura o arquivo solto na pasta de config; senão, o embutido no jar
			Path soltoPath = MusicaFonte.noDisco(FMLPaths.CONFIGDIR.get(), arquivo);
			if (soltoPath == null && !noJar(mc, arquivo)) {
				// sem o arquivo: tenta a faixa comum de reserva desta chave
				var reserva = RESERVAS.get(pedido.chave());
				// The reserve counts only if its name is valid and the file is found on disk or in
				// the jar. Otherwise the request ends in silence and the mixer gets null.
				boolean daComum = reserva != null && MusicaTabela.nomeValido(reserva.arquivo())
						&& (MusicaFonte.noDisco(FMLPaths.CONFIGDIR.get(), reserva.arquivo()) != null
						|| noJar(mc, reserva.arquivo()));
				// um aviso por arquivo
				if (AUSENTES_AVISADOS.add(arquivo)) {
					LOG.warn("[Musica] {}.ogg n\u00e3o est\u00e1 neste cliente (chave {}): {}", arquivo, pedido.chave(),
							daComum ? "toca a faixa comum " + reserva.arquivo() : "sil\u00eancio");
				}
				if (!daComum) {
					return null;
				}
				// a reserva toca no lugar, a partir do seu próprio início
				pedido = reserva;
				arquivo = reserva.arquivo();
				inicio = reserva.inicio();
				// This is looked up again because the earlier null was for the missing file. The
				// reserve is already known to be on disk or in the jar.
				soltoPath = MusicaFonte.noDisco(FMLPaths.CONFIGDIR.get(), arquivo);
			}
			var som = new MusicaSom(pedido, inicio, soltoPath);
			if (!MIXER.tocando()) {
				// a música do jogo só é parada quando a nossa ainda não toca
				mc.m_91397_().m_120186_();
			}
			mc.m_91106_().m_120367_(som);
			LOG.info("[Musica] toca {} ({}.ogg, de {} s{})", pedido.chave(), arquivo,
					String.format(Locale.ROOT, "%.1f", inicio), soltoPath != null ? ", arquivo solto" : "");
			if (AUDITORIA) {
				LOG.info("[MusicaAudit] iniciar {} arq={} inicio={} disco={} canal={} atenuacao={} relativo={}",
						pedido.chave(), arquivo, inicio, soltoPath != null, som.m_8070_(),
						som.m_7438_(), som.m_7796_());
			}
			return som;
		}

		/**
		 * Diz se o {@code .ogg} existe nos recursos embutidos, sem abri-lo.
		 */
		private static boolean noJar(Minecraft mc, String arquivo) {
			return mc.m_91098_()
					.m_213713_(new ResourceLocation("dragonminez", "sounds/" + MusicaFonte.PASTA_RECURSO + arquivo + ".ogg"))
					.isPresent();
		}

		@Override
		public void parar(Object voz) {
			var som = (MusicaSom) voz;
			som.pararAgora();
			Minecraft.m_91087_().m_91106_().m_120399_(som);
		}

		@Override
		public boolean ativo(Object voz) {
			return Minecraft.m_91087_().m_91106_().m_120403_((MusicaSom) voz);
		}

		@Override
		public boolean fimNatural(Object voz) {
			return ((MusicaSom) voz).fimNatural();
		}

		@Override
		public void volume(Object voz, float volume) {
			((MusicaSom) voz).definirVolume(volume);
		}

		@Override
		public boolean canalAudivel() {
			Options opcoes = Minecraft.m_91087_().f_91066_;
			// A zero in either RECORDS or MASTER counts as inaudible.
			return opcoes.m_92147_(SoundSource.RECORDS) > 0.0f && opcoes.m_92147_(SoundSource.MASTER) > 0.0f;
		}
	}

	// ===== Pacote do servidor ==========================================

	/**
	 * Trata o pacote: ação 0 ou 1 pede uma faixa (1 = intro), 2 para a música, 3 abafa.
	 */
	public static void receber(MusicaS2C pacote) {
		// Arming comes first, so every later packet re-arms the tick, sound and logout handlers
		// even after a logout has disarmed them.
		armado = true; // a partir daqui os eventos deixam de ser no-op
		if (AUDITORIA) {
			LOG.info("[MusicaAudit] pacote acao={} chave={} arq={}", pacote.acao(), pacote.chave(), pacote.arquivo());
		}
		switch (pacote.acao()) {
			case 3 -> MIXER.abafar(pacote.volume(), pacote.entra(), System.nanoTime());
			case 2 -> MIXER.parar(pacote.sai());
			case 0, 1 -> {
				if (!MusicaTabela.nomeValido(pacote.arquivo())) {
					MIXER.parar(pacote.sai()); // nome inválido: silêncio
				} else {
					// guarda a faixa comum de reserva desta chave
					if (pacote.temReserva() && MusicaTabela.nomeValido(pacote.rArquivo())) {
						// The reserve takes its own file, start, loop and volume, but the fades,
						// muffling and scene flag come from this packet. Its delay is fixed at 0.
						RESERVAS.put(pacote.chave(), new MusicaMixer.Pedido(pacote.chave(), pacote.rArquivo(),
								pacote.rInicio(), pacote.rLacoDe(), pacote.rLacoAte(), pacote.rEmenda(),
								pacote.rVolume(), pacote.entra(), pacote.sai(), pacote.abafo(), pacote.emCena(),
								pacote.acao() == 1, 0.0f, pacote.desce(), pacote.sobe()));
					} else {
						// Without this, a reserve from an earlier packet with the same key would
						// still be used for a track that declared none.
						RESERVAS.remove(pacote.chave()); // sem reserva: não herda a anterior
					}
					// avisa uma vez se o volume de Discos ou o Geral está em 0
					if (!avisouCanal && !new MotorDoJogo().canalAudivel()) {
						avisouCanal = true;
						LOG.warn("[Musica] o servidor pediu {} mas o volume de Discos/Blocos musicais (ou o Geral) est\u00e1 em 0 neste cliente: a m\u00fasica de combate s\u00f3 toca com ele acima de 0", pacote.chave());
					}
					MIXER.pedir(new MusicaMixer.Pedido(pacote.chave(), pacote.arquivo(),
									pacote.inicio(), pacote.lacoDe(), pacote.lacoAte(), pacote.emenda(), pacote.volume(), pacote.entra(), pacote.sai(), pacote.abafo(),
									pacote.emCena(), pacote.acao() == 1, pacote.atraso(), pacote.desce(), pacote.sobe()),
							System.nanoTime());
				}
			}
			default -> { // ação desconhecida: ignora
			}
		}
	}

	// ===== Abafo e estado ==============================================

	/**
	 * Abafa a música até {@code volume} em {@code emSegundos}, se já armado.
	 */
	public static void abafar(float volume, float emSegundos) {
		// Calls made before the first packet are ignored.
		if (armado) {
			MIXER.abafar(volume, emSegundos, System.nanoTime());
		}
	}

	/**
	 * Diz se a nossa música está tocando.
	 */
	public static boolean tocando() {
		return armado && MIXER.tocando();
	}

	/**
	 * Resumo do mixador para auditoria.
	 */
	public static String auditInfo() {
		return armado ? MIXER.info() + " vozes=" + MIXER.vozes() : "musica=-";
	}

	// ===== Outras músicas e cenas ============================================================

	/**
	 * Cala a música do jogo enquanto a nossa toca e registra em {@link #OUTRAS} as outras músicas sem atenuação.
	 */
	@SubscribeEvent
	public static void tocou(PlaySoundEvent event) {
		if (!armado) {
			return;
		}
		var voz = event.getSound();
		if (voz == null || voz instanceof MusicaSom) {
			return; // a nossa própria música nunca é cancelada
		}
		final var categoria = voz.m_8070_();
		// Game music is cancelled only while ours plays. When ours is silent, an unattenuated
		// MUSIC or RECORDS sound is recorded as other music, unless its class is listed in
		// CEDEM_A_NOS.
		if (categoria == SoundSource.MUSIC && MIXER.tocando()) {
			event.setSound(null); // a música do jogo não toca junto da nossa
		} else if ((categoria == SoundSource.MUSIC || categoria == SoundSource.RECORDS)
				&& voz.m_7438_() == SoundInstance.Attenuation.NONE
				&& !CEDEM_A_NOS.contains(voz.getClass().getName())) {
			OUTRAS.add(voz);
		}
	}

	/**
	 * Diz se outra música toca: a informada pela ponte do boss fight ou alguma de {@link #OUTRAS} ainda ativa.
	 */
	private static boolean outraMusica() {
		try {
			if (MusicaCombatePonte.musicaTocando()) {
				return true;
			}
		} catch (RuntimeException | LinkageError ignorado) {
			// ponte ausente ou incompatível: ignora
		}
		if (OUTRAS.isEmpty()) {
			return false;
		}
		SoundManager som = Minecraft.m_91087_().m_91106_();
		boolean viva = false;
		// This iterates over a copy because entries are removed inside the loop. Removing from the
		// set while iterating it directly would throw ConcurrentModificationException.
		for (var voz : new ArrayList<>(OUTRAS)) {
			if (som.m_120403_(voz)) {
				viva = true;
			} else {
				OUTRAS.remove(voz); // já terminou: sai da lista
			}
		}
		return viva;
	}

	/**
	 * Diz se há cena: HUD local escondido ({@link ChampionsCinematicClientState}) ou cena ativa pela ponte.
	 */
	private static boolean cena() {
		try {
			return ChampionsCinematicClientState.isLocalHudHidden() || MusicaCombatePonte.cenaAtiva();
		} catch (RuntimeException | LinkageError ignorado) {
			return false; // classes ausentes ou incompatíveis: sem cena
		}
	}

	// ===== Tick e saída =====================================================================================

	/**
	 * Fim de cada tick do cliente: detecta troca de mundo e avança o mixador.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (!armado || event.phase != TickEvent.Phase.END) {
			return;
		}
		final var mc = Minecraft.m_91087_();
		// When f_91074_ is null, nivelVisto is reset so the next non-null f_91073_ is taken as a
		// first sighting and does not trigger mundoTrocou.
		if (mc.f_91074_ == null) {
			if (!MIXER.ocioso()) {
				MIXER.limpar(); // sem jogador: a música vai embora
			}
			nivelVisto = null;
			return;
		}
		final long agora = System.nanoTime();
		if (mc.f_91073_ != nivelVisto) {
			final boolean primeira = nivelVisto == null;
			nivelVisto = mc.f_91073_;
			if (!primeira) {
				// troca de mundo: o mixador decide o que segue
				MIXER.mundoTrocou(agora);
				if (!MIXER.ocioso()) {
					// An empty current key means nothing is playing yet and the next queued track
					// will follow.
					LOG.info("[Musica] troca de mundo: {} segue", MIXER.chaveAtual().isEmpty() ? "a pr\u00f3xima faixa" : MIXER.chaveAtual());
				}
			}
		}
		// An idle mixer skips the probes for other music and scenes on every tick.
		if (MIXER.ocioso()) {
			return;
		}
		// An exception from one step is logged rather than rethrown, so the client tick goes on
		// and the mixer is tried again on the next tick.
		try {
			final boolean outraMusica = outraMusica();
			final boolean cena = cena();
			MIXER.passo(agora, outraMusica, cena);
			// auditoria: uma linha por segundo
			if (AUDITORIA && agora >= proximaAuditoriaNs) {
				// This adds 1,000,000,000 ns, which is 1 s between audit lines.
				proximaAuditoriaNs = agora + 1_000_000_000L;
				LOG.info("[MusicaAudit] {} vozes={} outra={} cena={} records={}",
						MIXER.info(), MIXER.vozes(), outraMusica, cena,
						mc.f_91066_.m_92147_(SoundSource.RECORDS));
			}
		} catch (RuntimeException e) {
			LOG.warn("[Musica] tick: {}", e.toString());
		}
	}

	/**
	 * Ao sair do servidor, limpa todo o estado e desarma até o próximo pacote.
	 */
	@SubscribeEvent
	public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
		if (!armado) {
			return;
		}
		// Everything is cleared so the next server starts fresh. Disarming turns the handlers into
		// no-ops until a packet arrives.
		MIXER.limpar();
		OUTRAS.clear();
		AUSENTES_AVISADOS.clear();
		RESERVAS.clear();
		nivelVisto = null;
		avisouCanal = false;
		armado = false;
	}

	/**
	 * Na subida do cliente, registra no {@link BossesCliente} um receptor que arma a música.
	 */
	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Subida {
		private Subida() {
		}

		@SubscribeEvent
		public static void aoSubir(FMLClientSetupEvent event) {
			// This receiver only sets the flag and requests no track, so the handlers start
			// working as soon as BossesCliente delivers under 0, before any music packet.
			BossesCliente.aoReceber(0, pacote -> armado = true);
		}
	}
}
