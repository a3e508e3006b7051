package com.dragonminez.champions.transformation;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.network.TransformacaoS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.transformation.motor.TransformacaoInterprete;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.TickHandler;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TransformacaoCinematicService {

	/** Interruptor global das cutscenes de transformação. */
	public static volatile boolean ATIVA = true;

	/** Bloqueadores externos: qualquer um que responda {@code true} impede a cutscene. */
	public static final List<Predicate<ServerPlayer>> BLOCKERS = new CopyOnWriteArrayList<>();

	/**
	 * Renaming this key makes already-saved scene records unreadable.
	 */
	static final String NBT_VISTAS = "ChampionsTransformationScenesSeen";

	static final String NBT_FORMAS = "ChampionsTransformationFormsSeen";

	static final int CADEIA_TICKS = 160;

	static final int DANO_TICKS = 100;

	/** Reenvia a previsão só quando {@code revelaEm} andou isso. */
	static final int UPDATE_REAL = 5;

	/** Raio do passe de NPCs que miram o jogador. */
	static final double NPC_RAIO = 32.0;

	/** Folga, em ticks, antes de abortar uma sessão que não revelou a tempo. */
	static final int FOLGA_REVELA = 40;

	/** Ticks de margem somados à duração da cena para chegar ao fim. */
	static final int FOLGA_FIM = 10;

	static final double AURA_APAGA = 0.75;

	/** Distância dos pés além da qual a sessão é cancelada. */
	static final double LONGE_DOS_PES = 24.0;

	/** Distância dos pés além da qual a aura da cena não vale. */
	static final double AURA_PES = 1.5;

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Ids locais para instantâneas, negativos para nunca colidirem com tentativas reais. */
	private static final AtomicLong IDS_INSTANTANEAS = new AtomicLong();

	// --- Estado (thread do servidor; limpo no ciclo de vida) ---

	private static final Map<UUID, Sessao> SESSOES = new HashMap<>();

	/**
	 * A player with no entry is treated as COMPLETA.
	 */
	private static final Map<UUID, TransformacaoModo> PREFERENCIAS = new HashMap<>();

	/** Último dano confirmado (ms reais), usado para detectar combate. */
	private static final Map<UUID, Long> ULTIMO_DANO = new HashMap<>();

	/** Última revelação por jogador (ms reais): janela de cadeia. */
	private static final Map<UUID, Long> ULTIMA_REVELACAO = new HashMap<>();

	private static final TransformacaoTempoReal RITMO = new TransformacaoTempoReal();

	/** Tick em que uma transformação instantânea está sendo aplicada: cala o som da forma. */
	private static final Map<UUID, Long> CALADOS = new HashMap<>();

	/**
	 * The method reference is kept in one field so that contains() on the other services' blocker
	 * lists finds this same instance. A fresh reference on each start would not be equal to the
	 * stored one.
	 */
	private static final Predicate<ServerPlayer> OCUPADO = TransformacaoCinematicService::ocupado;

	// --- Ligação opcional, por reflexão, à API de tag de combate ---
	private static volatile MethodHandle marcaCombate;

	private static volatile boolean marcaResolvida;

	@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Instalacao {
		private Instalacao() {}

		@SubscribeEvent
		public static void comum(FMLCommonSetupEvent event) {
			// The interpreter is installed during common setup, before any server starts a scene.
			TransformacaoInterprete.instalar();
		}
	}

	private static final class Sessao {
		final long id;
		final ServerPlayer jogador;
		final String cena;
		final TransformacaoModo modo;
		final ActionMode acao;
		final boolean pilha;
		final boolean cadeia;
		final String origem;
		final String alvo;
		final int semente;
		final Vec3 pes; // snapshot: foco da câmera e referência de distância
		final float yaw;

		final long inicio;
		final ServerLevel nivel;
		final long inicioNs = System.nanoTime();
		long revelaTick;
		/**
		 * revelaNs stays -1 and fimNs stays Long.MAX_VALUE until the reveal. auraOn checks fimNs
		 * to reject unrevealed sessions.
		 */
		long revelaNs = -1L;
		boolean revelado;

		/** Termina no relógio real (revelação + duração medida). */
		long fimNs = Long.MAX_VALUE;

		/**
		 * -1 means nothing has been broadcast yet, so the first update compares against -1.
		 */
		int revelaEnviada = -1;

		Sessao(long id, ServerPlayer jogador, String cena, TransformacaoModo modo, ActionMode acao,
				boolean cadeia, String origem, String alvo, long inicio) {
			this.id = id;
			this.jogador = jogador;
			this.cena = cena;
			this.modo = modo;
			this.acao = acao;
			this.pilha = acao == ActionMode.STACK;
			this.cadeia = cadeia;
			this.origem = origem;
			this.alvo = alvo;
			// The seed mixes the player's UUID with the starting tick, so two sessions of the same
			// player at different ticks get different seeds. The cast to int keeps only the low 32
			// bits of the mixed value.
			this.semente = (int) (jogador.m_20148_().getLeastSignificantBits()
					^ inicio * 2654435761L);
			this.pes = jogador.m_20182_();
			this.yaw = Mth.m_14177_(jogador.m_146908_());
			this.inicio = inicio;
			this.nivel = jogador.m_284548_();
		}

		/**
		 * After the reveal, this is the measured time from the session start to the reveal. Before
		 * the reveal, it is a prediction built from the elapsed nanoseconds, the ticks still left,
		 * and the measured nanoseconds per tick.
		 */
		int revelaEm(long agora, long ns) {
			return revelado
					? TransformacaoTempoReal.unidades(revelaNs - inicioNs)
					: TransformacaoTempoReal.revelaPrevista(
							ns - inicioNs,
							revelaTick - agora,
							RITMO.nsPorTick());
		}

		int decorrido(long ns) {
			return TransformacaoTempoReal.unidades(ns - inicioNs);
		}
	}

	private TransformacaoCinematicService() {}

	// ========================================================================
	// Início
	// ========================================================================

	/**
	 * Abre a cutscene de uma transformação por carga; sem cena, espaço ou
	 * carga que avance, não faz nada.
	 */
	public static void comecar(ServerPlayer p, StatsData d, long tentativa, ActionMode acao,
			String origem, String alvo) {
		try {
			// Only form and stack actions have cutscenes. Any other action returns without a
			// session.
			if (acao != ActionMode.FORM && acao != ActionMode.STACK) return;
			if (porqueNao(p, d) != null) return;
			String cena = cenaDo(p, d, acao == ActionMode.STACK, alvo);
			if (cena == null || !TransformacaoCenas.atual().existe(cena)) return;
			if (semEspaco(p, d, acao == ActionMode.STACK, alvo, cena)) return;

			// A negative result means the charge does not advance, so no session is opened.
			int ate = ticksAteARevelacao(p, d, acao);
			if (ate < 0) return;

			long agora = agora(p);
			boolean cadeia = emCadeia(p);
			Sessao s = new Sessao(tentativa, p, cena, modoPara(p, cena), acao, cadeia,
					origem, alvo, agora);
			s.revelaTick = agora + ate;
			SESSOES.put(p.m_20148_(), s);
			enviar(s, 0, null);
		} catch (RuntimeException falha) {
			LOGGER.error("Transformation cutscene start failed for {}", p.m_36316_().getName(), falha);
			// On failure, whatever session is stored for this player is dropped, so no half-built
			// session stays in the map.
			SESSOES.remove(p.m_20148_());
		}
	}

	/** Recalcula a previsão da revelação conforme a carga anda. */
	public static void atualizar(ServerPlayer p, StatsData d) {
		Sessao s = SESSOES.get(p.m_20148_());
		if (s == null || s.revelado) return;
		int ate = ticksAteARevelacao(p, d, s.acao);
		if (ate < 0) {
			// Carga não avança: sem revelação à vista.
			return;
		}
		long agora = agora(p);
		long nova = agora + ate;
		// The new prediction is stored even when nothing is sent, so the next comparison starts
		// from the latest value.
		boolean mudou = nova != s.revelaTick;
		s.revelaTick = nova;
		// Só reenvia quando a previsão mudou ou a revelação andou UPDATE_REAL unidades.
		if (!mudou
				&& Math.abs(s.revelaEm(agora, System.nanoTime())
						- s.revelaEnviada) < UPDATE_REAL) return;
		enviar(s, 1, null);
	}

	/** {@code true} enquanto a cutscene desta tentativa ainda corre sem a revelação. */
	public static boolean cargaEmCurso(ServerPlayer p, long tentativa) {
		Sessao s = SESSOES.get(p.m_20148_());
		return s != null && s.id == tentativa && !s.revelado;
	}

	/** Carga cumprida: zera a carga, marca a forma como vista e revela a sessão. */
	public static void revelar(ServerPlayer p, StatsData d, long tentativa) {
		Sessao s = SESSOES.get(p.m_20148_());
		if (s == null || s.id != tentativa || s.revelado) return;
		long agora = agora(p);

		// The charge is zeroed and synced to the trackers before the reveal packet goes out.
		d.getStatus().setActionCharging(false);
		d.getResources().setActionCharge(0);
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);

		ULTIMA_REVELACAO.put(p.m_20148_(), msAgora());
		if (s.acao == ActionMode.FORM || s.acao == ActionMode.STACK) {
			marcarForma(p, d, s.acao == ActionMode.STACK,
					TransformationPresentationService.identity(d, s.acao));
		}
		revelarSessao(s, agora);
	}

	public static void cancelar(ServerPlayer p, long tentativa) {
		Sessao s = SESSOES.get(p.m_20148_());
		if (s == null || s.id != tentativa || s.revelado) return;
		cancelar(s);
	}

	// ========================================================================
	// Transformações instantâneas
	// ========================================================================

	/**
	 * Pedido de cutscene capturado antes de a forma mudar. A sessão só nasce
	 * depois que a mudança de fato aconteceu.
	 */
	public record Instantanea(String cena, boolean pilha, String origem, ActionMode acao) {}

	/**
	 * Captura para a próxima forma disponível; {@code null} quando não há
	 * cutscene a tocar ({@link #depoisDaInstantanea} vira no-op).
	 */
	@Nullable
	public static Instantanea antesDaInstantanea(ServerPlayer p, StatsData d,
			boolean pilha) {
		if (porqueNao(p, d) != null) return null;
		try {
			FormConfig.FormData alvo = pilha
					? TransformationsHelper.getNextAvailableStackForm(d)
					: TransformationsHelper.getNextAvailableForm(d);
			if (alvo == null) return null;
			com.dragonminez.common.stats.character.Character c = d.getCharacter();
			String grupo = pilha
					? (c.hasActiveStackForm() ? c.getActiveStackFormGroup()
							: c.getSelectedStackFormGroup())
					: TransformationsHelper.getTransformTargetGroup(d);
			return antesDaInstantanea(p, d, pilha, grupo, alvo.getName());
		} catch (RuntimeException falha) {
			LOGGER.error("Transformation cutscene (instant) failed for {}",
					p.m_36316_().getName(), falha);
			return null;
		}
	}

	/** Captura para um destino conhecido (grupo e forma). */
	@Nullable
	public static Instantanea antesDaInstantanea(ServerPlayer p, StatsData d, boolean pilha,
			String grupo, String forma) {
		if (grupo == null || forma == null) return null;
		if (porqueNao(p, d) != null) return null;
		String cena = cenaDo(p, d, pilha, grupo + "/" + forma);
		if (cena == null || !TransformacaoCenas.atual().existe(cena)) return null;
		if (semEspaco(p, d, pilha, grupo + "/" + forma, cena)) return null;
		ActionMode acao = pilha ? ActionMode.STACK : ActionMode.FORM;
		// Cala o som da forma durante este tick.
		CALADOS.put(p.m_20148_(), agora(p));
		return new Instantanea(cena, pilha,
				TransformationPresentationService.identity(d, acao), acao);
	}

	/**
	 * Fecha o pedido: só vira sessão (e marca a forma vista) se a mudança
	 * pegou de fato.
	 */
	public static void depoisDaInstantanea(ServerPlayer p, StatsData d,
			@Nullable Instantanea pedido, boolean aplicou) {
		// This is removed before the null check, so the silence is lifted even when there was no
		// request.
		CALADOS.remove(p.m_20148_());
		if (pedido == null || !aplicou) return;
		try {
			String alvo = TransformationPresentationService.identity(d, pedido.acao());
			// Mudança que não mudou a identidade não tem o que filmar.
			if (alvo.equals(pedido.origem())) return;
			marcarForma(p, d, pedido.pilha(), alvo);
			long agora = agora(p);
			boolean cadeia = emCadeia(p);
			// Instant sessions get ids -1, -2, … These never equal a charge attempt id, so
			// cargaEmCurso, revelar and cancelar(p, tentativa) never match them.
			Sessao s = new Sessao(-IDS_INSTANTANEAS.incrementAndGet(), p, pedido.cena(),
					TransformacaoModo.INSTANTANEA, pedido.acao(), cadeia,
					pedido.origem(), alvo, agora);
			// An instant session reveals on the same tick it is created. The start packet is sent
			// first and the reveal packet right after.
			s.revelaTick = agora;
			SESSOES.put(p.m_20148_(), s);
			ULTIMA_REVELACAO.put(p.m_20148_(), msAgora());
			NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
			enviar(s, 0, null);
			revelarSessao(s, agora);
		} catch (RuntimeException falha) {
			LOGGER.error("Transformation cutscene (instant) failed for {}",
					p.m_36316_().getName(), falha);
			SESSOES.remove(p.m_20148_());
		}
	}

	// ========================================================================
	// Leituras
	// ========================================================================

	public static boolean ocupado(Player p) {
		Sessao s = p == null ? null : SESSOES.get(p.m_20148_());
		return s != null && !s.revelado;
	}

	/** Sessão aberta, animação revelada ou não. */
	public static boolean emCena(Player p) {
		return p != null && SESSOES.containsKey(p.m_20148_());
	}

	/**
	 * {@code true} depois da revelação de uma cena não instantânea, enquanto o
	 * jogador segue perto dos pés e a aura ainda não deve apagar.
	 */
	public static boolean auraOn(Player p) {
		Sessao s = p == null ? null : SESSOES.get(p.m_20148_());
		if (s == null || !s.revelado || s.modo == TransformacaoModo.INSTANTANEA
				|| s.fimNs == Long.MAX_VALUE) return false;
		// 1.5 squared is 2.25, compared with the squared distance from the saved feet position.
		if (p.m_20182_().m_82557_(s.pes) > AURA_PES * AURA_PES) return false;
		// The aura stops 1.25 s (0.5 s plus 0.75 s) before fimNs. Example: if fimNs is 3.7 s after
		// the reveal, the aura lasts for the first 2.45 s.
		long fimAura = s.fimNs - 500_000_000L - Math.round(7.5E08);
		return p instanceof ServerPlayer && System.nanoTime() < fimAura;
	}

	/**
	 * {@code true} enquanto uma instantânea está sendo aplicada neste tick ou a
	 * sessão ainda não revelou.
	 */
	public static boolean somDaFormaCalado(Player p) {
		if (p == null) return false;
		Long calado = CALADOS.get(p.m_20148_());
		// The silence applies only on the exact tick that was recorded.
		if (calado != null && p instanceof ServerPlayer sp
				&& calado == agora(sp)) return true;
		Sessao s = SESSOES.get(p.m_20148_());
		return s != null && !s.revelado;
	}

	public static void preferencia(ServerPlayer p, TransformacaoModo modo) {
		// Only modes whose preferencia() is true are stored. A null player or mode is ignored.
		if (p == null || modo == null || !modo.preferencia()) return;
		PREFERENCIAS.put(p.m_20148_(), modo);
		// Desligar com a cena rodando corta aqui mesmo.
		Sessao s = modo == TransformacaoModo.DESLIGADA ? SESSOES.get(p.m_20148_()) : null;
		if (s != null) cancelar(s);
	}

	// ========================================================================
	// Gates e enquadramento
	// ========================================================================

	private static String porqueNao(ServerPlayer p, StatsData d) {
		// Reasons are checked in this order and the first one found is returned. null means the
		// scene is allowed. Null data is reported under the fusion reason.
		if (!ATIVA || !ligadaNoServidor()) return "desligada no servidor";
		if (p == null || p.m_213877_() || !p.m_6084_()
				|| p.m_9232_() || p.m_5833_()) return "fora do jogo";
		if (PREFERENCIAS.get(p.m_20148_()) == TransformacaoModo.DESLIGADA) return "desligada pelo jogador";
		// Without a live connection channel there is nowhere to send packets, so the scene is
		// refused.
		if (p.f_8906_ == null || p.f_8906_.f_9742_ == null
				|| p.f_8906_.f_9742_.channel() == null) return "sem rede";
		if (d == null || d.getStatus().isFused() || FusionGhostCompat.isGhost(p)) return "fusão";
		if (outraCena(p)) return "outra cena";
		String api = bloqueioDaApi(p);
		if (api != null) return "bloqueada pela API: " + api;
		for (Predicate<ServerPlayer> b : BLOCKERS) {
			if (b.test(p)) return "bloqueada";
		}
		return null;
	}

	/**
	 * {@code true} quando não há espaço para a cena; uma falha na checagem
	 * conta como sem espaço.
	 */
	private static boolean semEspaco(ServerPlayer p, StatsData d, boolean pilha,
			String grupoForma, String cena) {
		String motivo;
		try {
			motivo = TransformacaoEspaco.motivo(p, cena,
					dadosDoAlvo(d, pilha, grupoForma));
		} catch (RuntimeException falha) {
			// A failure in the space check counts as no space, and the scene is skipped.
			motivo = "erro";
		}
		if (motivo == null) return false;
		LOGGER.debug("Transformation cutscene {} skipped for {}: {}",
				cena, p.m_36316_().getName(), motivo);
		return true;
	}

	/** Dados da forma da identidade crua ({@code "grupo/forma"}). */
	@Nullable
	static FormConfig.FormData dadosDoAlvo(StatsData d, boolean pilha,
			@Nullable String grupoForma) {
		// The identity must be "group/form" with a slash that is neither first nor last: "a/b" is
		// accepted, while "/b", "a/" or a missing slash give null. Only the first slash splits, so
		// "a/b/c" gives group "a" and form "b/c".
		int barra = grupoForma == null ? -1 : grupoForma.indexOf('/');
		if (d == null || barra <= 0 || barra >= grupoForma.length() - 1) {
			return null;
		}
		String grupo = grupoForma.substring(0, barra);
		String forma = grupoForma.substring(barra + 1);
		return pilha
				? ConfigManager.getStackForm(grupo, forma)
				: ConfigManager.getForm(d.getCharacter().getRaceName(), grupo, forma);
	}

	/** Outra animação já consome este jogador; falha na consulta conta como ocupado. */
	private static boolean outraCena(ServerPlayer p) {
		try {
			return FusionCinematicService.busy(p)
					|| PrestigeCinematicService.busy(p)
					|| TravessiaService.busy(p)
					|| GalacticCinematicService.busy(p)
					|| DuelCinematicService.locked(p.m_20148_())
					|| ChampionsCinematicService.isActive(p)
					|| SuperDashService.isActive(p);
		} catch (RuntimeException falha) {
			// Any failure in these queries counts as busy, so no scene starts.
			return true;
		}
	}

	public static boolean ligadaNoServidor() {
		try {
			GeneralServerConfig.GameplayConfig jogo = ConfigManager.getServerConfig().getGameplay();
			return jogo == null || jogo.isTransformationCutscenes();
		} catch (RuntimeException falha) {
			// A missing gameplay section, or a failure reading the config, leaves the cutscenes
			// enabled.
			return true;
		}
	}

	/** Outra ação de luta em curso; falha na consulta conta como ocupado. */
	private static boolean outraLuta(ServerPlayer p) {
		try {
			return ChampionsCombatService.isFlowActive(p)
					|| FinisherService.active(p)
					|| HeavyCine.active(p)
					|| PursuitIntercept.active(p)
					|| ZanzokenDefense.active(p)
					|| HitReactions.launched(p);
		} catch (RuntimeException falha) {
			return true;
		}
	}

	/**
	 * Cena para a identidade crua ({@code "grupo/forma"}) na raça atual, ou
	 * {@code null} quando a identidade não é válida.
	 */
	@Nullable
	private static String cenaDo(ServerPlayer p, StatsData d, boolean pilha, String identidade) {
		int barra = identidade == null ? -1 : identidade.indexOf('/');
		if (barra <= 0 || barra >= identidade.length() - 1) return null;
		String grupo = identidade.substring(0, barra);
		String forma = identidade.substring(barra + 1);
		String raca = d.getCharacter().getRaceName();
		FormConfig.FormData dados = pilha
				? ConfigManager.getStackForm(grupo, forma)
				: ConfigManager.getForm(raca, grupo, forma);
		FormConfig grupoCfg = pilha
				? ConfigManager.getStackFormGroup(grupo)
				: ConfigManager.getFormGroup(raca, grupo);

		TransformacaoCenas cenas = TransformacaoCenas.atual();
		Predicate<String> existe = cenas instanceof TransformacaoInterprete interprete
				? interprete::existeId : cenas::existe;
		boolean primeiraVez = !formaVista(p,
				TransformacaoCatalogo.identidade(raca, grupo, forma, pilha));
		return TransformacaoCatalogo.cena(raca, grupo, forma, pilha, dados,
				grupoCfg == null ? "" : grupoCfg.getFormType(), existe, primeiraVez);
	}

	/** Ticks até a carga chegar a 100 e revelar a forma, ou {@code -1} se a carga não avança. */
	static int ticksAteARevelacao(ServerPlayer p, StatsData d, ActionMode acao) {
		int inc = acao == ActionMode.STACK
				? new StackFormModeHandler().handleActionCharge(p, d)
				: new FormModeHandler().handleActionCharge(p, d);
		// An increment of zero or less would never reach 100.
		if (inc <= 0) return -1;
		// The charge is clamped to 0..100 so that out-of-range values still give a valid step
		// count.
		int carga = Mth.m_14045_(d.getResources().getActionCharge(), 0, 100);
		// This is a ceiling division: the number of charge steps needed to go from the current
		// charge to 100. Example: charge 40 and increment 15 gives (60 + 14) / 15 = 4 steps. The
		// first step waits ticksAteACarga and each of the other three waits passoDaCarga. When the
		// charge is already 100 the division gives 0, and max(1, …) still counts one step.
		int passos = Math.max(1, (100 - carga + inc - 1) / inc);
		return TickHandler.ticksAteACarga(p) + (passos - 1) * TickHandler.passoDaCarga();
	}

	// ========================================================================
	// Modo e repetição
	// ========================================================================

	/** Decide a apresentação desta sessão; em combate a cena é sempre curta. */
	private static TransformacaoModo modoPara(ServerPlayer p, String cena) {
		// With no stored preference the mode is COMPLETA. Combat forces CURTA unless the player
		// has turned scenes off.
		TransformacaoModo pref = PREFERENCIAS.getOrDefault(p.m_20148_(), TransformacaoModo.COMPLETA);
		if (pref == TransformacaoModo.DESLIGADA) return TransformacaoModo.DESLIGADA;
		if (emCombate(p)) return TransformacaoModo.CURTA;
		return switch (pref) {
			case CURTA -> TransformacaoModo.CURTA;
			// A scene counts as seen only after a COMPLETA session reveals, because marcarVista
			// runs only for that mode.
			case PRIMEIRA_VEZ -> jaViu(p, cena) ? TransformacaoModo.CURTA : TransformacaoModo.COMPLETA;
			default -> TransformacaoModo.COMPLETA;
		};
	}

	/** Combate: tag externa, luta em curso, dano nos últimos 5 s ou NPC mirando o jogador. */
	static boolean emCombate(ServerPlayer p) {
		// && binds tighter than ||, so the null check and the 5000 ms window form a single clause.
		return marcadoEmCombate(p) || emLuta(p)
				|| ULTIMO_DANO.get(p.m_20148_()) != null
					&& msAgora() - ULTIMO_DANO.get(p.m_20148_()) < 5000L
				|| npcComAlvoNele(p);
	}

	/** Alguma ação de luta do Champions em curso; falha na consulta conta como luta. */
	private static boolean emLuta(ServerPlayer p) {
		try {
			return ChampionsCombatCoordinator.isBusy(p.m_20148_())
					|| ChampionsCombatService.isGrabActive(p)
					|| ChampionsCombatService.isFlowActive(p)
					|| FinisherService.active(p)
					|| HeavyCine.active(p)
					|| PursuitIntercept.active(p)
					|| ZanzokenDefense.active(p)
					|| HitReactions.launched(p);
		} catch (RuntimeException falha) {
			return true;
		}
	}

	private static boolean npcComAlvoNele(ServerPlayer p) {
		// The search box grows by 32 blocks on every side. Only living mobs whose target is this
		// player, and that are either saga entities or Champions NPCs, count.
		return !p.m_284548_().m_6443_(Mob.class, p.m_20191_().m_82400_(NPC_RAIO),
				m -> m.m_6084_() && m.m_5448_() == p
						&& (m instanceof DBSagasEntity
								|| ChampionsHybridNpcService.isChampionsNpc(m)))
				.isEmpty();
	}

	static boolean marcadoEmCombate(ServerPlayer p) {
		// Double-checked lock, so the reflective lookup runs at most once. marcaCombate is written
		// before the volatile marcaResolvida, so any thread that sees true also sees the handle.
		// If the class or method is missing, the handle stays null and this method always answers
		// false.
		if (!marcaResolvida) {
			synchronized (TransformacaoCinematicService.class) {
				if (!marcaResolvida) {
					try {
						Class<?> api = Class.forName(
								"com.dbchampions.core.api.ChampionsCombatTagApi");
						marcaCombate = MethodHandles.publicLookup().findStatic(api, "isTagged",
								MethodType.methodType(boolean.class, UUID.class));
					} catch (ReflectiveOperationException | LinkageError ausente) {
						marcaCombate = null;
					}
					marcaResolvida = true;
				}
			}
		}
		MethodHandle h = marcaCombate;
		if (h == null) return false;
		try {
			// invokeExact needs the call-site type to be exactly (UUID)boolean, matching the
			// MethodType looked up above. The boolean cast and the UUID argument must not change.
			// Any throwable counts as not tagged.
			return (boolean) h.invokeExact(p.m_20148_());
		} catch (Throwable falha) {
			return false;
		}
	}

	// --- NBT persistente ---

	private static ListTag vistas(ServerPlayer p, boolean criar) {
		return registro(p, NBT_VISTAS, criar);
	}

	/** Lista de texto guardada em {@code PlayerPersisted}; sem {@code criar}, devolve uma lista vazia avulsa. */
	private static ListTag registro(ServerPlayer p, String nome, boolean criar) {
		CompoundTag raiz = p.getPersistentData();
		// Tag type 10 is a compound, 9 is a list, and 8 means a list of strings. When criar is
		// false, a detached empty list is returned, so reads never create entries. Anything added
		// to that detached list is lost, which is why writers pass true.
		if (!raiz.m_128425_("PlayerPersisted", 10)) {
			if (!criar) return new ListTag();
			raiz.m_128365_("PlayerPersisted", new CompoundTag());
		}
		CompoundTag persistido = raiz.m_128469_("PlayerPersisted");
		if (!persistido.m_128425_(nome, 9)) {
			if (!criar) return new ListTag();
			persistido.m_128365_(nome, new ListTag());
		}
		return persistido.m_128437_(nome, 8);
	}

	private static boolean contem(ListTag lista, String chave) {
		for (int i = 0; i < lista.size(); i++) {
			if (chave.equals(lista.m_128778_(i))) return true;
		}
		return false;
	}

	static boolean jaViu(ServerPlayer p, String cena) {
		return contem(vistas(p, false), TransformacaoCenas.atual().chaveVista(cena));
	}

	private static void marcarVista(ServerPlayer p, String cena) {
		if (jaViu(p, cena)) return;
		vistas(p, true).add(StringTag.m_129297_(TransformacaoCenas.atual().chaveVista(cena)));
	}

	/** A forma (raça, grupo, forma e tipo) já foi apresentada a este jogador. */
	static boolean formaVista(ServerPlayer p, String identidade) {
		return contem(registro(p, NBT_FORMAS, false), identidade);
	}

	/** Registra a forma {@code "grupo/forma"} como já vista. */
	private static void marcarForma(ServerPlayer p, StatsData d, boolean pilha, String grupoForma) {
		int barra = grupoForma == null ? -1 : grupoForma.indexOf('/');
		if (barra <= 0 || barra >= grupoForma.length() - 1) return;
		String k = TransformacaoCatalogo.identidade(d.getCharacter().getRaceName(),
				grupoForma.substring(0, barra), grupoForma.substring(barra + 1), pilha);
		if (!formaVista(p, k)) {
			registro(p, NBT_FORMAS, true).add(StringTag.m_129297_(k));
		}
	}

	// ========================================================================
	// Sessões e rede
	// ========================================================================

	private static void revelarSessao(Sessao s, long agora) {
		s.revelado = true;
		s.revelaTick = agora;
		s.revelaNs = System.nanoTime();
		// O fim no relógio real é a revelação mais a duração das fases da cena.
		double R = s.revelaEm(agora, s.revelaNs) / 20.0;
		double f = TransformacaoCenas.atual().fases(s.cena, R, s.modo.doMundo()).F();
		// The end time is measured on the real clock from the reveal. The phase total f, in
		// seconds, is rounded up to ticks, FOLGA_FIM is added, and 50 ms is counted per tick.
		// Example: f = 3.2 s gives 64 + 10 = 74 ticks, so the end is 3.7 s after revelaNs. A
		// negative f counts as 0, leaving only the margin.
		s.fimNs = s.revelaNs + ((long) Math.ceil(Math.max(0.0, f) * 20.0) + FOLGA_FIM) * 50_000_000L;
		if (s.modo == TransformacaoModo.COMPLETA) marcarVista(s.jogador, s.cena);
		enviar(s, 2, null);
	}

	private static void cancelar(Sessao s) {
		// remove(key, value) only removes this exact session. If a newer session has replaced it
		// for the same player, nothing is removed and no cancel packet is sent for the stale one.
		if (SESSOES.remove(s.jogador.m_20148_(), s)) {
			enviar(s, 4, null);
		}
	}

	private static void terminar(Sessao s) {
		if (SESSOES.remove(s.jogador.m_20148_(), s)) {
			enviar(s, 3, null);
		}
	}

	/**
	 * Phases sent: 0 start, 1 prediction update, 2 reveal, 3 end, 4 cancel. If para is null, the
	 * packet goes to the trackers and the player; otherwise it goes only to para. Send failures
	 * never reach the caller.
	 */
	private static void enviar(Sessao s, int fase, @Nullable ServerPlayer para) {
		try {
			ServerPlayer p = s.jogador;
			long ns = System.nanoTime();
			TransformacaoS2C pkt = new TransformacaoS2C(fase, s.id, p.m_19879_(),
					s.cena, s.pilha, s.origem, s.alvo,
					s.revelaEm(agora(p), ns), s.decorrido(ns), s.modo.ordinal(), s.semente,
					s.pes.f_82479_, s.pes.f_82480_, s.pes.f_82481_, s.yaw, s.cadeia);
			if (para != null) {
				NetworkHandler.sendToPlayer(pkt, para);
			} else {
				NetworkHandler.sendToTrackingEntityAndSelf(pkt, p);
				// revelaEnviada records only broadcast values. Catch-up sends to a single tracker
				// leave it alone, so the UPDATE_REAL threshold in atualizar is measured against
				// what everyone last received.
				s.revelaEnviada = pkt.revelaEm();
			}
		} catch (RuntimeException e) {
			// Falha de envio é ignorada.
		}
	}

	// ========================================================================
	// Relógio e ticks
	// ========================================================================

	/** Tick atual do servidor. */
	private static long agora(ServerPlayer p) {
		return p.f_8924_.m_129921_();
	}

	private static long msAgora() {
		// These values come from nanoTime, so they are only comparable as differences within one
		// process. The maps that hold them are cleared when the server stops.
		return System.nanoTime() / 1_000_000L;
	}

	private static boolean emCadeia(ServerPlayer p) {
		Long ultima = ULTIMA_REVELACAO.get(p.m_20148_());
		// The chain window is 8000 ms on a monotonic clock. Example: a reveal at 10 000 ms chains
		// any session started before 18 000 ms.
		return ultima != null && msAgora() - ultima < 8000L;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		// The rate is sampled every tick, even with no sessions, so the nanoseconds-per-tick
		// estimate is current when a session starts.
		RITMO.amostrar(System.nanoTime());
		if (SESSOES.isEmpty()) return;
		// Cópia: o passo pode remover sessões.
		for (Sessao s : List.copyOf(SESSOES.values())) {
			try {
				passo(s);
			} catch (RuntimeException falha) {
				LOGGER.error("Transformation cutscene {} failed; ending it", s.id, falha);
				cancelar(s);
			}
		}
	}

	/** Um passo da sessão: cancela ou encerra quando a cena não pode seguir ou chegou ao fim. */
	private static void passo(Sessao s) {
		ServerPlayer p = s.jogador;
		if (p.m_213877_() || p.m_9232_()) {
			// Jogador removido ou desconectado: só tira a sessão da memória.
			SESSOES.remove(p.m_20148_(), s);
			return;
		}
		if (!p.m_6084_() || FusionGhostCompat.isGhost(p)) {
			cancelar(s);
			return;
		}
		// A downed player only gets the presentation interrupted. The session is not cancelled on
		// this tick.
		if (HitReactions.downed(p)) {
			TransformationPresentationService.interrupt(p);
			return;
		}
		// The session is also cancelled when the player changes level or moves more than 24 blocks
		// from the saved feet position. The distance is compared squared.
		if (!ATIVA || !ligadaNoServidor() || bloqueioDaApi(p) != null
				|| p.m_284548_() != s.nivel || p.m_20182_().m_82557_(s.pes) > 24.0 * 24.0) {
			cancelar(s);
			return;
		}

		long agora = agora(p);

		if (!s.revelado) {
			// Antes da revelação: cancela se outra cena entrou ou a revelação passou da folga.
			if (outraCena(p) || agora > s.revelaTick + FOLGA_REVELA) {
				cancelar(s);
			}
			return;
		}

		// Depois da revelação: a forma precisa seguir a mesma e o jogador livre.
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		// After the reveal, the scene is cancelled when the active identity no longer equals alvo,
		// the player is stunned or grabbed, or another fight action starts.
		if (d == null
				|| !s.alvo.equals(TransformationPresentationService.identity(d, s.acao))
				|| outraCena(p)
				|| p.m_21023_(MainEffects.STUN.get())
				|| ChampionsCombatService.isGrabActive(p)
				|| outraLuta(p)) {
			cancelar(s);
			return;
		}
		// The end is checked on System.nanoTime, so server lag does not stretch the scene in real
		// time.
		if (System.nanoTime() >= s.fimNs) {
			terminar(s);
		}
	}

	/** Quem começa a ver o jogador recebe o estado atual da cena. */
	@SubscribeEvent
	public static void rastreando(PlayerEvent.StartTracking e) {
		if (!(e.getTarget() instanceof ServerPlayer alvo)
				|| !(e.getEntity() instanceof ServerPlayer quem)) return;
		Sessao s = SESSOES.get(alvo.m_20148_());
		if (s == null) return;
		// A player who starts tracking gets the start packet, and also the reveal packet if the
		// scene has already revealed, so their view joins the scene at the right point.
		enviar(s, 0, quem);
		if (s.revelado) enviar(s, 2, quem);
	}

	/** Dano vanilla efetivo; vida exata é tratada por {@link #danoExato}. */
	public static void vanillaCommitted(LivingEntity target, float lostHealth) {
		// Targets with exact health are left out here because danoExato counts their damage. This
		// keeps the same hit from being counted twice.
		if (target instanceof ServerPlayer p && Float.isFinite(lostHealth)
				&& lostHealth > 0f && !ChampionsExactHealthService.isExact(target)) {
			danoConfirmado(p);
		}
	}

	/** Qualquer mudança de velocidade desde o snapshot anterior ao golpe interrompe a apresentação. */
	public static void knockbackApplied(LivingEntity target, Vec3 before) {
		if (target instanceof ServerPlayer p && before != null) {
			double change = target.m_20184_().m_82557_(before);
			// Any nonzero change in speed interrupts the presentation. A NaN or infinite change is
			// ignored.
			if (Double.isFinite(change) && change > 0.0) TransformationPresentationService.interrupt(p);
		}
	}

	/** Registra o dano para a detecção de combate e interrompe a apresentação. */
	private static void danoConfirmado(ServerPlayer p) {
		ULTIMO_DANO.put(p.m_20148_(), msAgora());
		TransformationPresentationService.interrupt(p);
	}

	@SubscribeEvent
	public static void danoExato(ChampionsDamageCommittedEvent e) {
		if (e.getTarget() instanceof ServerPlayer p && e.getAmount() != null && e.getAmount().signum() > 0) {
			danoConfirmado(p);
		}
	}

	/** A morte cancela a cena. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void morte(LivingDeathEvent e) {
		// LOWEST priority together with the isCanceled check means a death that another handler
		// cancels leaves the scene running.
		if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p) {
			Sessao s = SESSOES.get(p.m_20148_());
			if (s != null) cancelar(s);
		}
	}

	@SubscribeEvent
	public static void dimensao(PlayerEvent.PlayerChangedDimensionEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			Sessao s = SESSOES.get(p.m_20148_());
			if (s != null) cancelar(s);
		}
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
		// All per-player state is dropped on logout without sending packets, because the player is
		// gone.
		UUID id = e.getEntity().m_20148_();
		SESSOES.remove(id);
		PREFERENCIAS.remove(id);
		ULTIMO_DANO.remove(id);
		ULTIMA_REVELACAO.remove(id);
		CALADOS.remove(id);
		BLOQUEIOS_API.remove(id);
	}

	@SubscribeEvent
	public static void comecando(ServerStartingEvent e) {
		// Cenas vizinhas não começam enquanto uma carga de transformação corre.
		if (!PrestigeCinematicService.BLOCKERS.contains(OCUPADO)) {
			PrestigeCinematicService.BLOCKERS.add(OCUPADO);
		}
		if (!TravessiaService.BLOCKERS.contains(OCUPADO)) TravessiaService.BLOCKERS.add(OCUPADO);
		if (!GalacticCinematicService.BLOCKERS.contains(OCUPADO)) {
			GalacticCinematicService.BLOCKERS.add(OCUPADO);
		}
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent e) {
		SESSOES.clear();
		PREFERENCIAS.clear();
		ULTIMO_DANO.clear();
		ULTIMA_REVELACAO.clear();
		CALADOS.clear();
		BLOQUEIOS_API.clear();
		RITMO.limpar();
		ATIVA = true; // o próximo servidor começa ligado
	}

	// ========================================================================
	// API externa: bloqueio e consulta
	// ========================================================================

	private record BloqueioApi(String motivo, long ate) {}

	private static final Map<UUID, BloqueioApi> BLOQUEIOS_API = new HashMap<>();

	@Nullable
	private static String bloqueioDaApi(ServerPlayer p) {
		if (BLOQUEIOS_API.isEmpty() || p == null) return null;
		BloqueioApi b = BLOQUEIOS_API.get(p.m_20148_());
		if (b == null) return null;
		// Long.MAX_VALUE means the block lasts until desbloquear. An expired block is removed only
		// when it is read. remove(key, b) leaves any newer block for the same player in place.
		if (b.ate() != Long.MAX_VALUE && agora(p) >= b.ate()) {
			BLOQUEIOS_API.remove(p.m_20148_(), b);
			return null;
		}
		return b.motivo();
	}

	/** {@code ticks <= 0}: até {@link #desbloquear}. Cancela a cena em curso. */
	public static void bloquear(ServerPlayer p, String motivo, int ticks) {
		if (p == null) return;
		// Example: 200 ticks at server tick 1000 blocks until tick 1200. Zero or a negative value
		// blocks with no expiry.
		long ate = ticks <= 0 ? Long.MAX_VALUE : agora(p) + ticks;
		BLOQUEIOS_API.put(p.m_20148_(), new BloqueioApi(
				motivo == null || motivo.isBlank() ? "api" : motivo.strip(), ate));
		cancelarCena(p);
	}

	public static boolean desbloquear(ServerPlayer p) {
		return p != null && BLOQUEIOS_API.remove(p.m_20148_()) != null;
	}

	public static String bloqueio(ServerPlayer p) {
		String m = bloqueioDaApi(p);
		return m == null ? "" : m;
	}

	/** Cancela a cutscene em curso, se houver. */
	public static boolean cancelarCena(ServerPlayer p) {
		Sessao s = p == null ? null : SESSOES.get(p.m_20148_());
		if (s == null) return false;
		cancelar(s);
		return true;
	}

	/** Próxima forma disponível como {@code grupo/forma}. */
	@Nullable
	public static String proximaForma(StatsData d, boolean pilha) {
		if (d == null) return null;
		FormConfig.FormData alvo = pilha
				? TransformationsHelper.getNextAvailableStackForm(d)
				: TransformationsHelper.getNextAvailableForm(d);
		if (alvo == null) return null;
		com.dragonminez.common.stats.character.Character c = d.getCharacter();
		String grupo = pilha
				? (c.hasActiveStackForm() ? c.getActiveStackFormGroup()
						: c.getSelectedStackFormGroup())
				: TransformationsHelper.getTransformTargetGroup(d);
		// A blank group gives null even when a next form exists.
		return grupo == null || grupo.isBlank() ? null : grupo + "/" + alvo.getName();
	}

	/** A cena que a próxima forma tocaria; {@code null} se não houver. */
	@Nullable
	public static String cenaPrevista(ServerPlayer p, StatsData d) {
		if (p == null || d == null) return null;
		boolean pilha = d.getStatus().getSelectedAction() == ActionMode.STACK;
		String alvo = proximaForma(d, pilha);
		if (alvo == null) return null;
		String cena = cenaDo(p, d, pilha, alvo);
		return cena != null && TransformacaoCenas.atual().existe(cena) ? cena : null;
	}

	/**
	 * {@code null} quando a cutscene tocaria agora; senão o motivo, checando
	 * primeiro as condições gerais, depois a cena e por fim o espaço.
	 */
	@Nullable
	public static String motivoAgora(ServerPlayer p, StatsData d) {
		String m = porqueNao(p, d);
		if (m != null) return m;
		String cena = cenaPrevista(p, d);
		if (cena == null) return "sem cena para a pr\u00f3xima forma";
		boolean pilha = d.getStatus().getSelectedAction() == ActionMode.STACK;
		// The general reasons come first, then whether a scene exists, then the space check.
		String espaco = TransformacaoEspaco.motivo(p, cena, dadosDoAlvo(d, pilha, proximaForma(d, pilha)));
		return espaco == null ? null : "espa\u00e7o: " + espaco;
	}

	/** Só o motivo de espaço para a próxima forma; {@code null} quando há espaço. */
	@Nullable
	public static String motivoDoEspaco(ServerPlayer p, StatsData d) {
		if (p == null) return "fora do jogo";
		if (d == null) return TransformacaoEspaco.motivo(p, null, null);
		boolean pilha = d.getStatus().getSelectedAction() == ActionMode.STACK;
		return TransformacaoEspaco.motivo(p, cenaPrevista(p, d), dadosDoAlvo(d, pilha, proximaForma(d, pilha)));
	}
}
