/*
 * Runs a timed trial for one player inside the arena dimension, with three variants chosen by the
 * player's path: destruição (wear down an echo that fires Ki), anjo (dodge marked strikes and
 * blasts), and kaioshin (protect a seed from drifting foci while restoring pillars). abrir checks
 * eligibility, reserves an arena slot, writes an anchor with the player's origin and state,
 * registers a Sessao in SESSOES and teleports the player in. The server tick then advances each
 * session through ENTRADA, LUTA and VITORIA or FALHA. encerrar removes the session, restores
 * placed blocks, frees the slot and sends the player back through voltar. Forge events cancel
 * damage and death and route hits, and /provacao subcommands start, skip, leave, inspect or
 * administer it.
 */
package com.dragonminez.champions.caminho.provacao;

import com.dragonminez.champions.caminho.visual.KaiVisualChave;
import com.dragonminez.champions.caminho.visual.KaiVisualRede;
import com.dragonminez.champions.caminho.visual.anjo.AnjoVisualRede;
import com.dragonminez.champions.caminho.visual.destruicao.DestruicaoVisualServidor;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.TmArena;
import com.dragonminez.champions.treinamentomental.servidor.TmJogador;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ProvacaoServico {

	private ProvacaoServico() {
	}

	/**
	 * Bridge to the player's path progression, starting as NENHUMA. In abrir and the estado
	 * command each read goes through seguro, so a throw or null falls back to a default.
	 * passouProvacao in encerrar has its own try. volatile makes a replacement assigned elsewhere
	 * visible to readers.
	 */
	public static volatile ProvacaoCaminhoPonte ponte = ProvacaoCaminhoPonte.NENHUMA;

	/**
	 * Key on the player's persistent data holding the cooldown deadline, written in encerrar,
	 * compared with System.currentTimeMillis and removed on victory or by /provacao zerar.
	 */
	public static final String NBT_RECARGA = "DmzProvacaoRecargaAte";
	/**
	 * Tag put on every entity a session spawns (patron and Ki blasts), holding the session's own
	 * id; limpar and entrou find session entities by it.
	 */
	public static final String NBT_ENTIDADE = "DmzProvacaoSessao";

	/**
	 * One session per player UUID. tique and parando loop over a copy of the values because
	 * encerrar removes entries during the loop; insertion order decides the order sessions tick
	 * in.
	 */
	private static final Map<UUID, Sessao> SESSOES = new LinkedHashMap<>();

	/** Animações que o Beerus toca ao atirar na prova da destruição. */
	static final String[] GOLPES_ECO = { "attack_palm", "attack_flick", "attack_poke", "attack_backhand" };

	// ------------------------------------------------------- entrada

	public static boolean ativo(UUID jogador) {
		// True only while an entry exists: abrir inserts it before the teleport and encerrar
		// removes it first, so this flag covers the whole stay in the arena.
		return jogador != null && SESSOES.containsKey(jogador);
	}

	public static String iniciar(ServerPlayer jogador) { return iniciar(jogador, false); }

	/**
	 * Returns "" on success, otherwise the translation key of the refusal. forcado is passed on to
	 * abrir, which uses it to skip the step, candidacy and cooldown checks.
	 */
	public static String iniciar(ServerPlayer jogador, boolean forcado) {
		String motivo = abrir(jogador, forcado);
		if (!motivo.isEmpty() && jogador != null) {
			// Only the cooldown reason takes an argument: the remaining time, e.g. 125 seconds
			// left shows as "2:05".
			if (motivo.equals("provacao.motivo.recarga")) {
				long faltam = ProvacaoRegras.segundosRestantes(System.currentTimeMillis(), recargaAte(jogador));
				jogador.m_5661_(Component.m_237110_(motivo, formatarTempo(faltam)), false);
			} else jogador.m_5661_(Component.m_237115_(motivo), false);
		}
		return motivo;
	}

	/**
	 * Every rejection before TmArena.reservar returns without touching the world, so nothing needs
	 * undoing. From the reservation on, the try block owns the slot and must free it on any
	 * failure.
	 */
	private static String abrir(ServerPlayer jogador, boolean forcado) {
		if (jogador == null || jogador.m_20194_() == null || !jogador.m_20194_().m_18695_())
			return "provacao.motivo.desligada";
		ProvacaoConfig c = ProvacaoConfig.get();
		// Defaults when the bridge throws or returns null: no path, step 0, not a candidate.
		ProvacaoRegras.Caminho caminho = ProvacaoRegras.Caminho.de(seguro(() -> ponte.caminho(jogador), null));
		int degrau = seguro(() -> ponte.degrau(jogador), 0);
		boolean ok = seguro(() -> ponte.jaCandidato(jogador), false);
		// Busy if already in a trial, in a mental-training session, already in the arena
		// dimension, or carrying an anchor. That last check keeps escreverAncora from overwriting
		// an unreturned origin. The two player-state flags at the end also count.
		boolean emOutraCoisa = ativo(jogador.m_20148_())
				|| TmServico.sessaoDe(jogador.m_20148_()) != null
				|| jogador.m_9236_().m_46472_() == TmIds.DIMENSAO
				|| TmJogador.lerAncora(jogador) != null
				|| jogador.m_21224_() || jogador.m_5803_();
		// `forcado` ignora degrau, candidatura e recarga, mas não o bloqueio por outra atividade.
		String trava = ProvacaoRegras.motivoEntrada(c.ativa, caminho, forcado ? Integer.MAX_VALUE : degrau, c.degrauMinimo,
				!forcado && ok, System.currentTimeMillis(), forcado ? 0L : recargaAte(jogador), emOutraCoisa);
		// motivoEntrada returns the first failing rule's key, or "" when entry is allowed.
		if (!trava.isEmpty()) return trava;

		// The carrier guard returns null when the player may leave, otherwise its own reason key,
		// passed through unchanged.
		String segurancaMMO = DragonCarrierGuard.motivoSaida(jogador);
		if (segurancaMMO != null) return segurancaMMO;

		// The arena level can be absent; that is reported like a disabled trial and happens before
		// any slot is reserved.
		ServerLevel nivel = jogador.m_20194_().m_129880_(TmIds.DIMENSAO);
		if (nivel == null) return "provacao.motivo.desligada";

		// A negative slot means all maxVagas slots are in use.
		int vaga = TmArena.reservar(TmDados.retrato().geral().maxVagas);
		if (vaga < 0) return "provacao.motivo.lotado";

		try {
			TmArena.aquecer(nivel, vaga);
			// The arena is warmed and prepared before the Sessao exists, so a throw here reaches
			// the catch with no session in the map, and only the slot is freed.
			TmArena.preparar(nivel, vaga, 26);

			// The session is built before the anchor so the anchor can carry sessao.id. The anchor
			// records origin dimension, position, yaw, pitch and captured state for voltar.
			Sessao sessao = new Sessao(jogador, caminho, vaga, nivel, c);
			TmJogador.escreverAncora(jogador, new TmJogador.Ancora(sessao.id,
					jogador.m_9236_().m_46472_(), jogador.m_20182_(), jogador.m_146908_(), jogador.m_146909_(),
					TmJogador.capturar(jogador), "0", true, "provacao_" + caminho.id, ""));
			// Registered before the teleport so the damage and death handlers already treat the
			// player as in a session during the move.
			SESSOES.put(jogador.m_20148_(), sessao);

			// Yaw -90 is the same facing segurar forces while a scene holds the player in place.
			TmJogador.teleportar(jogador, nivel, sessao.inicio, -90.0F, 0.0F);
			TmJogador.encher(jogador);
			sessao.comecar(jogador);
			return "";
		} catch (RuntimeException e) {
			LogUtils.getLogger().error("[Provacao] falha ao abrir para {}", jogador.m_36316_().getName(), e);
			Sessao aberta = SESSOES.remove(jogador.m_20148_());
			if (aberta != null) aberta.limpar();
			else TmArena.liberar(vaga);
			voltar(jogador);
			return "provacao.motivo.desligada";
		}
	}

	/**
	 * Deadline in epoch milliseconds, as written by encerrar through ProvacaoRegras.recargaAte.
	 */
	public static long recargaAte(ServerPlayer jogador) {
		return jogador.getPersistentData().m_128454_(NBT_RECARGA);
	}

	/** Formata segundos como {@code m:ss}. */
	static String formatarTempo(long segundos) {
		// Minutes are not capped at 59: 3725 seconds format as "62:05"; the seconds part always
		// has two digits.
		return (segundos / 60L) + ":" + String.format("%02d", segundos % 60L);
	}

	/**
	 * Supplier-like hook so bridge calls can be passed to seguro as lambdas.
	 */
	@FunctionalInterface
	private interface Fonte<T> { T get(); }

	/** A ponte pode lançar ou devolver nulo; nos dois casos vale o padrão. */
	private static <T> T seguro(Fonte<T> fonte, T padrao) {
		// Only RuntimeException is absorbed; an Error still propagates to the caller.
		try {
			T resultado = fonte.get();
			return resultado == null ? padrao : resultado;
		} catch (RuntimeException ignorada) {
			return padrao;
		}
	}

	/** Devolve o jogador ao ponto gravado na âncora e restaura o estado dele. */
	static void voltar(ServerPlayer jogador) {
		// No anchor means nothing to restore, so a second call after the anchor is cleared does
		// nothing.
		TmJogador.Ancora ancora = TmJogador.lerAncora(jogador);
		if (ancora == null) return;
		ServerLevel nivel = jogador.m_20194_().m_129880_(ancora.dimensao());
		Vec3 destino = ancora.pos();
		if (nivel == null) {
			// a dimensão de origem não existe mais: vai para o spawn da Terra dos jogadores
			nivel = TerraDosJogadores.nivel(jogador.m_20194_());
			// The spawn block's x and z get +0.5 so the player lands on the block's middle.
			BlockPos spawn = nivel.m_220360_();
			destino = new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
		}
		// Teleport, then state restore, then clearing the anchor. If an earlier step throws, the
		// anchor stays, and abrir's busy check keeps blocking a new trial.
		TmJogador.teleportar(jogador, nivel, destino, ancora.yaw(), ancora.pitch());
		TmJogador.restaurar(jogador, ancora.inst());
		TmJogador.limparAncora(jogador);
	}

	// ------------------------------------------------------- sessão

	enum Etapa { ENTRADA, LUTA, VITORIA, FALHA }

	/**
	 * VITORIA and FALHA come from the ending scenes or from direct calls. LOGOUT comes from the
	 * logout event. CANCELADA comes from tick errors and server shutdown, and never sets a
	 * cooldown.
	 */
	enum Fim { VITORIA, FALHA, LOGOUT, CANCELADA }

	/**
	 * Per-player trial state: the reserved slot, the spawned patron, the path-specific rule
	 * objects, and every block changed in the arena with its original state so limpar can undo it.
	 */
	static final class Sessao {
		/**
		 * Separate from the player's UUID; it tags spawned entities and the anchor so leftovers
		 * from one session are not mixed with another.
		 */
		final UUID id = UUID.randomUUID();
		final UUID jogador;
		final ProvacaoRegras.Caminho caminho;
		final int vaga;
		final ServerLevel mente;
		final ProvacaoConfig config;
		final Vec3 centro;
		final Vec3 inicio;
		final Random rnd = new Random();

		/**
		 * t counts ticks within the current stage and is reset at each stage change; luta counts
		 * only fight ticks and drives every schedule below.
		 */
		Etapa etapa = Etapa.ENTRADA;
		int t;
		int luta;
		Fim fimPendente;

		/**
		 * Null if invocar failed: destruição then fails on its first fight tick, anjo never shoots
		 * or strikes, and the entry scene shows nothing.
		 */
		Entity patrono;

		final List<BlockPos> blocos = new ArrayList<>();
		/**
		 * Keeps the first state seen at each position. Insertion order lets limpar restore in
		 * reverse.
		 */
		final Map<BlockPos, BlockState> antes = new LinkedHashMap<>();

		ProvacaoRegras.Eco eco;
		/** Tick do último golpe do jogador que contou contra o eco. */
		long ultimoGolpe = -1L;
		/**
		 * Fight tick (luta) at which the next shot is due; read by destruição and anjo.
		 */
		int proximoTiro;
		/**
		 * Fight tick of the next destruição teleport.
		 */
		int proximoSalto;
		/**
		 * Entity ids of the player's Ki projectiles already credited, so one projectile touching
		 * the echo for several ticks counts once.
		 */
		final Set<Integer> kiContados = new HashSet<>();

		ProvacaoRegras.Instinto instinto;
		int proximoGolpe;
		/**
		 * Position marked for the pending anjo strike, or null when no strike is pending; golpeAte
		 * is the fight tick it lands.
		 */
		Vec3 golpeEm;
		int golpeAte;

		ProvacaoRegras.Criacao criacao;
		final List<Vec3> focos = new ArrayList<>();
		final List<Vec3> pilares = new ArrayList<>();
		Vec3 semente;
		/**
		 * Highest corruption wave whose foci were already spawned, so each wave spawns once.
		 */
		int ondaCriada;

		/**
		 * Player position on the previous fight tick, used to tell whether the player stood still.
		 */
		Vec3 ultimaPos;

		Sessao(ServerPlayer jogador, ProvacaoRegras.Caminho caminho, int vaga, ServerLevel mente, ProvacaoConfig config) {
			this.jogador = jogador.m_20148_();
			this.caminho = caminho;
			this.vaga = vaga;
			this.mente = mente;
			this.config = config;
			this.centro = TmArena.centro(vaga);
			this.inicio = TmArena.posJogador(vaga);
		}

		/**
		 * Clock for the hit windows (ultimoGolpe, ultimoAcertoEco, the anjo hit window), read from
		 * the arena level rather than the wall clock.
		 */
		long agora() {
			return mente.m_46467_();
		}

		/**
		 * Time limit in seconds for this session's path; here it only feeds the HUD countdown.
		 */
		int limite() {
			return switch (caminho) {
				case DESTRUICAO -> config.destruicao.limiteSegundos;
				case ANJO -> config.anjo.limiteSegundos;
				case KAIOSHIN -> config.kaioshin.limiteSegundos;
			};
		}

		/**
		 * The patron spawns on +X from the centre with yaw 90: with distPatrono 10 that is 6
		 * blocks for destruição, 10 for anjo and 14 for kaioshin. Kaioshin also builds the seed
		 * and pillars here, which sets semente for the entry scene and the fight.
		 */
		void comecar(ServerPlayer jogador) {
			switch (caminho) {
				case DESTRUICAO -> {
					eco = new ProvacaoRegras.Eco(config.destruicao.vidaGolpes, config.destruicao.fases);
					Vec3 py = centro.m_82520_(config.distPatrono * 0.6, 0.0, 0.0);
					patrono = invocar(config.destruicao.entidade, py, 90.0F);
				}
				case ANJO -> {
					instinto = new ProvacaoRegras.Instinto(config.anjo.maxAcertos);
					Vec3 py = centro.m_82520_(config.distPatrono, 0.0, 0.0);
					patrono = invocar(config.anjo.entidade, py, 90.0F);
				}
				case KAIOSHIN -> {
					criacao = new ProvacaoRegras.Criacao(config.kaioshin.pilares, config.kaioshin.segundosPilar);
					Vec3 py = centro.m_82520_(config.distPatrono + 4.0, 0.0, 0.0);
					patrono = invocar(config.kaioshin.entidade, py, 90.0F);
					montarCriacao();
				}
			}

			// Title, subtitle and rule message keys are all built from caminho.id.
			titulo(jogador, Component.m_237115_("provacao.titulo." + caminho.id),
					Component.m_237115_("provacao.sub." + caminho.id), 10, 70, 20);
			som(jogador.m_20182_(), SoundEvents.f_11736_, 1.0F, 0.6F);
			jogador.m_5661_(Component.m_237115_("provacao.regra." + caminho.id), false);
			if (caminho == ProvacaoRegras.Caminho.ANJO)
				AnjoVisualRede.provaEntrada(jogador, patrono);
			// The skip hint is shown only when cenasPulaveis is on, the same flag pular checks.
			if (config.cenasPulaveis) jogador.m_5661_(Component.m_237115_("provacao.dica.pular"), false);
		}

		// ---------- motor

		void tick(ServerPlayer jogador) {
			// t is incremented before the stage logic, so the first tick of a stage sees t == 1;
			// the one-shot effects in cenaVitoria rely on that.
			t++;
			switch (etapa) {
				case ENTRADA -> {
					segurar(jogador);
					cenaEntrada(jogador);
					// Entry ends when t reaches entradaTicks; iniciarLuta resets t and starts luta
					// at 0.
					if (t >= config.entradaTicks) iniciarLuta(jogador);
				}
				case LUTA -> {
					luta++;
					// Containment runs every fight tick before the path logic.
					TmArena.conter(jogador, centro, inicio, true);

					switch (caminho) {
						case DESTRUICAO -> tickDestruicao(jogador);
						case ANJO -> tickAnjo(jogador);
						case KAIOSHIN -> tickKaioshin(jogador);
					}
					// The etapa check skips the HUD on the tick the path logic ended the fight.
					// Otherwise the action bar refreshes every 10 fight ticks.
					if (etapa == Etapa.LUTA && luta % 10 == 0) hud(jogador);
				}
				case VITORIA -> {
					segurar(jogador);
					cenaVitoria(jogador);
					// encerrar removes the session from the map, so later ticks of this session
					// never run.
					if (t >= config.vitoriaTicks) encerrar(jogador, Fim.VITORIA);
				}
				case FALHA -> {
					segurar(jogador);
					if (t % 5 == 0) particulas(ParticleTypes.f_123755_, jogador.m_20182_().m_82520_(0, 1, 0), 6, 0.6, 0.02);
					// Failure shows particles every 5 ticks and closes after falhaTicks.
					if (t >= config.falhaTicks) encerrar(jogador, Fim.FALHA);
				}
			}
		}

		/**
		 * Schedules start relative to the new luta = 0: first shot at fight tick 40, first
		 * destruição jump at 120, first anjo strike at 60. All three are set for every path; each
		 * tick method reads only its own.
		 */
		void iniciarLuta(ServerPlayer jogador) {
			etapa = Etapa.LUTA;
			t = 0;
			luta = 0;
			titulo(jogador, Component.m_237115_("provacao.lute"), Component.m_237119_(), 0, 20, 10);
			som(jogador.m_20182_(), SoundEvents.f_11894_, 0.6F, 1.4F);
			proximoTiro = 40;
			proximoSalto = 120;
			proximoGolpe = 60;
		}

		/** Leva a cena em curso ao último tick; durante a luta não faz nada. */
		void pular() {
			// Sets t to one below the stage's length, so the next tick's increment reaches it and
			// the normal transition fires. Math.max leaves a scene that is already further along.
			// Example: entradaTicks 100, t 20 → t 99 → next tick t 100 → iniciarLuta.
			if (!config.cenasPulaveis) return;
			if (etapa == Etapa.ENTRADA) t = Math.max(t, config.entradaTicks - 1);
			else if (etapa == Etapa.VITORIA) t = Math.max(t, config.vitoriaTicks - 1);
			else if (etapa == Etapa.FALHA) t = Math.max(t, config.falhaTicks - 1);
		}

		// ---------- veredito

		void falhar(ServerPlayer jogador, String chave) {
			// Only the first verdict in a fight counts: once etapa leaves LUTA, later falhar or
			// vencer calls on the same or later ticks are ignored.
			if (etapa != Etapa.LUTA) return;
			etapa = Etapa.FALHA;
			t = 0;
			titulo(jogador, Component.m_237115_("provacao.falhou"), Component.m_237115_(chave), 5, 40, 10);
			som(jogador.m_20182_(), SoundEvents.f_11738_, 1.0F, 0.7F);
		}

		/** Passa à cena de vitória; o encerramento acontece quando ela termina. */
		void vencer(ServerPlayer jogador) {
			// Same LUTA guard as falhar; t restarts so cenaVitoria's t == 1 effects fire on the
			// next tick.
			if (etapa != Etapa.LUTA) return;
			etapa = Etapa.VITORIA;
			t = 0;
			// os focos restantes somem com um último efeito
			for (Vec3 f : focos) particulas(ParticleTypes.f_123810_, f, 8, 0.3, 0.05);
			focos.clear();
		}

		// ---------- destruição

		void tickDestruicao(ServerPlayer jogador) {
			// Order: patron alive, aura, credit projectiles, win check, then shot, jump and
			// timeout. The echo does not fire on the tick it is defeated.
			ProvacaoConfig.Destruicao d = config.destruicao;
			if (patrono == null || !patrono.m_6084_()) {
				falhar(jogador, "provacao.motivo.eco_sumiu");
				return;
			}
			int fase = eco.fase();
			if (luta % 4 == 0) auraEco(fase);
			// cada projétil de Ki do jogador que encosta no eco conta uma única vez
			for (AbstractKiProjectile kiBlast : mente.m_6443_(AbstractKiProjectile.class,
					patrono.m_20191_().m_82400_(1.5), p -> p.m_19749_() == jogador && p.isFiring())) {
				if (kiContados.add(kiBlast.m_19879_())) golpeDoJogador(jogador, patrono, true, 1.0F);
			}
			if (eco.derrotado()) { vencer(jogador); return; }

			if (luta >= proximoTiro) {
				if (patrono instanceof BeerusEntity beerus)
					beerus.tocar(GOLPES_ECO[rnd.nextInt(GOLPES_ECO.length)]);
				// Blast count follows the phase, capped at 3: phase 2 fires two blasts, the first
				// aimed straight.
				atirar(patrono, jogador, d.velocidadeTiro, d.corTiro, d.corBorda, fase >= 3 ? 3 : fase);
				// Interval is taken from the per-phase table and added to the current fight tick.
				proximoTiro = luta + ProvacaoRegras.intervaloPorFase(d.tiroIntervaloPorFase, fase);
			}
			if (luta >= proximoSalto) {
				// New position is 5 to 11 blocks from the arena centre.
				saltar(patrono, 5.0 + rnd.nextDouble() * 6.0, ParticleTypes.f_123789_);
				proximoSalto = luta + ProvacaoRegras.intervaloPorFase(d.saltoPorFase, fase);
			}
			if (ProvacaoRegras.tempoEsgotado(luta, d.limiteSegundos)) falhar(jogador, "provacao.motivo.tempo");
		}

		/** Aura roxa do eco; cresce com a fase. */
		void auraEco(int fase) {
			// Particle amounts scale with phase: phase 1 gives 9 dust and 3 extra particles; phase
			// 3 gives 15 and 5, plus 3 higher up that start at phase 2.
			Vec3 p = patrono.m_20182_();
			particulas(new DustParticleOptions(new Vector3f(0.55F, 0.17F, 0.89F), 1.6F),
					p.m_82520_(0, 1.2, 0), 6 + fase * 3, 0.6, 0.0);
			particulas(ParticleTypes.f_123765_, p.m_82520_(0, 1.0, 0), 2 + fase, 0.5, 0.01);
			if (fase >= 2) particulas(ParticleTypes.f_123771_, p.m_82520_(0, 2.2, 0), fase, 0.4, 0.0);
		}

		/**
		 * Reached from melee (AttackEntityEvent, weak, attack-strength fraction) and from
		 * projectile contact (strong, 1.0). Both share ultimoGolpe, so a swing and a blast inside
		 * one window count once. Only the current patron in a destruição fight qualifies.
		 */
		void golpeDoJogador(ServerPlayer jogador, Entity quem, boolean forte, float fracao) {
			if (caminho != ProvacaoRegras.Caminho.DESTRUICAO || etapa != Etapa.LUTA) return;
			if (quem == null || quem != patrono) return;
			long agora = agora();
			// golpes dentro da mesma janela contam uma só vez
			if (!ProvacaoRegras.conta(ultimoGolpe, agora, config.destruicao.janelaGolpeTicks)) return;
			ultimoGolpe = agora;
			// The phase before the hit is kept to detect a phase change caused by this hit.
			int antes = eco.fase();
			eco.golpe(ProvacaoRegras.Eco.valor(forte, fracao));
			particulas(new DustParticleOptions(new Vector3f(0.10F, 0.00F, 0.15F), 2.0F),
					patrono.m_20182_().m_82520_(0, 1.2, 0), 8, 0.4, 0.0);
			// A phase change is announced only when the hit did not also defeat the echo, so the
			// final blow goes straight to the victory scene.
			if (eco.fase() != antes && !eco.derrotado()) {
				titulo(jogador, Component.m_237110_("provacao.eco.fase", eco.fase()),
						Component.m_237119_(), 0, 25, 10);
				som(patrono.m_20182_(), SoundEvents.f_12554_, 1.0F, 0.6F);
				saltar(patrono, 8.0, ParticleTypes.f_123789_);
				if (patrono instanceof BeerusEntity beerus) {
					beerus.tocar("dash");
					beerus.setAura(eco.fase() >= 3 ? 1.5F : 1.2F);
				}
			}
			// Victory can happen here between ticks; the next tickDestruicao then sees etapa
			// VITORIA and is not called.
			if (eco.derrotado()) vencer(jogador);
		}

		// ---------- anjo

		void tickAnjo(ServerPlayer jogador) {
			ProvacaoConfig.Anjo a = config.anjo;
			int onda = ProvacaoRegras.onda(luta, a.segundosPorOnda, a.ondas);
			// Announces each new wave on its second tick, skipping the first wave. Example:
			// segundosPorOnda 15 → a wave lasts 300 ticks → titles at luta 301, 601 and so on.
			if (luta % (a.segundosPorOnda * 20) == 1 && luta > 1)
				titulo(jogador, Component.m_237110_("provacao.anjo.onda", onda, a.ondas), Component.m_237119_(), 0, 20, 8);

			if (patrono != null && patrono.m_6084_()) {
				// tiro: a partir da onda 4 sai mais de um projétil por rajada
				if (luta >= proximoTiro) {
					// From wave 4 on each volley has two blasts, the second with spread.
					atirar(patrono, jogador, a.velocidadeTiro, a.corTiro, a.corBorda, onda >= 4 ? 2 : 1);
					proximoTiro = luta + ProvacaoRegras.intervaloOnda(a.tiroBase, a.tiroPasso, onda, a.tiroMinimo);
				}

				// golpe: marca a posição do jogador e avisa com um anel antes de cair
				if (golpeEm == null && luta >= proximoGolpe) {
					golpeEm = jogador.m_20182_();
					golpeAte = luta + a.avisoGolpeTicks;
				}
				if (golpeEm != null) {
					anel(golpeEm.m_82520_(0, 0.1, 0), a.raioGolpe, ParticleTypes.f_123810_, 16);
					if (luta >= golpeAte) {
						// The patron appears 1.2 blocks along X from the mark, keeping its yaw.
						patrono.m_7678_(golpeEm.f_82479_ + 1.2, golpeEm.f_82480_, golpeEm.f_82481_, patrono.m_146908_(), 0);
						particulas(ParticleTypes.f_123766_, golpeEm.m_82520_(0, 1.0, 0), 3, 0.8, 0.0);
						som(golpeEm, SoundEvents.f_12317_, 1.0F, 1.3F);
						// Hit if within raioGolpe horizontally and less than 2.5 blocks
						// vertically. Example: raioGolpe 2, player 1.5 away and 1 block higher →
						// hit.
						if (horizontal(jogador.m_20182_(), golpeEm) <= a.raioGolpe && Math.abs(jogador.m_20186_() - golpeEm.f_82480_) < 2.5)
							contarAcerto(jogador);
						golpeEm = null;
						proximoGolpe = luta + ProvacaoRegras.intervaloOnda(a.golpeBase, a.golpePasso, onda, a.golpeMinimo);
						// After a strike the patron moves away half the time, to distPatrono from
						// the centre.
						if (rnd.nextInt(2) == 0) saltar(patrono, config.distPatrono, ParticleTypes.f_123810_);
					}
				}
			}
			// A strike hit may have just failed the trial; the approval check must not run after
			// that.
			if (etapa != Etapa.LUTA) return;
			if (instinto.aprovado(luta, a.limiteSegundos)) vencer(jogador);
		}

		/** Conta um acerto do anjo no jogador; acima do máximo a prova falha. */
		void contarAcerto(ServerPlayer jogador) {
			// Reached from the anjo strike and from atingido when the attacker is the patron,
			// including its own Ki blasts.
			if (caminho != ProvacaoRegras.Caminho.ANJO || etapa != Etapa.LUTA) return;
			// acertos dentro da mesma janela contam uma só vez
			if (!instinto.acerto(agora(), config.anjo.janelaAcertoTicks)) return;
			som(jogador.m_20182_(), SoundEvents.f_144245_, 1.0F, 0.6F);
			jogador.m_5661_(Component.m_237110_("provacao.anjo.acerto",
					instinto.acertos(), instinto.maxAcertos), true);
			if (instinto.reprovado()) falhar(jogador, "provacao.motivo.acertos");
		}

		// ---------- kaioshin

		void montarCriacao() {
			// Builds a 3×3 floor with two blocks stacked in the middle, then the pillars. Every
			// block goes through por so limpar can restore the arena.
			ProvacaoConfig.Kaioshin k = config.kaioshin;
			BlockPos base = BlockPos.m_274446_(centro);
			semente = Vec3.m_82539_(base);

			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++)
					por(base.m_7918_(dx, 0, dz), Blocks.f_152544_.m_49966_());
			por(base.m_7494_(), Blocks.f_152490_.m_49966_());
			por(base.m_6630_(2), Blocks.f_152492_.m_49966_());
			if (KaiVisualChave.ligado("sementeBlocos")) sementeVisual(base);

			// pilares em círculo ao redor do centro
			for (int i = 0; i < k.pilares; i++) {
				// The π/2 offset puts pillar 0 on +Z. Example: 4 pillars at distPilar 8 sit at
				// offsets (0,+8), (−8,0), (0,−8), (+8,0). The pilares index matches the index used
				// by criacao.
				double ang = Math.PI * 2 * i / k.pilares + Math.PI / 2;
				BlockPos pos = BlockPos.m_274561_(centro.f_82479_ + Math.cos(ang) * k.distPilar, centro.f_82480_,
						centro.f_82481_ + Math.sin(ang) * k.distPilar);
				pilares.add(Vec3.m_82539_(pos));
				por(pos, Blocks.f_50224_.m_49966_());
				por(pos.m_7494_(), Blocks.f_50224_.m_49966_());
				por(pos.m_6630_(2), Blocks.f_50274_.m_49966_());
			}
		}

		/** Enfeita a semente com folhas e blocos em volta. */
		void sementeVisual(BlockPos base) {
			// Both leaf states have the same boolean property set to true before placement.
			BlockState folhaA = Blocks.f_152470_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
			BlockState folhaB = Blocks.f_152471_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
			int[][] cruz = { { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 } };
			// piso estendido só onde há ar
			for (int[] d : cruz)
				if (mente.m_8055_(base.m_7918_(d[0], 0, d[1])).m_60795_())
					por(base.m_7918_(d[0], 0, d[1]), Blocks.f_152544_.m_49966_());
			// Ring blocks alternate between the two leaf states by index parity.
			int[][] ring = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
			for (int i = 0; i < 4; i++)
				por(base.m_7918_(ring[i][0], 1, ring[i][1]), (i & 1) == 0 ? folhaA : folhaB);
			for (int[] c : new int[][] { { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } })
				por(base.m_7918_(c[0], 1, c[1]), Blocks.f_152543_.m_49966_());
			for (int[] d : cruz)
				por(base.m_7918_(d[0], 1, d[1]), Blocks.f_152495_.m_49966_());
		}

		void restaurarPilar(int i) {
			// Rebuilds at the pillar's base and adds a fourth block on top. The first three
			// positions were recorded by montarCriacao, so por keeps those first states and limpar
			// still returns the blocks the arena had before the session.
			BlockPos base = BlockPos.m_274446_(pilares.get(i));
			por(base, Blocks.f_50283_.m_49966_());
			por(base.m_7494_(), Blocks.f_50283_.m_49966_());
			por(base.m_6630_(2), Blocks.f_50283_.m_49966_());
			por(base.m_6630_(3), Blocks.f_50386_.m_49966_());
			Vec3 no = pilares.get(i).m_82520_(0, 2, 0);
			particulas(ParticleTypes.f_123810_, no, 30, 0.6, 0.08);
			som(no, SoundEvents.f_11739_, 1.0F, 1.2F);
		}

		void tickKaioshin(ServerPlayer jogador) {
			ProvacaoConfig.Kaioshin k = config.kaioshin;
			// Foci for a wave spawn once, when the wave number first rises, on a circle of
			// distNascerFoco around the seed, one block up. The wave message starts from wave 2.
			int onda = ProvacaoRegras.ondaCorrupcao(luta, k.ondaSegundos);
			if (onda > ondaCriada) {
				ondaCriada = onda;
				int n = ProvacaoRegras.focosDaOnda(k.focosBase, k.focosPasso, onda, k.focosTeto);
				for (int i = 0; i < n; i++) {
					double ang = rnd.nextDouble() * Math.PI * 2;
					focos.add(semente.m_82520_(Math.cos(ang) * k.distNascerFoco, 1.0, Math.sin(ang) * k.distNascerFoco));
				}
				if (onda > 1) jogador.m_5661_(Component.m_237110_("provacao.kaioshin.onda", onda), true);
			}

			// focos andam até a semente; conta os que já estão no raio de corrupção
			int ali = 0;
			boolean canalizouAlgum = false;
			// Iterates backwards so removing index i does not shift the entries not yet visited.
			for (int i = focos.size() - 1; i >= 0; i--) {
				Vec3 f = focos.get(i);
				// A focus walks toward the seed at velocidadeFoco per tick only while farther than
				// raioCorrupcao − 0.5, so it stops just inside the radius. Example: radius 3,
				// speed 0.1 → it walks until within 2.5.
				if (horizontal(f, semente) > k.raioCorrupcao - 0.5) {
					Vec3 passo = new Vec3(semente.f_82479_ - f.f_82479_, 0, semente.f_82481_ - f.f_82481_).m_82541_()
							.m_82490_(k.velocidadeFoco);
					f = f.m_82549_(passo);
					focos.set(i, f);
				}
				// Counted before the purify check, so a focus removed this tick still adds to this
				// tick's corruption.
				if (horizontal(f, semente) <= k.raioCorrupcao) ali++;

				// purificar: tocar no foco.
				if (horizontal(f, jogador.m_20182_()) <= k.raioPurificar && Math.abs(jogador.m_20186_() + 1.0 - f.f_82480_) < 2.5) {
					focos.remove(i);
					particulas(ParticleTypes.f_123810_, f, 10, 0.3, 0.05);
					som(f, SoundEvents.f_144243_, 1.0F, 1.5F);
					canalizouAlgum = true;
				} else if (luta % 3 == 0) {
					particulas(new DustParticleOptions(new Vector3f(0.25F, 0.0F, 0.30F), 1.8F),
							f, 4, 0.25, 0.0);
					particulas(ParticleTypes.f_123765_, f, 1, 0.2, 0.0);
				}
			}

			criacao.corromper(ali, k.perdaPorSegundo);
			// Purifying calls interromper, the same call atingido makes when a kaioshin player is
			// hit.
			if (canalizouAlgum) criacao.interromper();

			// restaurar pilares: ficar parado perto de um
			Vec3 onde = jogador.m_20182_();
			// False on the first fight tick because there is no previous position yet.
			boolean parado = ultimaPos != null && horizontal(onde, ultimaPos) <= k.paradoTolerancia;
			ultimaPos = onde;
			for (int i = 0; i < pilares.size(); i++) {
				if (criacao.feito(i)) continue;
				boolean perto = horizontal(onde, pilares.get(i)) <= k.raioPilar;
				// canalizar gets the proximity and stillness flags each tick; when it returns true
				// the pillar is rebuilt and the count is reported.
				if (criacao.canalizar(i, perto, parado)) {
					restaurarPilar(i);
					jogador.m_5661_(Component.m_237110_("provacao.kaioshin.pilar",
							criacao.restaurados(), criacao.pilares), true);
				} else if (perto && parado && luta % 4 == 0) {
					// linha de partículas da mão do jogador até o pilar
					Vec3 mao = onde.m_82520_(0, 1.2, 0);
					Vec3 alvo = pilares.get(i).m_82520_(0, 1.5, 0);
					// Seven evenly spaced points from hand height to the pillar.
					for (int passo = 0; passo <= 6; passo++) {
						Vec3 at = mao.m_165921_(alvo, passo / 6.0);
						particulas(ParticleTypes.f_123809_, at, 2, 0.05, 0.2);
					}
				}
			}

			// cor acima da semente acompanha a integridade
			if (luta % 10 == 0) {
				// Colour runs from (0.3, 0.3, 0.9) at integrity 0 to (0.9, 0.9, 0.9) at 100;
				// integrity 50 gives (0.6, 0.6, 0.9).
				float ecosistema = (float) (criacao.integridade() / 100.0);
				particulas(new DustParticleOptions(new Vector3f(0.3F + 0.6F * ecosistema, 0.3F + 0.6F * ecosistema, 0.9F), 1.2F),
						semente.m_82520_(0, 2.4, 0), 4, 0.4, 0.0);
			}

			// estado para o visual do cliente
			if (luta % 5 == 0) {
				// Every 5 fight ticks the client gets seed, integrity fraction, per-pillar
				// progress, foci and the active pillar. The active pillar is the last unfinished
				// one the still player is near, or −1.
				float[] pilaresAgora = new float[pilares.size()];
				int pilarAtivo = -1;
				for (int i = 0; i < pilaresAgora.length; i++) {
					pilaresAgora[i] = criacao.progresso(i);
					if (!criacao.feito(i) && parado
							&& horizontal(onde, pilares.get(i)) <= k.raioPilar)
						pilarAtivo = i;
				}
				KaiVisualRede.prova(jogador, semente,
						criacao.integridade() / 100.0, pilares, pilaresAgora, focos, pilarAtivo);
			}

			// Victory is checked before seed loss and timeout, so if both hold on one tick the
			// trial is won.
			if (criacao.vitoria()) { vencer(jogador); return; }
			if (!criacao.semente()) { falhar(jogador, "provacao.motivo.semente"); return; }
			if (ProvacaoRegras.tempoEsgotado(luta, k.limiteSegundos)) falhar(jogador, "provacao.motivo.tempo");
		}

		/** Trata um ataque recebido pelo jogador durante a luta; o dano em si já foi cancelado. */
		void atingido(ServerPlayer jogador, Entity fonte, Entity dono) {
			if (etapa != Etapa.LUTA) return;
			Entity atacante = dono instanceof AbstractKiProjectile kp ? kp.m_19749_() : fonte;
			switch (caminho) {
				case DESTRUICAO -> {
					// só o eco tira vida, no máximo uma vez a cada 10 ticks
					if (atacante != patrono) return;
					// break leaves the switch, so a second hit inside the window has no effect.
					if (!ProvacaoRegras.conta(ultimoAcertoEco, agora(), 10)) break;
					ultimoAcertoEco = agora();
					// Health is removed through TmJogador because the real damage was cancelled.
					// Failure comes at or below 1.1% of max; Math.max avoids division by zero.
					// Example: max 1000, current 10 → 0.01 → fail.
					TmJogador.tirarVida(jogador, config.destruicao.danoFracao);
					TmJogador.sincronizar(jogador);
					if (TmJogador.vidaAtual(jogador).doubleValue()
							/ Math.max(1.0E-9, TmJogador.vidaMaxima(jogador).doubleValue()) <= 0.011)
						falhar(jogador, "provacao.motivo.derrubado");
				}
				case ANJO -> { if (atacante == patrono) contarAcerto(jogador); }
				case KAIOSHIN -> criacao.interromper();
			}
		}

		/**
		 * Clock reading of the last echo hit that cost health; starts at −1 like ultimoGolpe.
		 */
		long ultimoAcertoEco = -1L;

		// ---------- cenas

		void cenaEntrada(ServerPlayer jogador) {
			// With no patron the whole entry scene is skipped, kaioshin seed particles included.
			if (patrono == null) return;
			Vec3 no = patrono.m_20182_();
			switch (caminho) {
				case DESTRUICAO -> {
					// Aura phase grows with the scene: t 1–29 → 1, 30–59 → 2, 60 and up → 3.
					if (t % 3 == 0) auraEco(Math.min(3, 1 + t / 30));
					if (t == 40) {
						som(no, SoundEvents.f_12563_, 0.5F, 1.2F);
						if (patrono instanceof BeerusEntity beerus) beerus.setFase(2);
					}
				}
				case ANJO -> {
					if (t % 4 == 0) anel(no.m_82520_(0, 2.3, 0), 0.45, ParticleTypes.f_123810_, 10);
				}
				case KAIOSHIN -> {
					if (t % 5 == 0)
						particulas(ParticleTypes.f_123748_, semente.m_82520_(0, 1.5, 0), 4, 0.8, 0.0);
					if (t % 6 == 0)
						for (Vec3 pilar : pilares)
							particulas(ParticleTypes.f_123762_, pilar.m_82520_(0, 2.0, 0), 3, 0.3, 0.01);
				}
			}
			// o patrono fica olhando para o jogador
			if (patrono instanceof LivingEntity le)
				le.m_7618_(EntityAnchorArgument.Anchor.EYES, jogador.m_146892_());
		}

		/**
		 * One-shot effects use t == 1, the first value after vencer reset t and tick incremented
		 * it.
		 */
		void cenaVitoria(ServerPlayer jogador) {
			switch (caminho) {
				case DESTRUICAO -> {
					if (t == 1) {
						titulo(jogador, Component.m_237115_("provacao.cena.hakai"), Component.m_237119_(), 0, 30, 10);
						DestruicaoVisualServidor.ecoHakai(jogador, patrono);
						som(jogador.m_20182_(), SoundEvents.f_12558_, 1.0F, 0.5F);
					}
					// anel que encolhe e sobe em volta do eco até ele sumir
					if (patrono != null && patrono.m_6084_() && t < 45) {
						Vec3 e = patrono.m_20182_();
						// Ring radius shrinks by 0.03 and height rises by 0.05 per tick: at t 44
						// the radius is 0.28 and the height 2.4; 0.2 is the floor.
						double raio = 1.6 - t * 0.03;
						anel(e.m_82520_(0, 0.2 + t * 0.05, 0), Math.max(0.2, raio),
								new DustParticleOptions(new Vector3f(0.55F, 0.17F, 0.89F), 1.8F), 14);
						particulas(ParticleTypes.f_123765_, e.m_82520_(0, 1.0, 0), 4, 0.5, 0.02);
					}
					if (t == 45 && patrono != null) {
						Vec3 e = patrono.m_20182_();
						if (DestruicaoVisualServidor.semFogoNoEco()) {
							particulas(ParticleTypes.f_123789_, e.m_82520_(0, 1.0, 0), 50, 0.6, 0.20);
							som(e, SoundEvents.f_215771_, 0.6F, 0.5F);
						} else {
							particulas(ParticleTypes.f_123812_, e.m_82520_(0, 1.0, 0), 1, 0.0, 0.0);
							particulas(ParticleTypes.f_123789_, e.m_82520_(0, 1.0, 0), 80, 0.8, 0.4);
							som(e, SoundEvents.f_11913_, 1.0F, 0.6F);
						}
						// Setting patrono to null here keeps limpar from touching it again.
						patrono.m_146870_();
						patrono = null;
					}
					if (t == 55) titulo(jogador, Component.m_237115_("provacao.vitoria"),
							Component.m_237115_("provacao.vitoria.sub.destruicao"), 5, 50, 10);
				}
				case ANJO -> {
					// halo acima da cabeça do jogador
					anel(jogador.m_20182_().m_82520_(0, jogador.m_20206_() + 0.35, 0), 0.4,
							ParticleTypes.f_123810_, 10);
					if (t % 10 == 0)
						particulas(ParticleTypes.f_175827_, jogador.m_20182_().m_82520_(0, 1.0, 0), 6, 0.6, 0.02);
					if (t == 1) {
						titulo(jogador, Component.m_237115_("provacao.vitoria"),
								Component.m_237115_("provacao.vitoria.sub.anjo"), 5, 70, 15);
						som(jogador.m_20182_(), SoundEvents.f_276532_, 1.0F, 1.2F);
						AnjoVisualRede.provaVitoria(jogador, patrono);
					}
				}
				case KAIOSHIN -> {
					if (t == 1) {
						titulo(jogador, Component.m_237115_("provacao.vitoria"),
								Component.m_237115_("provacao.vitoria.sub.kaioshin"), 5, 70, 15);
						som(semente, SoundEvents.f_12513_, 0.7F, 1.3F);
						// The seed's top block is replaced through por, so limpar still restores
						// the original.
						por(BlockPos.m_274446_(semente).m_6630_(2), Blocks.f_152542_.m_49966_());
						KaiVisualRede.florescer(jogador, semente);
					}
					// as flores crescem a partir do centro, anel a anel
					if (t % 6 == 0 && t <= 60) florescer(1 + t / 12);
					if (t % 4 == 0)
						particulas(ParticleTypes.f_123748_, semente.m_82520_(0, 1.5, 0), 6, 2.0, 0.0);
					if (t % 8 == 0)
						particulas(ParticleTypes.f_175833_, semente.m_82520_(0, 3.0, 0), 10, 3.0, 0.0);
				}
			}
		}

		/**
		 * Flower states picked at random by florescer.
		 */
		private static final BlockState[] FLORES = {
				Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(),
				Blocks.f_50121_.m_49966_(), Blocks.f_50115_.m_49966_(),
				Blocks.f_50120_.m_49966_(), Blocks.f_50114_.m_49966_() };

		/**
		 * Tries 6 + 2·raio random spots at distance raio to raio + 1 from the seed, e.g. 12 tries
		 * for radius 3. Only spots where the cell and the one above are air get a floor block, and
		 * two in three of those get a flower.
		 */
		void florescer(int raio) {
			BlockPos base = BlockPos.m_274446_(semente);
			for (int i = 0; i < 6 + raio * 2; i++) {
				double ang = rnd.nextDouble() * Math.PI * 2;
				double d = raio + rnd.nextDouble();
				BlockPos onde = BlockPos.m_274561_(semente.f_82479_ + Math.cos(ang) * d, base.m_123342_(),
						semente.f_82481_ + Math.sin(ang) * d);
				if (mente.m_8055_(onde).m_60795_() && mente.m_8055_(onde.m_7494_()).m_60795_()) {
					por(onde, Blocks.f_152544_.m_49966_());
					if (rnd.nextInt(3) > 0) por(onde.m_7494_(), FLORES[rnd.nextInt(FLORES.length)]);
				}
			}
		}

		// ---------- utilidades de jogo

		Entity invocar(String id, Vec3 onde, float yaw) {
			// An unknown id is logged and yields null; comecar stores that null as patrono.
			EntityType<?> tipo = EntityType.m_20632_(id).orElse(null);
			if (tipo == null) {
				LogUtils.getLogger().warn("[Provacao] entidade {} não existe", id);
				return null;
			}
			Entity e = tipo.m_20615_(mente);
			if (e == null) return null;
			e.m_7678_(onde.f_82479_, onde.f_82480_, onde.f_82481_, yaw, 0F);
			e.m_5616_(yaw);
			// Tagged with the session id so limpar and entrou can find it.
			e.getPersistentData().m_128362_(NBT_ENTIDADE, id());
			// invulnerável e sem despawn
			e.m_20331_(true);
			if (e instanceof Mob mob) mob.m_21530_();
			mente.m_7967_(e);
			particulas(caminho == ProvacaoRegras.Caminho.DESTRUICAO ? ParticleTypes.f_123789_ : ParticleTypes.f_123810_,
					onde.m_82520_(0, 1.0, 0), 40, 0.6, 0.1);
			return e;
		}

		UUID id() {
			return id;
		}

		/** O patrono atira rajadas de Ki no jogador; a primeira vai reta, as demais com desvio. */
		void atirar(Entity quem, ServerPlayer jogador, float velocidade, int cor, int borda, int camadas) {
			// A non-living shooter fires nothing. At least one blast is fired even when camadas is
			// 0.
			if (!(quem instanceof LivingEntity le)) return;
			le.m_7618_(EntityAnchorArgument.Anchor.EYES, jogador.m_146892_());
			for (int i = 0; i < Math.max(1, camadas); i++) {
				KiBlastEntity bala = new KiBlastEntity(mente, le);
				bala.setupKiSmall(le, 1.0F, velocidade, cor, borda);
				// Each blast carries the session id, so limpar removes any still in flight.
				bala.getPersistentData().m_128362_(NBT_ENTIDADE, id);
				Vec3 origem = bala.m_20182_();
				Vec3 alvo = jogador.m_20182_().m_82520_(0, jogador.m_20206_() * 0.5, 0);
				Vec3 dir = alvo.m_82546_(origem);
				// The first blast aims at the player's mid-height. Later ones get Gaussian error
				// of 0.12 × distance on X and Z only.
				double erro = i == 0 ? 0.0 : 0.12;
				bala.m_6686_(dir.f_82479_ + rnd.nextGaussian() * erro * dir.m_82553_(),
						dir.f_82480_, dir.f_82481_ + rnd.nextGaussian() * erro * dir.m_82553_(), velocidade, 0F);
				mente.m_7967_(bala);
			}
		}

		/** Teleporta a entidade para um ponto aleatório à distância dada do centro. */
		void saltar(Entity quem, double raio, ParticleOptions forma) {
			// Radius is measured from the arena centre, not from the entity; yaw is kept and pitch
			// set to 0.
			if (quem == null) return;
			particulas(forma, quem.m_20182_().m_82520_(0, 1, 0), 25, 0.5, 0.05);
			double ang = rnd.nextDouble() * Math.PI * 2;
			quem.m_7678_(centro.f_82479_ + Math.cos(ang) * raio, centro.f_82480_, centro.f_82481_ + Math.sin(ang) * raio,
					quem.m_146908_(), 0F);
			particulas(forma, quem.m_20182_().m_82520_(0, 1, 0), 25, 0.5, 0.05);
		}

		/** Põe um bloco guardando o estado original para restaurar em {@link #limpar()}. */
		void por(BlockPos pos, BlockState estado) {
			// Only the first state seen at a position is kept, so placing twice at one spot still
			// restores the pre-session block.
			if (!antes.containsKey(pos)) antes.put(pos.m_7949_(), mente.m_8055_(pos));
			mente.m_7731_(pos, estado, 18);
		}

		// ---------- fim

		void encerrar(ServerPlayer jogador, Fim motivo) {
			// Only the session currently mapped for this player proceeds, so a second call (death,
			// then the next tick, say) does nothing. The session leaves the map before cleanup, so
			// event handlers stop treating the player as in a trial.
			if (SESSOES.get(this.jogador) != this) return;
			SESSOES.remove(this.jogador);
			limpar();

			long agora = System.currentTimeMillis();
			// Cooldown on failure, and on logout when logoutContaFalha is set; victory removes any
			// cooldown; CANCELADA leaves it as it was.
			boolean recarga = (motivo == Fim.FALHA) || (motivo == Fim.LOGOUT && config.logoutContaFalha);

			// jogador is null when tique or parando could not find the player online; world
			// cleanup has already run by then.
			if (jogador != null && caminho == ProvacaoRegras.Caminho.KAIOSHIN)
				KaiVisualRede.provaFim(jogador);

			if (jogador != null) {
				if (recarga) jogador.getPersistentData().m_128356_(NBT_RECARGA,
						ProvacaoRegras.recargaAte(agora, config.recargaFalhaMinutos));
				if (motivo == Fim.VITORIA) jogador.getPersistentData().m_128473_(NBT_RECARGA);

				// no logout o jogador já saiu: não há para onde mandá-lo de volta
				if (motivo != Fim.LOGOUT) {
					voltar(jogador);
					// Clears the HUD line left by hud.
					jogador.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(Component.m_237119_()));
				}

				switch (motivo) {
					case VITORIA -> {
						// A bridge failure is logged, and the promotion effects and message still
						// follow.
						try { ponte.passouProvacao(jogador); }
						catch (RuntimeException e) { LogUtils.getLogger().error("[Provacao] passouProvacao falhou", e); }
						if (caminho == ProvacaoRegras.Caminho.DESTRUICAO)
							DestruicaoVisualServidor.promocao(jogador);
						if (caminho == ProvacaoRegras.Caminho.KAIOSHIN) KaiVisualRede.promocao(jogador);
						if (caminho == ProvacaoRegras.Caminho.ANJO) AnjoVisualRede.promocao(jogador);
						jogador.m_5661_(Component.m_237110_("provacao.msg.vitoria",
								Component.m_237115_("provacao.caminho." + caminho.id)), false);
					}
					case FALHA -> jogador.m_5661_(Component.m_237110_("provacao.msg.falha",
							config.recargaFalhaMinutos), false);
					default -> {}
				}
			}

		}

		/**
		 * Patron first, then a sweep within 80 blocks of the centre for entities tagged with this
		 * session's id. Errors in the sweep are ignored so block restoration and freeing the slot
		 * still run.
		 */
		void limpar() {
			if (patrono != null) {
				patrono.m_146870_();
				patrono = null;
			}
			try {
				// remove toda entidade marcada com o id desta sessão
				for (Entity lixo : mente.m_6249_(null, new AABB(centro, centro).m_82400_(80),
						e -> e.getPersistentData().m_128403_(NBT_ENTIDADE)
								&& id.equals(e.getPersistentData().m_128342_(NBT_ENTIDADE))))
					lixo.m_146870_();
			} catch (RuntimeException ignorada) {}
			// blocos voltam na ordem inversa em que foram postos
			List<Map.Entry<BlockPos, BlockState>> lista = new ArrayList<>(antes.entrySet());
			// Reverse order undoes stacked placements from last to first.
			for (int i = lista.size() - 1; i >= 0; i--)
				mente.m_7731_(lista.get(i).getKey(), lista.get(i).getValue(), 18);
			antes.clear();
			focos.clear();
			TmArena.liberar(vaga);
		}

		// ---------- comum

		void segurar(ServerPlayer jogador) {
			// Zeroes velocity and snaps the player back to inicio once more than 0.5 blocks away
			// (squared distance 0.25), forcing yaw −90 and keeping pitch.
			jogador.m_20256_(Vec3.f_82478_);
			if (jogador.m_20182_().m_82557_(inicio) > 0.25)
				jogador.f_8906_.m_9774_(inicio.f_82479_, inicio.f_82480_, inicio.f_82481_, -90.0F, jogador.m_146909_());
		}

		void hud(ServerPlayer jogador) {
			// Remaining time is derived from fight ticks and limite(), formatted m:ss.
			String tempo = formatarTempo(ProvacaoRegras.segundosQueFaltam(luta, limite()));
			Component linha = switch (caminho) {
				case DESTRUICAO -> Component.m_237110_("provacao.hud.destruicao",
						(int) Math.ceil(eco.vida()), (int) eco.vidaMax, eco.fase(), tempo);
				case ANJO -> Component.m_237110_("provacao.hud.anjo",
						ProvacaoRegras.onda(luta, config.anjo.segundosPorOnda, config.anjo.ondas),
						config.anjo.ondas, instinto.acertos(), instinto.maxAcertos, tempo);
				case KAIOSHIN -> Component.m_237110_("provacao.hud.kaioshin",
						(int) Math.ceil(criacao.integridade()), criacao.restaurados(), criacao.pilares, tempo);
			};
			jogador.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(linha));
		}

		void titulo(ServerPlayer jogador, Component grande, Component sub, int entrada, int ficar, int saida) {
			// Timing and subtitle are sent before the title text so the title appears with them.
			jogador.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(entrada, ficar, saida));
			jogador.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
			jogador.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(grande));
		}

		void som(Vec3 onde, SoundEvent som, float volume, float tom) {
			mente.m_6263_(null, onde.f_82479_, onde.f_82480_, onde.f_82481_, som,
					SoundSource.PLAYERS, volume, tom);
		}

		void particulas(ParticleOptions forma, Vec3 onde, int quantidade, double espalhar, double vel) {
			// The same spread is used on all three axes.
			mente.m_8767_(forma, onde.f_82479_, onde.f_82480_, onde.f_82481_, quantidade,
					espalhar, espalhar, espalhar, vel);
		}

		/** Anel de partículas que gira com o tempo da cena. */
		void anel(Vec3 centro, double raio, ParticleOptions forma, int pontos) {
			// Points rotate 0.1 rad per tick of t; 16 points sit 22.5° apart.
			for (int i = 0; i < pontos; i++) {
				double ang = Math.PI * 2 * i / pontos + t * 0.1;
				mente.m_8767_(forma, centro.f_82479_ + Math.cos(ang) * raio, centro.f_82480_,
						centro.f_82481_ + Math.sin(ang) * raio, 1, 0.0, 0.0, 0.0, 0.0);
			}
		}
	}

	/**
	 * Ignores height: (0,5,0) and (3,0,4) are 5 apart.
	 */
	static double horizontal(Vec3 a, Vec3 b) {
		double dx = a.f_82479_ - b.f_82479_;
		double dz = a.f_82481_ - b.f_82481_;
		return Math.sqrt(dx * dx + dz * dz);
	}

	static ResourceKey<Level> dimensao() {
		return TmIds.DIMENSAO;
	}

	// ------------------------------------------------------- eventos

	@SubscribeEvent
	public static void tique(TickEvent.ServerTickEvent event) {
		// Runs at the end of the server tick. A player who is offline or outside the arena level
		// ends the trial as a failure.
		if (event.phase != TickEvent.Phase.END || SESSOES.isEmpty()) return;
		MinecraftServer servidor = event.getServer();
		for (Sessao sessao : new ArrayList<>(SESSOES.values())) {
			ServerPlayer jogador = servidor.m_6846_().m_11259_(sessao.jogador);
			try {
				if (jogador == null || jogador.m_9236_() != sessao.mente) {
					sessao.encerrar(jogador, Fim.FALHA);
					continue;
				}
				sessao.tick(jogador);
			} catch (RuntimeException e) {
				// se até o encerramento falhar, tira a sessão da lista e limpa na marra
				LogUtils.getLogger().error("[Provacao] sessão {} falhou; encerrando", sessao.id, e);
				try { sessao.encerrar(jogador, Fim.CANCELADA); }
				catch (RuntimeException segunda) {
					SESSOES.remove(sessao.jogador);
					sessao.limpar();
				}
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void ataque(LivingAttackEvent event) {
		// Highest priority: every attack on a player in a session is cancelled, and atingido
		// decides what it means for the trial.
		if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
		Sessao sessao = SESSOES.get(jogador.m_20148_());
		if (sessao == null) return;
		event.setCanceled(true);
		sessao.atingido(jogador, event.getSource().m_7639_(), event.getSource().m_7640_());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void ferido(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
		// The hurt event is cancelled too, so damage that skipped the attack event still does not
		// land.
		if (SESSOES.containsKey(jogador.m_20148_())) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void morte(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
		Sessao sessao = SESSOES.get(jogador.m_20148_());
		if (sessao == null) return;
		// Death is cancelled, 1.0F goes to m_21153_, and the trial ends as a failure.
		event.setCanceled(true);
		jogador.m_21153_(1.0F);
		sessao.encerrar(jogador, Fim.FALHA);
	}

	@SubscribeEvent
	public static void golpe(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
		Sessao sessao = SESSOES.get(jogador.m_20148_());
		if (sessao == null) return;
		// Not cancelled; the weak hit's fraction is the value the player returns for 0.5F.
		sessao.golpeDoJogador(jogador, event.getTarget(), false, jogador.m_36403_(0.5F));
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
		Sessao sessao = SESSOES.get(jogador.m_20148_());
		// LOGOUT skips voltar, since there is no online player to move.
		if (sessao != null) sessao.encerrar(jogador, Fim.LOGOUT);
	}

	/** Impede que entidades de uma sessão já encerrada voltem a entrar na dimensão. */
	@SubscribeEvent
	public static void entrou(EntityJoinLevelEvent event) {
		// Only server-side joins into the arena dimension are checked. A tagged entity whose
		// session is no longer registered is refused, such as a blast reloaded after its session
		// ended.
		if (event.getLevel().m_5776_()) return;
		if (event.getLevel().m_46472_() != TmIds.DIMENSAO) return;
		Entity entidade = event.getEntity();
		if (!entidade.getPersistentData().m_128403_(NBT_ENTIDADE)) return;
		UUID dona = entidade.getPersistentData().m_128342_(NBT_ENTIDADE);
		for (Sessao sessao : SESSOES.values())
			if (sessao.id.equals(dona)) return;
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void iniciouServidor(ServerStartedEvent event) {
		// Config is loaded once at server start; a non-empty string is a warning to log.
		String aviso = ProvacaoConfig.carregar();
		if (!aviso.isEmpty()) LogUtils.getLogger().warn("[Provacao] config: {}", aviso);
	}

	@SubscribeEvent
	public static void parando(ServerStoppingEvent event) {
		// Every open session ends as CANCELADA, which sets no cooldown; the map is cleared after.
		for (Sessao sessao : new ArrayList<>(SESSOES.values())) {
			ServerPlayer jogador = event.getServer().m_6846_().m_11259_(sessao.jogador);
			try { sessao.encerrar(jogador, Fim.CANCELADA); }
			catch (RuntimeException e) { sessao.limpar(); }
		}
		SESSOES.clear();
	}

	@SubscribeEvent
	public static void comandos(RegisterCommandsEvent event) {
		registrar(event.getDispatcher());
	}

	// ------------------------------------------------------- comandos

	static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
		// /provacao and /provacao iniciar both start a trial; pular skips a scene; sair ends as a
		// failure with cooldown; estado reports path, step and remaining cooldown. recarregar,
		// forcar and zerar need a requires check at level 2; forcar starts with forcado, zerar
		// clears the cooldown key.
		dispatcher.register(Commands.m_82127_("provacao")
				.executes(cmd -> fazer(cmd))
				.then(Commands.m_82127_("iniciar").executes(ProvacaoServico::fazer))
				.then(Commands.m_82127_("pular").executes(cmd -> {
					Sessao sessao = SESSOES.get(cmd.getSource().m_81375_().m_20148_());
					if (sessao != null) sessao.pular();
					// Returns 0 when the sender has no session, 1 otherwise.
					return sessao == null ? 0 : 1;
				}))
				.then(Commands.m_82127_("sair").executes(cmd -> {
					ServerPlayer jogador = cmd.getSource().m_81375_();
					Sessao sessao = SESSOES.get(jogador.m_20148_());
					if (sessao == null) return 0;
					sessao.encerrar(jogador, Fim.FALHA);
					return 1;
				}))
				.then(Commands.m_82127_("estado").executes(cmd -> {
					ServerPlayer jogador = cmd.getSource().m_81375_();
					long faltam = ProvacaoRegras.segundosRestantes(System.currentTimeMillis(), recargaAte(jogador));
					ProvacaoRegras.Caminho caminho = ProvacaoRegras.Caminho.de(seguro(() -> ponte.caminho(jogador), null));
					cmd.getSource().m_288197_(() -> Component.m_237110_("provacao.estado",
							caminho == null ? Component.m_237115_("provacao.caminho.nenhum")
									: Component.m_237115_("provacao.caminho." + caminho.id),
							seguro(() -> ponte.degrau(jogador), 0), faltam <= 0 ? "-" : formatarTempo(faltam)), false);
					return 1;
				}))
				.then(Commands.m_82127_("recarregar").requires(f -> f.m_6761_(2)).executes(cmd -> {
					String aviso = ProvacaoConfig.carregar();
					cmd.getSource().m_288197_(() -> aviso.isEmpty()
							? Component.m_237115_("provacao.config.ok")
							: Component.m_237110_("provacao.config.erro", aviso), true);
					// Success only when the reload produced no warning.
					return aviso.isEmpty() ? 1 : 0;
				}))
				.then(Commands.m_82127_("forcar").requires(f -> f.m_6761_(2))
						.then(Commands.m_82129_("alvo", EntityArgument.m_91466_())
								.executes(cmd -> iniciar(EntityArgument.m_91474_(cmd, "alvo"), true).isEmpty() ? 1 : 0)))
				.then(Commands.m_82127_("zerar").requires(f -> f.m_6761_(2))
						.then(Commands.m_82129_("alvo", EntityArgument.m_91466_()).executes(cmd -> {
							ServerPlayer alvo = EntityArgument.m_91474_(cmd, "alvo");
							// Removing the key clears the cooldown at once.
							alvo.getPersistentData().m_128473_(NBT_RECARGA);
							cmd.getSource().m_288197_(() -> Component.m_237110_("provacao.recarga.zerada",
									alvo.m_5446_()), true);
							return 1;
						}))));
	}

	private static int fazer(CommandContext<CommandSourceStack> cmd) throws CommandSyntaxException {
		// Command result is 1 when the trial opened, 0 when a reason was returned.
		return iniciar(cmd.getSource().m_81375_()).isEmpty() ? 1 : 0;
	}

}
