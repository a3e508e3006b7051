package com.dragonminez.champions.transformation;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.visual.cena.CenaPatamar2Catalogo;
import com.dragonminez.champions.divino.visual.cena.CenaPatamarCompleta;
import com.dragonminez.champions.divino.visual.cena.CenasPatamar2;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.microdash.MicroDashServico;
import com.dragonminez.champions.network.TransformacaoS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.transformation.motor.TransformacaoInterprete;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.events.DMZEvent;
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
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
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
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Orquestra as cenas de transformacao no servidor: decide <b>se</b> a cena
 * entra, <b>qual</b> modo (completa / curta / instantanea), faz os disparadores
 * (tecla + instantanea) convergirem num caminho so, revela a forma e expoe as
 * janelas que os servicos de combate consultam.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TransformacaoCinematicService {

	/** Desliga todas as cenas; volta a true quando o servidor para. */
	public static volatile boolean ATIVA = true;

	/**
	 * Bloqueadores externos. Cada bloqueador devolve true para vetar a cena
	 * daquele jogador.
	 */
	public static final List<Predicate<ServerPlayer>> BLOCKERS = new CopyOnWriteArrayList<>();

	/** Cenas ja vistas, em {@code PersistentData["PlayerPersisted"]}. */
	static final String NBT_VISTAS = "ChampionsTransformationScenesSeen";
	/** Formas ja alcancadas pelo jogador. */
	static final String NBT_FORMAS = "ChampionsTransformationFormsSeen";
	static final int CADEIA_TICKS = 160;
	static final int DANO_TICKS = 100;
	/** Diferenca de revelacao (em unidades) que forca um novo envio. */
	static final int UPDATE_REAL = 5;
	/**
	 * Used with the player's bounding box to select nearby NPCs in npcComAlvoNele.
	 */
	static final double NPC_RAIO = 32.0;
	/** Folga antes de abortar uma cena que ainda nao revelou. */
	static final int FOLGA_REVELA = 40;
	/** Ticks extras apos o fim das fases antes de terminar a cena. */
	static final int FOLGA_FIM = 10;
	/** Segundos antes do fim em que a aura da cena se apaga. */
	static final double AURA_APAGA = 0.75;
	/** Distancia dos pes a partir da qual a cena e cancelada. */
	static final double LONGE_DOS_PES = 24.0;
	/** Distancia dos pes ate a qual a aura da cena continua. */
	static final double AURA_PES = 1.5;

	private static final Logger LOGGER = LogUtils.getLogger();
	private static final AtomicLong IDS_INSTANTANEAS = new AtomicLong();

	/**
	 * At most one session per player; a new one replaces the old.
	 */
	private static final Map<UUID, Sessao> SESSOES = new HashMap<>();
	/** Preferencia por jogador, mantida so em memoria. */
	private static final Map<UUID, TransformacaoModo> PREFERENCIAS = new HashMap<>();
	private static final Map<UUID, Long> ULTIMO_DANO = new HashMap<>();
	private static final Map<UUID, Long> ULTIMA_REVELACAO = new HashMap<>();
	private static final TransformacaoTempoReal RITMO = new TransformacaoTempoReal();
	/** Tick em que o som da forma fica calado para o jogador. */
	private static final Map<UUID, Long> CALADOS = new HashMap<>();
	/** Referencia estavel registrada nos bloqueadores das outras cenas. */
	private static final Predicate<ServerPlayer> OCUPADO = TransformacaoCinematicService::ocupado;

	/** Marca de combate opcional: resolvida uma vez por reflexao. */
	private static volatile MethodHandle marcaCombate;
	private static volatile boolean marcaResolvida;

	/**
	 * Dados da cena no servidor: o {@link TransformacaoS2C} carrega os mesmos
	 * campos para o cliente.
	 */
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
		final Vec3 pes;
		final float yaw;
		final long inicio;
		final ServerLevel nivel;
		long revelaTick;
		/** Relogio monotonico da sessao. */
		final long inicioNs = System.nanoTime();
		/**
		 * -1 means not revealed, and Long.MAX_VALUE for fimNs means no end yet.
		 */
		long revelaNs = -1L;
		long fimNs = Long.MAX_VALUE;
		/**
		 * Stays -1 until the first broadcast.
		 */
		int revelaEnviada = -1;
		boolean revelado;
		boolean jogou;
		boolean soltou;
		boolean fixa;
		boolean historia;
		boolean visual;
		boolean primeira;
		boolean concluida;
		int tempoRevela = -1;
		int duracao = -1;
		@Nullable
		Runnable aoFechar;

		Sessao(long id, ServerPlayer jogador, String cena, TransformacaoModo modo,
				ActionMode acao, boolean cadeia, String origem, String alvo, long inicio) {
			this.id = id;
			this.jogador = jogador;
			this.cena = cena;
			this.modo = modo;
			this.acao = acao;
			this.pilha = acao == ActionMode.STACK;
			this.cadeia = cadeia;
			this.origem = origem;
			this.alvo = alvo;
			// The seed mixes the low UUID bits with the start tick and travels in the packet.
			// Client and server share it, and two scenes of the same player get different seeds.
			this.semente = (int) (jogador.m_20148_().getLeastSignificantBits() ^ inicio * 2654435761L);
			// Position, yaw and level are captured at start. passo cancels when the player moves
			// more than LONGE_DOS_PES from here or changes level.
			this.pes = jogador.m_20182_();
			this.yaw = Mth.m_14177_(jogador.m_146908_());
			this.inicio = inicio;
			this.nivel = jogador.m_284548_();
		}

		/** Momento da revelacao, em unidades desde o inicio da sessao. */
		int revelaEm(long agora, long nano) {
			// After the reveal, the real elapsed time is reported. A fixed scene reports the
			// catalog value. Otherwise the moment is predicted from the ticks left and the
			// measured nanoseconds per tick.
			if (revelado) return TransformacaoTempoReal.unidades(revelaNs - inicioNs);
			if (fixa) return tempoRevela;
			return TransformacaoTempoReal.revelaPrevista(
					nano - inicioNs, revelaTick - agora, RITMO.nsPorTick());
		}

		int decorrido(long nano) {
			return TransformacaoTempoReal.unidades(nano - inicioNs);
		}
	}

	private TransformacaoCinematicService() {}

	/** Instala o interprete das cenas no common setup. */
	@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Instalacao {
		private Instalacao() {}

		@SubscribeEvent
		public static void comum(FMLCommonSetupEvent event) {
			TransformacaoInterprete.instalar();
		}
	}

	/**
	 * Disparador da carga de forma/pilha: inicia a cena ou recusa antes de
	 * criar qualquer estado.
	 */
	public static void comecar(ServerPlayer player, StatsData data, long id,
			ActionMode mode, String origem, String alvo) {
		try {
			// Only form and stack charges have scenes.
			if (mode != ActionMode.FORM && mode != ActionMode.STACK) return;
			if (porqueNao(player, data) != null) return;
			String cena = cenaDo(player, data, mode == ActionMode.STACK, alvo);
			String cenaII = cenaForma2(data, mode == ActionMode.STACK, alvo);
			TransformacaoModo modo = cenaII == null ? null : modoPara(player, cenaII);
			// Room and cost are checked only when the Patamar 2 scene would play in full.
			boolean custoOk = modo == TransformacaoModo.COMPLETA
					&& !semEspaco(player, data, false, alvo, cenaII)
					&& Cena2Custo.podePagar(player, data, dadosDoAlvo(data, false, alvo));
			// rota chooses the path from three inputs: the Patamar 2 mode, whether that scene
			// replaces the catalog one, and whether room and cost allow it. FIXA opens the fixed
			// scene, NENHUMA drops the trigger, and CURTA_II plays the Patamar 2 scene short.
			switch (Cena2Regras.rota(modo, cenaII != null && CenaPatamar2Catalogo.substitui(cenaII), custoOk)) {
				case FIXA -> {
					comecarFixa(player, data, id, mode, origem, alvo, cenaII);
					return;
				}
				case NENHUMA -> {
					LOGGER.debug("Transformation cutscene {} skipped for {}: no room or cost for the full scene",
							cenaII, player.m_36316_().getName());
					return;
				}
				case CURTA_II -> cena = cenaII;
				default -> {
				}
			}
			if (cena == null || !TransformacaoCenas.atual().existe(cena)) return;

			String cenaCompleta = CenaPatamarCompleta.de(cena);
			TransformacaoModo modoFinal = modoPara(player, cenaCompleta != null ? cenaCompleta : cena);
			// A Patamar 2 mode of CURTA forces the final mode short, even if the catalog scene
			// alone would be full.
			if (modo == TransformacaoModo.CURTA) modoFinal = TransformacaoModo.CURTA;
			// The full variant replaces the scene only when the final mode is COMPLETA.
			if (cenaCompleta != null && modoFinal == TransformacaoModo.COMPLETA) cena = cenaCompleta;
			// Room is checked again for the scene that will actually play.
			if (semEspaco(player, data, mode == ActionMode.STACK, alvo, cena)) return;
			int ticksAteARevelacao = ticksAteARevelacao(player, data, mode);
			if (ticksAteARevelacao < 0) return;

			long agora = agora(player);
			boolean emCadeia = emCadeia(player);
			Sessao sessao = new Sessao(id, player, cena, modoFinal, mode,
					emCadeia, origem, alvo, agora);
			sessao.revelaTick = agora + ticksAteARevelacao;
			SESSOES.put(player.m_20148_(), sessao);
			enviar(sessao, 0, null);
			aviso(AVISO_COMECOU, sessao);
		} catch (RuntimeException e) {
			LOGGER.error("Transformation cutscene start failed for {}",
					player.m_36316_().getName(), e);
			// A failure after the put must not leave a half-started session mapped.
			SESSOES.remove(player.m_20148_());
		}
	}

	/** Recalcula o tick da revelacao durante a carga e reenvia quando ele muda. */
	public static void atualizar(ServerPlayer player, StatsData data) {
		Sessao sessao = SESSOES.get(player.m_20148_());
		if (sessao == null || sessao.revelado || sessao.fixa) return;
		int ticksAteARevelacao = ticksAteARevelacao(player, data, sessao.acao);
		if (ticksAteARevelacao < 0) return;

		long agora = agora(player);
		long novoTick = agora + ticksAteARevelacao;
		// Compared before overwriting so atualizar can tell whether the reveal tick moved.
		boolean mudou = novoTick != sessao.revelaTick;
		sessao.revelaTick = novoTick;
		// Sem mudanca de tick, so reenvia quando a previsao se afastou do que o cliente recebeu.
		if (mudou || Math.abs(sessao.revelaEm(agora, System.nanoTime()) - sessao.revelaEnviada)
				>= UPDATE_REAL) {
			enviar(sessao, 1, null);
		}
	}

	/** A carga desta sessao ainda nao foi revelada. */
	public static boolean cargaEmCurso(ServerPlayer player, long id) {
		Sessao sessao = SESSOES.get(player.m_20148_());
		return sessao != null && sessao.id == id && !sessao.revelado;
	}

	/**
	 * Revela a mudanca de forma: zera a carga, sincroniza os stats e marca a
	 * forma como vista.
	 */
	public static void revelar(ServerPlayer player, StatsData data, long id) {
		Sessao sessao = SESSOES.get(player.m_20148_());
		if (sessao == null || sessao.id != id || sessao.revelado) return;
		long agora = agora(player);

		data.getStatus().setActionCharging(false);
		data.getResources().setActionCharge(0);
		// Stats are synced to watchers before the reveal packet goes out.
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
		// A scene started within the next 8 s is marked as chained.
		ULTIMA_REVELACAO.put(player.m_20148_(), msAgora());

		if ((sessao.acao == ActionMode.FORM || sessao.acao == ActionMode.STACK)) {
			marcarForma(player, data, sessao.acao == ActionMode.STACK,
					TransformationPresentationService.identity(data, sessao.acao));
		}
		revelarSessao(sessao, agora);
	}

	/** Cancela a cena da carga indicada enquanto ela nao revelou. */
	public static void cancelar(ServerPlayer player, long id) {
		Sessao sessao = SESSOES.get(player.m_20148_());
		if (sessao == null || sessao.id != id || sessao.revelado) return;
		cancelar(sessao);
	}

	/** Cena resolvida antes de uma transformacao instantanea. */
	public record Instantanea(String cena, boolean pilha, String origem, ActionMode acao) {}

	@Nullable
	public static Instantanea antesDaInstantanea(ServerPlayer player, StatsData data, boolean pilha) {
		if (porqueNao(player, data) != null) return null;
		try {
			FormConfig.FormData forma = pilha ? TransformationsHelper.getNextAvailableStackForm(data)
					: TransformationsHelper.getNextAvailableForm(data);
			if (forma == null) return null;
			var character = data.getCharacter();
			String grupo = pilha ? (character.hasActiveStackForm()
					? character.getActiveStackFormGroup() : character.getSelectedStackFormGroup())
					: TransformationsHelper.getTransformTargetGroup(data);
			return antesDaInstantanea(player, data, pilha, grupo, forma.getName());
		} catch (RuntimeException e) {
			LOGGER.error("Transformation cutscene (instant) failed for {}", player.m_36316_().getName(), e);
			return null;
		}
	}

	/** Resolve a cena para o grupo/forma de destino e cala o som da forma neste tick. */
	@Nullable
	public static Instantanea antesDaInstantanea(ServerPlayer player, StatsData data,
			boolean pilha, String grupo, String forma) {
		if (grupo == null || forma == null || porqueNao(player, data) != null) return null;
		String cena = cenaDo(player, data, pilha, grupo + "/" + forma);
		String cenaII = cenaForma2(data, pilha, grupo + "/" + forma);
		cena = Cena2Regras.catalogoOuII(cena, cenaII,
				cenaII != null && CenaPatamar2Catalogo.substitui(cenaII));
		if (cena == null || !TransformacaoCenas.atual().existe(cena)) return null;
		if (semEspaco(player, data, pilha, grupo + "/" + forma, cena)) return null;
		ActionMode mode = pilha ? ActionMode.STACK : ActionMode.FORM;
		CALADOS.put(player.m_20148_(), agora(player));
		return new Instantanea(cena, pilha, TransformationPresentationService.identity(data, mode), mode);
	}

	/** Depois da transformacao instantanea: abre e revela a cena se a identidade mudou. */
	public static void depoisDaInstantanea(ServerPlayer player, StatsData data,
			@Nullable Instantanea instantanea, boolean alterou) {
		// Cleared first on every call, even when no scene opens.
		CALADOS.remove(player.m_20148_());
		if (instantanea == null || !alterou) return;
		try {
			String identidade = TransformationPresentationService.identity(data, instantanea.acao());
			// When the form identity did not change, no scene opens.
			if (identidade.equals(instantanea.origem())) return;
			marcarForma(player, data, instantanea.pilha(), identidade);
			long agora = agora(player);
			boolean emCadeia = emCadeia(player);
			// Instant sessions take negative ids from their own counter, one per session.
			Sessao sessao = new Sessao(-IDS_INSTANTANEAS.incrementAndGet(), player,
					instantanea.cena(), TransformacaoModo.INSTANTANEA, instantanea.acao(),
					emCadeia, instantanea.origem(), identidade, agora);
			// Instant scenes reveal in the same tick they open.
			sessao.revelaTick = agora;
			SESSOES.put(player.m_20148_(), sessao);
			ULTIMA_REVELACAO.put(player.m_20148_(), msAgora());
			NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
			enviar(sessao, 0, null);
			aviso(AVISO_COMECOU, sessao);
			revelarSessao(sessao, agora);
		} catch (RuntimeException e) {
			LOGGER.error("Transformation cutscene (instant) failed for {}", player.m_36316_().getName(), e);
			SESSOES.remove(player.m_20148_());
		}
	}

	/** Ha uma cena deste jogador ainda antes da revelacao. */
	public static boolean ocupado(Player player) {
		Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
		return sessao != null && !sessao.revelado;
	}

	/** Alguma cena viva do jogador, em qualquer fase. */
	public static boolean emCena(Player player) {
		return player != null && SESSOES.containsKey(player.m_20148_());
	}

	/**
	 * A cena ainda segura o jogador. Depois de revelar, um movimento ou o fim
	 * da janela solta o jogador de vez.
	 */
	public static boolean seguraOJogador(Player player) {
		Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
		if (sessao == null || sessao.soltou) return false;
		// A cena fixa segura o jogador inteira ate revelar.
		if (sessao.fixa && !sessao.revelado) return true;
		boolean segura = !sessao.jogou && segura(sessao.revelado, sessao.modo,
				sessao.fimNs, player.m_20182_().m_82557_(sessao.pes), System.nanoTime());
		// Once released after the reveal, soltou keeps the player released for the rest of the
		// session.
		if (!segura && sessao.revelado) sessao.soltou = true;
		return segura;
	}

	/** O ki fica parado enquanto a cena segura o jogador, conforme a config do Divino. */
	public static boolean kiParadoNaCena(Player player) {
		try {
			if (player == null || SESSOES.isEmpty()) return false;
			Sessao sessao = SESSOES.get(player.m_20148_());
			// Before the reveal, only a fixed scene can pause ki.
			if (sessao == null || (!sessao.revelado && !sessao.fixa)) return false;
			DivinoConfig config = Divino.servidor();
			if (!sessao.revelado) return config != null && config.ativo && config.kiParaNaCena;
			return kiParado(config != null && config.ativo && config.kiParaNaCena,
					seguraOJogador(player), System.nanoTime() - sessao.revelaNs,
					config == null ? 0L : config.relogioParaNaCenaMaxMs);
		} catch (RuntimeException | LinkageError e) {
			// Any failure, including a LinkageError from a missing class, reads as not paused.
			return false;
		}
	}

	static boolean kiParado(boolean ativo, boolean segurando, long decorridoNs, long maxMs) {
		// maxMs of 0 or less turns the pause off. Example: maxMs 1500 pauses from the reveal until
		// 1.5e9 ns later.
		return ativo && segurando && maxMs > 0 && decorridoNs >= 0L
				&& decorridoNs < maxMs * 1_000_000L;
	}

	/** Qualquer movimento/ataque depois da revelacao solta o jogador. */
	public static void voltouAJogar(Player player) {
		Sessao sessao = player == null || SESSOES.isEmpty() ? null : SESSOES.get(player.m_20148_());
		if (sessao != null && sessao.revelado) sessao.jogou = true;
	}

	/** Segura apos a revelacao enquanto o jogador fica perto dos pes e antes do fim. */
	static boolean segura(boolean revelado, TransformacaoModo modo, long fimNs,
			double distancia, long agoraNs) {
		// Long.MAX_VALUE means no reveal has set an end yet. Instant scenes never hold the player.
		if (!revelado || fimNs == Long.MAX_VALUE
				|| (modo != TransformacaoModo.COMPLETA && modo != TransformacaoModo.CURTA)) {
			return false;
		}
		// The distance passed in is squared, and 2.25 equals AURA_PES 1.5 squared. The negated
		// form also rejects NaN.
		if (!(distancia <= 2.25)) {
			return false;
		}
		// Solta meio segundo antes do fim.
		return agoraNs < fimNs - 500_000_000L;
	}

	/** A aura da cena continua perto dos pes ate pouco antes do fim; a instantanea nao tem. */
	public static boolean auraOn(Player player) {
		Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
		if (sessao == null || !sessao.revelado || sessao.modo == TransformacaoModo.INSTANTANEA
				|| sessao.fimNs == Long.MAX_VALUE) return false;
		if (player.m_20182_().m_82557_(sessao.pes) > AURA_PES * AURA_PES) return false;
		// The aura ends 1.25 s before fimNs: the 0.5 s release margin plus AURA_APAGA 0.75 s. It
		// therefore goes out 0.75 s before the player is released.
		long limiteNs = sessao.fimNs - 500_000_000L - Math.round(AURA_APAGA * 1.0E9);
		// Only a ServerPlayer instance reports the aura.
		return player instanceof ServerPlayer && System.nanoTime() < limiteNs;
	}

	/** O som da forma fica calado no tick da instantanea e durante a carga da cena. */
	public static boolean somDaFormaCalado(Player player) {
		if (player == null) return false;
		Long ultimo = CALADOS.get(player.m_20148_());
		// The entry holds the tick it was set on, so the mute ends by itself one tick later even
		// if depoisDaInstantanea never runs.
		if (ultimo != null && player instanceof ServerPlayer sp && ultimo == agora(sp)) return true;
		Sessao sessao = SESSOES.get(player.m_20148_());
		return sessao != null && !sessao.revelado;
	}

	/** Grava a preferencia do jogador; desligar cancela a cena atual. */
	public static void preferencia(ServerPlayer player, TransformacaoModo modo) {
		if (player == null || modo == null || !modo.preferencia()) return;
		PREFERENCIAS.put(player.m_20148_(), modo);
		Sessao sessao = modo == TransformacaoModo.DESLIGADA
				? SESSOES.get(player.m_20148_()) : null;
		if (sessao != null) cancelar(sessao);
	}

	// --- porta, janela e recusa ---------------------------------------------

	/** Motivo pelo qual a cena nao pode comecar, ou null se pode. */
	private static String porqueNao(ServerPlayer player, StatsData data) {
		// Checks run in order and only the first reason is returned; motivoAgora shows that text.
		if (!ATIVA || !ligadaNoServidor()) return "desligada no servidor";
		if (player == null || player.m_213877_() || !player.m_6084_() || player.m_9232_()
				|| player.m_5833_()) {
			return "fora do jogo";
		}
		// A missing preference does not block; only an explicit DESLIGADA does.
		if (PREFERENCIAS.get(player.m_20148_()) == TransformacaoModo.DESLIGADA) {
			return "desligada pelo jogador";
		}
		if (player.f_8906_ == null || player.f_8906_.f_9742_ == null
				|| player.f_8906_.f_9742_.channel() == null) {
			return "sem rede";
		}
		if (data == null || data.getStatus().isFused() || FusionGhostCompat.isGhost(player)) {
			return "fus\u00e3o";
		}
		if (outraCena(player)) return "outra cena";
		String motivoApi = bloqueioDaApi(player);
		if (motivoApi != null) return "bloqueada pela API: " + motivoApi;
		for (Predicate<ServerPlayer> bloqueio : BLOCKERS) {
			if (bloqueio.test(player)) return "bloqueada";
		}
		return null;
	}

	/** Falta espaco para a cena em volta do jogador; o motivo vai para o log de debug. */
	private static boolean semEspaco(ServerPlayer player, StatsData data,
			boolean pilha, String alvo, String cena) {
		String motivo;
		try {
			motivo = TransformacaoEspaco.motivo(player, cena, dadosDoAlvo(data, pilha, alvo));
		} catch (RuntimeException e) {
			motivo = "erro";
		}
		if (motivo == null) return false;
		LOGGER.debug("Transformation cutscene {} skipped for {}: {}",
				cena, player.m_36316_().getName(), motivo);
		return true;
	}

	@Nullable
	static FormConfig.FormData dadosDoAlvo(StatsData data, boolean pilha, @Nullable String alvo) {
		int barra = alvo == null ? -1 : alvo.indexOf('/');
		// Needs a slash with text on both sides; "/x", "x/" and a missing slash all give null.
		if (data == null || barra <= 0 || barra >= alvo.length() - 1) return null;
		String grupo = alvo.substring(0, barra);
		String forma = alvo.substring(barra + 1);
		return pilha ? ConfigManager.getStackForm(grupo, forma)
				: ConfigManager.getForm(data.getCharacter().getRaceName(), grupo, forma);
	}

	/** Outra cena ou apresentacao ocupa o jogador; em caso de erro, considera ocupado. */
	private static boolean outraCena(ServerPlayer player) {
		try {
			// Errors count as busy, so a failing check blocks the scene rather than letting it
			// overlap another.
			return FusionCinematicService.busy(player) || PrestigeCinematicService.busy(player)
					|| TravessiaService.busy(player) || GalacticCinematicService.busy(player)
					|| DuelCinematicService.locked(player.m_20148_())
					|| ChampionsCinematicService.isActive(player)
					|| SuperDashService.isActive(player);
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Config do servidor; sem config legivel, a cena fica ligada. */
	public static boolean ligadaNoServidor() {
		// A missing gameplay section or a failing read leaves scenes on.
		try {
			GeneralServerConfig.GameplayConfig gameplay = ConfigManager.getServerConfig().getGameplay();
			return gameplay == null || gameplay.isTransformationCutscenes();
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Alguma acao de luta em curso no jogador; em caso de erro, considera em luta. */
	private static boolean outraLuta(ServerPlayer player) {
		// Errors count as fighting, which cancels a revealed scene in passo.
		try {
			return ChampionsCombatService.isFlowActive(player)
					|| FinisherService.active(player) || HeavyCine.active(player)
					|| PursuitIntercept.active(player) || ZanzokenDefense.active(player)
					|| HitReactions.launched(player);
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Cena do catalogo para a chave "grupo/forma". */
	@Nullable
	private static String cenaDo(ServerPlayer player, StatsData data,
			boolean pilha, String chave) {
		int barra = chave == null ? -1 : chave.indexOf('/');
		if (barra <= 0 || barra >= chave.length() - 1) return null;
		String grupo = chave.substring(0, barra);
		String forma = chave.substring(barra + 1);
		String raceName = data.getCharacter().getRaceName();
		FormConfig.FormData dadosForma = pilha
				? ConfigManager.getStackForm(grupo, forma) : ConfigManager.getForm(raceName, grupo, forma);
		FormConfig configGrupo = pilha
				? ConfigManager.getStackFormGroup(grupo) : ConfigManager.getFormGroup(raceName, grupo);
		TransformacaoCenas cenas = TransformacaoCenas.atual();
		Predicate<String> predicate = cenas instanceof TransformacaoInterprete interprete
				? interprete::existeId : cenas::existe;
		boolean formaNova = !formaVista(player, TransformacaoCatalogo.identidade(raceName, grupo, forma, pilha));
		return TransformacaoCatalogo.cena(raceName, grupo, forma, pilha,
				dadosForma, configGrupo == null ? "" : configGrupo.getFormType(), predicate,
				formaNova);
	}

	/** Ticks ate a carga encher, a partir da carga atual e do passo do modo. */
	static int ticksAteARevelacao(ServerPlayer player, StatsData data, ActionMode mode) {
		int passos = mode == ActionMode.STACK
				? new StackFormModeHandler().handleActionCharge(player, data)
				: new FormModeHandler().handleActionCharge(player, data);
		// With no gain per step the bar would never fill, so callers treat -1 as "no scene".
		if (passos <= 0) return -1;
		int atual = Mth.m_14045_(data.getResources().getActionCharge(), 0, 100);
		// This is ceiling division of the missing charge. Example: charge 40 with steps of 25
		// gives (60 + 24) / 25 = 3 steps, so the reveal lands on the next charge tick plus 2
		// further step intervals. Charge is clamped to 0..100 and at least one step is always
		// counted, so a full bar still waits for the next charge tick.
		int restante = Math.max(1, (100 - atual + passos - 1) / passos);
		return TickHandler.ticksAteACarga(player)
				+ (restante - 1) * TickHandler.passoDaCarga();
	}

	/** Preferencia do jogador; em combate, a cena fica curta. */
	private static TransformacaoModo modoPara(ServerPlayer player, String cena) {
		TransformacaoModo preferencia = PREFERENCIAS.getOrDefault(player.m_20148_(),
				TransformacaoModo.COMPLETA);
		// DESLIGADA wins over combat, and combat forces CURTA over every other preference,
		// PRIMEIRA_VEZ included.
		if (preferencia == TransformacaoModo.DESLIGADA) return TransformacaoModo.DESLIGADA;
		if (emCombate(player)) return TransformacaoModo.CURTA;
		return switch (preferencia) {
			case CURTA -> TransformacaoModo.CURTA;
			case PRIMEIRA_VEZ -> jaViu(player, cena)
					? TransformacaoModo.CURTA : TransformacaoModo.COMPLETA;
			default -> TransformacaoModo.COMPLETA;
		};
	}

	/** Marca de combate, luta em curso, dano recente ou NPC mirando o jogador. */
	static boolean emCombate(ServerPlayer player) {
		if (marcadoEmCombate(player) || emLuta(player)) return true;
		Long ultimoDano = ULTIMO_DANO.get(player.m_20148_());
		// Damage within the last 5 s counts as combat. msAgora reads nanoTime, so only differences
		// between two readings mean anything.
		if (ultimoDano != null && msAgora() - ultimoDano < 5_000L) return true;
		return npcComAlvoNele(player);
	}

	private static boolean emLuta(ServerPlayer player) {
		try {
			// Errors count as fighting, which makes modoPara pick the short scene.
			return ChampionsCombatCoordinator.isBusy(player.m_20148_())
					|| ChampionsCombatService.isGrabActive(player)
					|| ChampionsCombatService.isFlowActive(player)
					|| FinisherService.active(player) || HeavyCine.active(player)
					|| PursuitIntercept.active(player) || ZanzokenDefense.active(player)
					|| HitReactions.launched(player);
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** NPC de saga ou Champions vivo e perto que tem o jogador como alvo. */
	private static boolean npcComAlvoNele(ServerPlayer player) {
		return !player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(NPC_RAIO),
				mob -> mob.m_6084_() && mob.m_5448_() == player
						&& (mob instanceof DBSagasEntity || ChampionsHybridNpcService.isChampionsNpc(mob)))
				.isEmpty();
	}

	/**
	 * Marca de combate de uma API opcional, procurada por reflexao. Sem ela, a
	 * marca simplesmente nao conta.
	 */
	static boolean marcadoEmCombate(ServerPlayer player) {
		// This is a double-checked lazy lookup. marcaCombate is written before the volatile
		// marcaResolvida, so a thread that sees marcaResolvida true also sees the handle or its
		// null. A failed lookup is never retried.
		if (!marcaResolvida) {
			synchronized (TransformacaoCinematicService.class) {
				if (!marcaResolvida) {
					try {
						Class<?> classe = Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi");
						marcaCombate = MethodHandles.publicLookup().findStatic(classe,
								"isTagged", MethodType.methodType(boolean.class, UUID.class));
					} catch (ReflectiveOperationException | LinkageError e) {
						marcaCombate = null;
					}
					marcaResolvida = true;
				}
			}
		}
		// The volatile field is read once into a local so the null check and the call see the same
		// handle.
		MethodHandle marcaCombate = TransformacaoCinematicService.marcaCombate;
		if (marcaCombate == null) return false;
		try {
			// invokeExact needs the call site type to be exactly (UUID)boolean, so the cast and
			// the argument type must stay as they are. Any error thrown by the call counts as not
			// tagged.
			return (boolean) marcaCombate.invokeExact(player.m_20148_());
		} catch (Throwable e) {
			return false;
		}
	}

	// --- vistas (NBT persistente) -------------------------------------------

	private static ListTag vistas(ServerPlayer player, boolean criar) {
		return registro(player, NBT_VISTAS, criar);
	}

	/** Lista de strings em {@code PlayerPersisted}; so cria as tags se pedido. */
	private static ListTag registro(ServerPlayer player, String chave, boolean criar) {
		CompoundTag persistentData = player.getPersistentData();
		// 10, 9 and 8 are the NBT type ids for compound, list and string. A key holding another
		// type counts as absent.
		if (!persistentData.m_128425_("PlayerPersisted", 10)) {
			// Without criar the result is a detached empty list, so reads never write into
			// persistent data. Anything added to it is lost, so callers that add must pass true.
			if (!criar) return new ListTag();
			persistentData.m_128365_("PlayerPersisted", new CompoundTag());
		}
		CompoundTag tag = persistentData.m_128469_("PlayerPersisted");
		if (!tag.m_128425_(chave, 9)) {
			if (!criar) return new ListTag();
			tag.m_128365_(chave, new ListTag());
		}
		return tag.m_128437_(chave, 8);
	}

	private static boolean contem(ListTag tag, String valor) {
		for (int i = 0; i < tag.size(); i++) if (valor.equals(tag.m_128778_(i))) return true;
		return false;
	}

	static boolean jaViu(ServerPlayer player, String cena) {
		return contem(vistas(player, false), TransformacaoCenas.atual().chaveVista(cena));
	}

	private static void marcarVista(ServerPlayer player, String cena) {
		if (jaViu(player, cena)) return;
		vistas(player, true).add(StringTag.m_129297_(TransformacaoCenas.atual().chaveVista(cena)));
	}

	static boolean formaVista(ServerPlayer player, String forma) {
		return contem(registro(player, NBT_FORMAS, false), forma);
	}

	private static void marcarForma(ServerPlayer player, StatsData data,
			boolean pilha, String identidade) {
		int barra = identidade == null ? -1 : identidade.indexOf('/');
		if (barra <= 0 || barra >= identidade.length() - 1) return;
		String chaveForma = TransformacaoCatalogo.identidade(data.getCharacter().getRaceName(),
				identidade.substring(0, barra), identidade.substring(barra + 1), pilha);
		if (!formaVista(player, chaveForma)) {
			registro(player, NBT_FORMAS, true).add(StringTag.m_129297_(chaveForma));
		}
	}

	// --- ritmo, fases e ciclo -----------------------------------------------

	private static void revelarSessao(Sessao sessao, long revelaTick) {
		sessao.revelado = true;
		sessao.revelaTick = revelaTick;
		sessao.revelaNs = System.nanoTime();
		// Until this point fimNs is Long.MAX_VALUE, which segura and auraOn read as having no end
		// yet. The reveal moment in units is divided by 20 to give seconds for the phase lookup.
		double fimSeg = TransformacaoCenas.atual().fases(sessao.cena,
				sessao.revelaEm(revelaTick, sessao.revelaNs) / 20.0, sessao.modo.doMundo()).F();
		// Fim das fases em ticks, mais a folga, a 50 ms por tick.
		long batidas = (long) Math.ceil(Math.max(0.0, fimSeg) * 20.0) + FOLGA_FIM;
		// Example: phases ending at 3.2 s give ceil(64) = 64 ticks, plus FOLGA_FIM 10 = 74 ticks,
		// so fimNs = revelaNs + 3.7 s. A negative phase end is clamped to 0, which leaves only the
		// 10-tick (0.5 s) folga.
		sessao.fimNs = sessao.revelaNs + batidas * 50_000_000L;
		if (sessao.modo == TransformacaoModo.COMPLETA) marcarVista(sessao.jogador, sessao.cena);
		enviar(sessao, 2, null);
		aviso("cena.revelou", sessao);
	}

	private static void cancelar(Sessao sessao) {
		// The two-argument remove succeeds only while this exact session is still mapped. A
		// session that was already replaced or closed therefore sends no second packet, and fechou
		// and the notice run at most once per session.
		if (SESSOES.remove(sessao.jogador.m_20148_(), sessao)) {
			enviar(sessao, 4, null);
			fechou(sessao);
			aviso("cena.cancelada", sessao);
			abortaCarga(sessao);
		}
	}

	private static void terminar(Sessao sessao) {
		if (SESSOES.remove(sessao.jogador.m_20148_(), sessao)) {
			enviar(sessao, 3, null);
			fechou(sessao);
			aviso("cena.terminou", sessao);
		}
	}

	/**
	 * Avisos: {@code cena.comecou}, {@code cena.revelou}, {@code cena.terminou},
	 * {@code cena.cancelada}; payload {cena, modo, acao, origem, alvo,
	 * instantanea, revelada}.
	 */
	private static void aviso(String evento, Sessao sessao) {
		if (!Avisos.ouvindo(evento)) return;
		try {
			Avisos.emitir(evento, sessao.jogador.m_20149_(),
					sessao.jogador.m_36316_().getName(),
					"cena", sessao.cena,
					"modo", sessao.modo.name(),
					"acao", sessao.acao.name(),
					"origem", sessao.origem,
					"alvo", sessao.alvo,
					"instantanea", sessao.modo == TransformacaoModo.INSTANTANEA,
					"revelada", sessao.revelado);
		} catch (RuntimeException ignored) {
		}
	}

	/** Snapshot JSON da sessao viva do jogador, ou "" sem sessao. */
	public static String cenaAtualJson(ServerPlayer player) {
		Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
		if (sessao == null) return "";
		JsonObject o = new JsonObject();
		o.addProperty("cena", sessao.cena);
		o.addProperty("modo", sessao.modo.name());
		o.addProperty("acao", sessao.acao.name());
		o.addProperty("origem", sessao.origem);
		o.addProperty("alvo", sessao.alvo);
		o.addProperty("revelada", sessao.revelado);
		o.addProperty("decorridoMs", Math.max(0L, (System.nanoTime() - sessao.inicioNs) / 1_000_000L));
		return o.toString();
	}

	/** Preferencia gravada do jogador; nulo = padrao. */
	@Nullable
	public static TransformacaoModo preferenciaDe(ServerPlayer player) {
		return player == null ? null : PREFERENCIAS.get(player.m_20148_());
	}

	/** Entradas cruas da lista de cenas vistas do jogador. */
	public static List<String> cenasVistas(ServerPlayer player) {
		ListTag tag = player == null ? new ListTag() : vistas(player, false);
		List<String> saida = new ArrayList<>(tag.size());
		for (int i = 0; i < tag.size(); i++) saida.add(tag.m_128778_(i));
		return saida;
	}

	/**
	 * Remove a cena indicada (ou todas, com "*") das cenas vistas, pela chave
	 * do catalogo ou pelo texto exato. Retorna a quantidade removida.
	 */
	public static int esquecerCenaVista(ServerPlayer player, String cena) {
		if (player == null || cena == null || cena.isBlank()) return 0;
		ListTag tag = vistas(player, false);
		if (tag.isEmpty()) return 0;

		String cenaLimpa = cena.trim();
		@Nullable String chaveVista = cenaLimpa.equals("*") ? null
				: TransformacaoCenas.atual().chaveVista(cenaLimpa);
		int removidas = 0;
		// Walks backwards so a removal does not shift entries still to visit. With "*", chaveVista
		// stays null and every entry goes.
		for (int indice = tag.size() - 1; indice >= 0; indice--) {
			String valor = tag.m_128778_(indice);
			if (chaveVista == null || valor.equals(chaveVista) || valor.equals(cenaLimpa)) {
				tag.remove(indice);
				removidas++;
			}
		}
		return removidas;
	}

	// --- rede ----------------------------------------------------------------

	/** Envia o estado da sessao a um destino, ou a todos que rastreiam o jogador. */
	private static void enviar(Sessao sessao, int tipo, @Nullable ServerPlayer destino) {
		try {
			ServerPlayer jogador = sessao.jogador;
			long nanoTime = System.nanoTime();
			TransformacaoS2C pacote = new TransformacaoS2C(tipo, sessao.id, jogador.m_19879_(),
					sessao.cena, sessao.pilha, sessao.origem, sessao.alvo,
					sessao.revelaEm(agora(jogador), nanoTime), sessao.decorrido(nanoTime),
					sessao.modo.ordinal(), sessao.semente, sessao.pes.f_82479_,
					sessao.pes.f_82480_, sessao.pes.f_82481_, sessao.yaw, sessao.cadeia);
			if (destino != null) {
				NetworkHandler.sendToPlayer(pacote, destino);
			} else {
				NetworkHandler.sendToTrackingEntityAndSelf(pacote, jogador);
				// Only broadcasts update revelaEnviada. Catching up a single watcher does not
				// affect the drift check in atualizar.
				sessao.revelaEnviada = pacote.revelaEm();
			}
		} catch (RuntimeException ignored) {
		}
	}

	private static long agora(ServerPlayer player) {
		return player.f_8924_.m_129921_();
	}

	private static long msAgora() {
		return System.nanoTime() / 1_000_000L;
	}

	private static boolean emCadeia(ServerPlayer player) {
		Long ultima = ULTIMA_REVELACAO.get(player.m_20148_());
		// A reveal within the last 8 s marks the new scene as chained.
		return ultima != null && msAgora() - ultima < 8_000L;
	}

	// --- tick e eventos -------------------------------------------------------

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		RITMO.amostrar(System.nanoTime());
		if (SESSOES.isEmpty()) return;
		for (Sessao sessao : List.copyOf(SESSOES.values())) {
			try {
				passo(sessao);
			} catch (RuntimeException e) {
				LOGGER.error("Transformation cutscene {} failed; ending it", sessao.id, e);
				cancelar(sessao);
			}
		}
	}

	private static void passo(Sessao sessao) {
		ServerPlayer jogador = sessao.jogador;
		// A removed or disconnected player's session is dropped without a cancel packet;
		// fixed-scene close handling still runs.
		if (jogador.m_213877_() || jogador.m_9232_()) {
			if (SESSOES.remove(jogador.m_20148_(), sessao)) fechou(sessao);
			return;
		}
		if (!jogador.m_6084_() || FusionGhostCompat.isGhost(jogador)) {
			cancelar(sessao);
			return;
		}
		// When downed, the presentation is interrupted and the session stays mapped this tick.
		if (HitReactions.downed(jogador)) {
			TransformationPresentationService.interrupt(jogador);
			return;
		}
		if (!ATIVA || !ligadaNoServidor() || bloqueioDaApi(jogador) != null
				|| jogador.m_284548_() != sessao.nivel
				|| jogador.m_20182_().m_82557_(sessao.pes) > LONGE_DOS_PES * LONGE_DOS_PES) {
			cancelar(sessao);
			return;
		}
		long agora = agora(jogador);

		if (sessao.fixa && !sessao.revelado) {
			passoFixa(sessao, jogador);
			return;
		}
		if (!sessao.revelado) {
			// Antes da revelacao: outra cena ou atraso alem da folga cancelam.
			if (outraCena(jogador) || agora > sessao.revelaTick + FOLGA_REVELA) {
				cancelar(sessao);
			}
			return;
		}
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
		// Visual sessions skip the identity check because they do not change the form.
		if (data == null || (!sessao.visual && !sessao.alvo.equals(
				TransformationPresentationService.identity(data, sessao.acao)))) {
			// A forma mudou desde a revelacao.
			cancelar(sessao);
			return;
		}
		if (outraCena(jogador) || jogador.m_21023_(MainEffects.STUN.get())
				|| ChampionsCombatService.isGrabActive(jogador)) {
			cancelar(sessao);
			return;
		}
		if (outraLuta(jogador)) {
			cancelar(sessao);
			return;
		}

		// A recent micro-dash counts as moving again and releases the hold.
		if (!sessao.jogou && microDash(jogador)) sessao.jogou = true;

		if (System.nanoTime() >= sessao.fimNs) terminar(sessao);
	}

	/** Quem comeca a rastrear o jogador recebe o estado atual da cena. */
	@SubscribeEvent
	public static void rastreando(PlayerEvent.StartTracking tracking) {
		if (!(tracking.getTarget() instanceof ServerPlayer alvo)
				|| !(tracking.getEntity() instanceof ServerPlayer vendo)) {
			return;
		}
		Sessao sessao = SESSOES.get(alvo.m_20148_());
		if (sessao == null) return;
		// A new watcher gets the start packet and, if the scene is already revealed, the reveal
		// packet too.
		enviar(sessao, 0, vendo);
		if (sessao.revelado) enviar(sessao, 2, vendo);
	}

	/** Dano vanilla confirmado no jogador; o dano exato chega por {@link ChampionsDamageCommittedEvent}. */
	public static void vanillaCommitted(LivingEntity entity, float quantia) {
		if (entity instanceof ServerPlayer player
				&& Float.isFinite(quantia) && quantia > 0.0F
				&& !ChampionsExactHealthService.isExact(entity)) {
			danoConfirmado(player);
		}
	}

	/** Um knockback que muda o movimento interrompe a apresentacao, salvo se protegido. */
	public static void knockbackApplied(LivingEntity entity, Vec3 vec) {
		if (!(entity instanceof ServerPlayer player) || vec == null) {
			return;
		}
		// A protected player, in a fixed scene or its grace, is not interrupted by knockback.
		if (protegido(player)) {
			return;
		}
		double forca = entity.m_20184_().m_82557_(vec);
		// A zero or non-finite difference from the current motion leaves the presentation running.
		if (Double.isFinite(forca) && forca > 0.0) {
			TransformationPresentationService.interrupt(player);
		}
	}

	/** Registra o dano recebido e interrompe a apresentacao. */
	private static void danoConfirmado(ServerPlayer player) {
		ULTIMO_DANO.put(player.m_20148_(), msAgora());
		TransformationPresentationService.interrupt(player);
	}

	@SubscribeEvent
	public static void danoExato(ChampionsDamageCommittedEvent event) {
		if (event.getTarget() instanceof ServerPlayer player
				&& event.getAmount() != null && event.getAmount().signum() > 0) {
			danoConfirmado(player);
		}
		// The attacker counts as playing again even when the target is not a player.
		if (event.getAttacker() instanceof ServerPlayer atacante) voltouAJogar(atacante);
	}

	@SubscribeEvent
	public static void atacou(AttackEntityEvent event) {
		if (!SESSOES.isEmpty() && event.getEntity() instanceof ServerPlayer player) {
			voltouAJogar(player);
		}
	}

	/** Golpe que nasce fora de AttackEntityEvent, pela fonte do dano. */
	@SubscribeEvent
	public static void atacouAlguem(LivingAttackEvent event) {
		if (!SESSOES.isEmpty() && event.getSource() != null
				&& event.getSource().m_7639_() instanceof ServerPlayer player
				&& player != event.getEntity()) {
			voltouAJogar(player);
		}
	}

	@SubscribeEvent
	public static void dash(DMZEvent.PlayerDashEvent event) {
		if (!SESSOES.isEmpty() && !event.isCanceled() && event.getPlayer() != null) {
			voltouAJogar(event.getPlayer());
		}
	}

	private static boolean microDash(ServerPlayer player) {
		try {
			return MicroDashServico.passoRecente(player);
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Lowest priority, so a death cancelled by another handler keeps the scene.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void morte(LivingDeathEvent event) {
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
		Sessao sessao = SESSOES.get(player.m_20148_());
		if (sessao != null) cancelar(sessao);
	}

	@SubscribeEvent
	public static void dimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Sessao sessao = SESSOES.get(player.m_20148_());
		if (sessao != null) cancelar(sessao);
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
		// Every per-player entry is dropped so the maps do not keep players who left.
		UUID uuid = event.getEntity().m_20148_();
		Sessao sessao = SESSOES.remove(uuid);
		if (sessao != null) fechou(sessao);
		GRACA.remove(uuid);
		PREFERENCIAS.remove(uuid);
		ULTIMO_DANO.remove(uuid);
		ULTIMA_REVELACAO.remove(uuid);
		CALADOS.remove(uuid);
		BLOQUEIOS_API.remove(uuid);
	}

	/** Registra esta cena como bloqueadora das outras cenas. */
	@SubscribeEvent
	public static void comecando(ServerStartingEvent event) {
		// Checked so a repeated server start does not register OCUPADO twice.
		if (!PrestigeCinematicService.BLOCKERS.contains(OCUPADO)) {
			PrestigeCinematicService.BLOCKERS.add(OCUPADO);
		}
		if (!TravessiaService.BLOCKERS.contains(OCUPADO)) {
			TravessiaService.BLOCKERS.add(OCUPADO);
		}
		if (!GalacticCinematicService.BLOCKERS.contains(OCUPADO)) {
			GalacticCinematicService.BLOCKERS.add(OCUPADO);
		}
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent event) {
		SESSOES.clear();
		GRACA.clear();
		PREFERENCIAS.clear();
		ULTIMO_DANO.clear();
		ULTIMA_REVELACAO.clear();
		CALADOS.clear();
		BLOQUEIOS_API.clear();
		RITMO.limpar();
		// ATIVA is turned back on so a stop that disabled scenes does not carry over to the next
		// start.
		ATIVA = true;
	}

	// === Cenas fixas de Patamar 2 ===

	private record BloqueioApi(String motivo, long ate) {}

	private static final Map<UUID, BloqueioApi> BLOQUEIOS_API = new HashMap<>();

	/** Motivo do bloqueio por API ainda valido, ou null; bloqueios vencidos sao removidos. */
	@Nullable
	private static String bloqueioDaApi(ServerPlayer player) {
		if (BLOQUEIOS_API.isEmpty() || player == null) return null;
		BloqueioApi bloqueio = BLOQUEIOS_API.get(player.m_20148_());
		if (bloqueio == null) return null;
		// Long.MAX_VALUE marks a block without an end. An expired block is removed together with
		// its value, so a newer block stored meanwhile is kept.
		if (bloqueio.ate() != Long.MAX_VALUE && agora(player) >= bloqueio.ate()) {
			BLOQUEIOS_API.remove(player.m_20148_(), bloqueio);
			return null;
		}
		return bloqueio.motivo();
	}

	/** Bloqueia as cenas do jogador por alguns ticks (0 ou menos = sem prazo) e cancela a atual. */
	public static void bloquear(ServerPlayer player, String motivo, int ticks) {
		if (player == null) return;
		// Example: 200 ticks at game tick 1000 blocks until tick 1200. A value of 0 or less lasts
		// until desbloquear.
		long ate = ticks <= 0 ? Long.MAX_VALUE : agora(player) + ticks;
		BLOQUEIOS_API.put(player.m_20148_(), new BloqueioApi(motivo == null || motivo.isBlank()
				? "api" : motivo.strip(), ate));
		cancelarCena(player);
	}

	public static boolean desbloquear(ServerPlayer player) {
		return player != null && BLOQUEIOS_API.remove(player.m_20148_()) != null;
	}

	/** Motivo do bloqueio atual, ou "" sem bloqueio. */
	public static String bloqueio(ServerPlayer player) {
		String motivo = bloqueioDaApi(player);
		return motivo == null ? "" : motivo;
	}

	/** Cancela a cena atual do jogador, se houver. */
	public static boolean cancelarCena(ServerPlayer player) {
		Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
		if (sessao == null) return false;
		cancelar(sessao);
		return true;
	}

	/** Proxima forma disponivel como "grupo/forma". */
	@Nullable
	public static String proximaForma(StatsData data, boolean pilha) {
		if (data == null) return null;
		FormConfig.FormData forma = pilha
				? TransformationsHelper.getNextAvailableStackForm(data)
				: TransformationsHelper.getNextAvailableForm(data);
		if (forma == null) return null;
		var character = data.getCharacter();
		String grupo = pilha
				? (character.hasActiveStackForm() ? character.getActiveStackFormGroup()
				: character.getSelectedStackFormGroup())
				: TransformationsHelper.getTransformTargetGroup(data);
		// A blank group gives null.
		return grupo == null || grupo.isBlank() ? null : grupo + "/" + forma.getName();
	}

	/** Cena que a proxima forma usaria, sem efeitos colaterais. */
	@Nullable
	public static String cenaPrevista(ServerPlayer player, StatsData data) {
		if (player == null || data == null) return null;
		boolean pilha = data.getStatus().getSelectedAction() == ActionMode.STACK;
		String alvo = proximaForma(data, pilha);
		if (alvo == null) return null;
		String cena = cenaDo(player, data, pilha, alvo);
		String cenaII = cenaForma2(data, pilha, alvo);
		cena = Cena2Regras.catalogoOuII(cena, cenaII,
				cenaII != null && CenaPatamar2Catalogo.substitui(cenaII));
		return cena != null && TransformacaoCenas.atual().existe(cena) ? cena : null;
	}

	/** Diagnostico de por que a proxima cena nao entraria agora, ou null. */
	@Nullable
	public static String motivoAgora(ServerPlayer player, StatsData data) {
		String motivo = porqueNao(player, data);
		if (motivo != null) return motivo;
		String cena = cenaPrevista(player, data);
		if (cena == null) return "sem cena para a pr\u00f3xima forma";
		boolean pilha = data.getStatus().getSelectedAction() == ActionMode.STACK;
		String motivoEspaco = TransformacaoEspaco.motivo(player, cena,
				dadosDoAlvo(data, pilha, proximaForma(data, pilha)));
		return motivoEspaco == null ? null : "espa\u00e7o: " + motivoEspaco;
	}

	/** Diagnostico do espaco em volta do jogador para a cena prevista. */
	@Nullable
	public static String motivoDoEspaco(ServerPlayer player, StatsData data) {
		if (player == null) return "fora do jogo";
		if (data == null) return TransformacaoEspaco.motivo(player, null, null);
		boolean pilha = data.getStatus().getSelectedAction() == ActionMode.STACK;
		return TransformacaoEspaco.motivo(player, cenaPrevista(player, data),
				dadosDoAlvo(data, pilha, proximaForma(data, pilha)));
	}

	private static final Map<UUID, Long> GRACA = new HashMap<>();
	private static final String AVISO_COMECOU = "cena.comecou";

	/** Cena completa de Patamar 2 da forma alvo; nunca para pilha. */
	@Nullable
	private static String cenaForma2(StatsData data, boolean pilha, String alvo) {
		// pilha forces the no-slash path, so stack forms never get a Patamar 2 scene.
		int barra = alvo == null || pilha ? -1 : alvo.indexOf('/');
		if (barra <= 0 || barra >= alvo.length() - 1) return null;
		try {
			return CenaPatamar2Catalogo.completa(data.getCharacter().getRaceName(),
					alvo.substring(0, barra), alvo.substring(barra + 1));
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}

	/** Abre uma cena fixa, com tempo de revelacao e duracao do catalogo. */
	private static Sessao comecarFixa(ServerPlayer player, StatsData data, long id,
			ActionMode mode, String origem, String alvo, String cena) {
		Sessao sessao = new Sessao(id, player, cena, TransformacaoModo.COMPLETA, mode,
				emCadeia(player), origem, alvo, agora(player));
		sessao.fixa = true;
		sessao.tempoRevela = CenaPatamar2Catalogo.tr(cena);
		sessao.duracao = CenaPatamar2Catalogo.duracao(cena);
		sessao.primeira = !jaViu(player, cena);
		// The reveal tick comes from the catalog time, not from the charge rate.
		sessao.revelaTick = sessao.inicio + sessao.tempoRevela;
		// A previous session is replaced without a cancel packet; only its close handling runs.
		Sessao anterior = SESSOES.put(player.m_20148_(), sessao);
		if (anterior != null) fechou(anterior);
		// atualizar ignores fixed sessions, so the reveal follows tempoRevela alone and the bar is
		// simply emptied.
		data.getResources().setActionCharge(0);
		enviar(sessao, 0, null);
		aviso(AVISO_COMECOU, sessao);
		return sessao;
	}

	private static void passoFixa(Sessao sessao, ServerPlayer player) {
		if (outraCena(player)) {
			cancelar(sessao);
			return;
		}
		switch (Cena2Regras.passo(sessao.decorrido(System.nanoTime()),
				sessao.tempoRevela, sessao.duracao, sessao.concluida, false)) {
			case CONCLUIR -> concluir(sessao, player);
			case ABORTAR, TERMINAR -> cancelar(sessao);
			default -> {
			}
		}
	}

	/** Conclui a carga da cena fixa uma unica vez. */
	private static void concluir(Sessao sessao, ServerPlayer player) {
		if (sessao.concluida) return;
		// Set before any work so a nested reveal or a repeated passoFixa cannot complete the
		// charge twice.
		sessao.concluida = true;
		if (sessao.visual) {
			// Cena so visual: revela sem mexer na carga.
			revelarSessao(sessao, agora(player));
			return;
		}
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) {
			cancelar(sessao);
			return;
		}
		TickHandler.concluirCarga(player, data);
		// Se a carga concluiu sem revelar esta sessao, ela e cancelada.
		if (!sessao.revelado && SESSOES.get(player.m_20148_()) == sessao) cancelar(sessao);
	}

	/** Pedido do jogador para pular a cena fixa indicada. */
	public static void pular(ServerPlayer player, long id) {
		Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
		// Only a fixed, non-story session with a matching id can be skipped this way.
		if (sessao == null || !sessao.fixa || sessao.historia || sessao.id != id) return;
		pularSessao(sessao);
	}

	/**
	 * Pula a cena fixa: antes de concluir, fecha a cena, conclui a carga na
	 * hora e troca para a instantanea; depois de revelar, apenas termina.
	 */
	private static void pularSessao(Sessao sessao) {
		ServerPlayer player = sessao.jogador;
		switch (Cena2Regras.pular(sessao.concluida, sessao.revelado)) {
			case CONCLUIR -> {
				// Set before removal so concluir and cargaTravada no longer treat the charge as
				// pending.
				sessao.concluida = true;
				// The session is closed directly instead of through cancelar, so abortaCarga does
				// not run and the charge is completed below rather than cancelled.
				if (!SESSOES.remove(player.m_20148_(), sessao)) return;
				enviar(sessao, 4, null);
				fechou(sessao);
				aviso("cena.cancelada", sessao);
				StatsData data = sessao.visual ? null : StatsProvider.get(
						StatsCapability.INSTANCE, player).orElse(null);
				// A visual-only session has no charge to complete, so it ends here after closing.
				if (data == null) return;
				marcarVista(player, sessao.cena);
				// The identity is read before concluirCarga and becomes the origin, so a scene
				// opens only if completing the charge changed the form.
				String identidade = TransformationPresentationService.identity(data, sessao.acao);
				// A cena de Patamar 2 que substitui a do catalogo continua; senao, usa a do catalogo.
				String cenaSeguinte = CenaPatamar2Catalogo.substitui(sessao.cena)
						? sessao.cena : cenaDo(player, data, sessao.pilha, sessao.alvo);
				// Mutes the form sound while the charge completes at once.
				CALADOS.put(player.m_20148_(), agora(player));
				TickHandler.concluirCarga(player, data);
				depoisDaInstantanea(player, data, cenaSeguinte != null
						&& TransformacaoCenas.atual().existe(cenaSeguinte)
						? new Instantanea(cenaSeguinte, sessao.pilha, identidade, sessao.acao)
						: null, true);
				CALADOS.remove(player.m_20148_());
				NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
			}
			case TERMINAR -> terminar(sessao);
			default -> {
			}
		}
	}

	/** Cancela a carga de uma cena fixa que ainda nao concluiu nem revelou. */
	private static void abortaCarga(Sessao sessao) {
		if (sessao.fixa && !sessao.visual && !sessao.revelado && !sessao.concluida) {
			TransformationPresentationService.cancel(sessao.jogador);
		}
	}

	/** Ao fechar uma cena fixa: abre a graca de meio segundo e roda o callback. */
	private static void fechou(Sessao sessao) {
		if (!sessao.fixa) return;
		// A grace of 0.5 s on the nanoTime clock. protegido drops it lazily once it has passed.
		GRACA.put(sessao.jogador.m_20148_(), System.nanoTime() + 500_000_000L);
		Runnable aoFechar = sessao.aoFechar;
		// Cleared before running so the callback runs at most once, even if the session is closed
		// again.
		sessao.aoFechar = null;
		if (aoFechar == null) return;
		try {
			aoFechar.run();
		} catch (RuntimeException e) {
			LOGGER.error("Divine form II scene close callback failed", e);
		}
	}

	/** A carga esta presa a uma cena fixa ainda em curso. */
	public static boolean cargaTravada(Player player) {
		Sessao sessao = player == null || SESSOES.isEmpty() ? null
				: SESSOES.get(player.m_20148_());
		// Visual sessions never lock the charge because they have none.
		return sessao != null && sessao.fixa && !sessao.visual
				&& !sessao.revelado && !sessao.concluida;
	}

	/** Protegido durante a cena fixa e na graca logo apos ela. */
	public static boolean protegido(Player player) {
		if (player == null) return false;
		Sessao sessao = SESSOES.isEmpty() ? null : SESSOES.get(player.m_20148_());
		// Any fixed session protects, revealed or not.
		if (sessao != null && sessao.fixa) return true;
		if (GRACA.isEmpty()) return false;
		Long ate = GRACA.get(player.m_20148_());
		if (ate == null) return false;
		if (System.nanoTime() < ate) return true;
		GRACA.remove(player.m_20148_());
		return false;
	}

	/** Um golpe do jogador pula a cena fixa quando as regras permitem. */
	public static void golpeDeJogador(ServerPlayer player) {
		Sessao sessao = SESSOES.get(player.m_20148_());
		if (sessao != null && sessao.fixa && Cena2Regras.golpePula(
				sessao.primeira, sessao.historia,
				CenaPatamar2Catalogo.golpePula(sessao.cena))) pularSessao(sessao);
	}

	/**
	 * Abre uma cena fixa pedida pela historia. Retorna "" quando abriu, ou o
	 * motivo da recusa.
	 */
	public static String comecarDaHistoria(ServerPlayer player, String cena,
			String alvo, @Nullable Runnable aoFechar) {
		StatsData data = player == null ? null
				: StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		String motivo = porqueNao(player, data);
		if (motivo != null) return motivo;
		// A story scene never replaces an existing session, revealed or not.
		if (SESSOES.containsKey(player.m_20148_())) return "outra transforma\u00e7\u00e3o";
		boolean lapidada = cena.endsWith("_lapidada");
		String identidade = TransformationPresentationService.identity(data, ActionMode.FORM);
		// A lapidada scene, or a target that already is the current form, opens no charge and gets
		// -1.
		long idCarga = !lapidada && !alvo.equals(identidade)
				? TransformationPresentationService.abrirDaCena(player, data, alvo) : -1L;
		boolean instantanea = idCarga < 0L;
		// Sem carga aberta, usa a chave visual da cena.
		if (instantanea && !lapidada) {
			// Precondition: a non-lapidada scene name starts with "patamar2_". The prefix is
			// stripped to look up the visual key.
			cena = CenasPatamar2.chaveVisual(cena.substring("patamar2_".length()));
		}
		// A negative reveal time means the catalog lacks this scene. A charge opened above is
		// cancelled so it is not left pending.
		if (CenaPatamar2Catalogo.tr(cena) < 0) {
			if (!instantanea) TransformationPresentationService.cancel(player);
			return "sem cena";
		}
		Sessao sessao = comecarFixa(player, data,
				instantanea ? -IDS_INSTANTANEAS.incrementAndGet() : idCarga,
				ActionMode.FORM, lapidada ? alvo : identidade, alvo, cena);
		sessao.historia = true;
		sessao.visual = instantanea;
		sessao.aoFechar = aoFechar;
		return "";
	}

	/**
	 * Solta a cena da historia sem rodar o callback: termina se ja revelou,
	 * pula se {@code completa}, senao cancela.
	 */
	public static void soltarDaHistoria(ServerPlayer player, boolean completa) {
		Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
		if (sessao == null || !sessao.historia) return;
		// Cleared first so the story callback does not run on this release.
		sessao.aoFechar = null;
		if (sessao.revelado) terminar(sessao);
		else if (completa) pularSessao(sessao);
		else {
			if (!sessao.visual) TransformationPresentationService.cancel(player);
			cancelar(sessao);
		}
	}
}
