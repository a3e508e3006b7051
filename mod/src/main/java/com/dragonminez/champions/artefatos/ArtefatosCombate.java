/*
 * Applies the combat effects of equipped artifact sets on the server and reports them to clients.
 * reconstruir builds one Rt per player from the equipped sets and a bonus map, and stores it in
 * RT; each Ativa inside holds the timers and counters of one set's passive. On each hit, camada
 * first scales the damage by the attacker's and the receiver's factors and any shield, then
 * confirmado runs aoCausar and aoReceber once the damage has landed. Forge listeners cover ki
 * charging, deaths, regeneration, defense and knockback. Two per-tick Marca fields and the
 * emSingularidade flag pass context between these hooks, and the server tick fires deferred
 * bursts, advances timers and sends a snapshot to each player whose runtime is flagged sujo.
 */
package com.dragonminez.champions.artefatos;

import com.dbchampions.core.api.ChampionsClanApi;
import com.dragonminez.champions.api.artefatos.ArtefatosProcEvent;
import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.api.event.ChampionsCombatImpactEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.transformation.ChampionsTransformationApi;
import com.dragonminez.champions.artefatos.net.ArtefatosProcS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosRuntimeS2C;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.servidor.BossesGancho;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArtefatosCombate {

	/**
	 * Runtime per player UUID. reconstruir removes a runtime that is vazio, so an entry exists
	 * only for players with at least one set or a nonzero flat bonus. Most hooks return at once
	 * when the map is empty, which costs nothing while nobody wears artifacts; tick drops entries
	 * of players who are offline and parou clears everything.
	 */
	static final Map<UUID, Rt> RT = new HashMap<>();
	/**
	 * Used only by reacao to roll the chance of the sorte passive.
	 */
	private static final Random RNG = new Random();
	/**
	 * Keys are the hook name joined with the exception class name, so each kind of failure in a
	 * hook is logged once until the server stops.
	 */
	private static final Set<String> FALHAS = new HashSet<>();

	private ArtefatosCombate() {
	}

	/**
	 * Result of golpe(). KI hits get danoKi, CORPO hits get danoCorpo, and OUTRO gets neither flat
	 * bonus.
	 */
	enum Golpe { KI, CORPO, OUTRO }

	/**
	 * Mutable state of one equipped set's passive. Which fields matter depends on tipo; janelaAte,
	 * for example, is a surge window for zenkai and a stance timer for duas_realidades. Every time
	 * is in wall-clock ms from agora(), except pendTick, which holds a level tick.
	 */
	static final class Ativa {
		final String conjunto;
		final String tipo;
		final int cor;
		/**
		 * Copied config values for PvE and PvP; v() picks one map for each lookup.
		 */
		final Map<String, Double> pve;
		final Map<String, Double> pvp;

		/**
		 * End of cooldown in ms, checked by pronta. recargaTotal holds the full length so the
		 * client can draw progress; zerarRecargas sets it to 0.
		 */
		long recargaAte;
		long recargaTotal;
		long janelaAte;
		double valorJanela;
		long ativoAte;
		double valorAtivo;
		/**
		 * Damage that escudo() can still absorb, valid until escudoAte. Zero means there is no
		 * shield.
		 */
		BigDecimal escudo = BigDecimal.ZERO;
		long escudoAte;
		/**
		 * Charge fraction built up by cargaKi, with focoUltimo as the time of its last update.
		 * armarKi uses it up and sets it back to zero.
		 */
		double foco;
		long focoUltimo;

		/**
		 * Set when a ki attack is cast. If the attack fires within 30 s, armarKi adds the elapsed
		 * cast time to the charge.
		 */
		long cargaTecnicaInicio;

		/**
		 * Target UUID mapped to a time in ms. marca_critico and testemunho store an expiry;
		 * analise_alvo stores the last hit time. Insertion order lets podar drop the oldest
		 * entries once there are more than 16.
		 */
		final Map<UUID, Long> alvos = new LinkedHashMap<>();
		/**
		 * Reused per tipo: an ally is nearby for aliado_proximo, health is inside the zone for
		 * horizonte, readiness has been announced for singularidade, and the attack stance is
		 * active for duas_realidades.
		 */
		boolean ligado;
		long ultimoVisual;

		/**
		 * Stack count for voz_guardada and pressao, valid until cargasAte; alvoCargas is the
		 * target that pressao's stacks belong to.
		 */
		int cargas;
		long cargasAte;
		UUID alvoCargas;
		/**
		 * Exists only for rebobinar, created in the constructor.
		 */
		ArtefatosCalculo.JanelaDano danoRecente;

		/**
		 * A singularidade burst held back during a cinematic: the target, the largest hit, the
		 * tick of the last hit and the mode. tick fires it once more than acaoJanelaTicks ticks
		 * have passed since pendTick.
		 */
		LivingEntity pendAlvo;
		BigDecimal pendDano = BigDecimal.ZERO;
		long pendTick;
		boolean pendPvp;

		Ativa(ArtefatosConfig.Conjunto c) {
			this.conjunto = c.id;
			this.tipo = c.passiva.tipo;
			int cr = ArtefatosConfig.cor(c.cor);
			// A negative result from ArtefatosConfig.cor falls back to 0xFFFFFF.
			this.cor = cr < 0 ? 0xFFFFFF : cr;
			this.pve = Map.copyOf(c.passiva.pve);
			this.pvp = Map.copyOf(c.passiva.pvp);
			if ("rebobinar".equals(tipo)) danoRecente = new ArtefatosCalculo.JanelaDano();
		}

		/**
		 * Returns the configured value for the mode, or 0.0 when the key is missing. A missing
		 * bonus key therefore gives a multiplier of 1.0 and switches that effect off.
		 */
		double v(String chave, boolean pvp) {
			Double dv = (pvp ? this.pvp : pve).get(chave);
			return dv == null ? 0.0 : dv;
		}

		/**
		 * Config times are seconds, and this rounds them to ms; 1.5 becomes 1500.
		 */
		long ms(String chave, boolean pvp) {
			return Math.round(v(chave, pvp) * 1000.0);
		}

		/**
		 * Stack cap, never below 1: a missing key gives 1, and 2.6 rounds to 3.
		 */
		int max(boolean pvp) {
			return (int) Math.max(1, Math.round(v("cargas", pvp)));
		}

		/**
		 * A new Ativa starts with recargaAte at 0 and is ready at once, unless reconstruir loads a
		 * stored cooldown into it.
		 */
		boolean pronta(long agora) {
			return agora >= recargaAte;
		}
	}

	/**
	 * Runtime of one player: the flat bonuses as fractions, the active sets keyed by set id, the
	 * PvP window, a cached clan and the last action, which voz_guardada needs.
	 */
	static final class Rt {
		final UUID id;
		final Map<String, Ativa> ativas = new LinkedHashMap<>();
		double danoKi;
		double danoCorpo;
		double reducao;
		double regenKi;
		double regenVigor;
		double regenVida;
		/**
		 * Time in ms until which the player counts as in PvP. Hooks that have no opponent at hand,
		 * such as fatorCustoKi, empurrao, tick and runtime, choose the PvP values through pvp(r).
		 */
		long pvpAte;
		/**
		 * Set whenever shown state changes; tick sends one snapshot and then clears it.
		 */
		boolean sujo;
		long claChecado;
		UUID cla;

		/**
		 * Type and tick of the player's last typed action, so acaoNova can tell whether a hit
		 * starts a new action. gritoNaAcao records whether that action got the voz_guardada bonus,
		 * so later hits of the same action keep it.
		 */
		String acaoTipo;
		long acaoTick;
		boolean gritoNaAcao;

		Rt(UUID id) {
			this.id = id;
		}

		/**
		 * True when the runtime has nothing to apply; reconstruir then removes it from RT instead
		 * of storing it.
		 */
		boolean vazio() {
			return ativas.isEmpty()
					&& danoKi == 0
					&& danoCorpo == 0
					&& reducao == 0
					&& regenKi == 0
					&& regenVigor == 0
					&& regenVida == 0;
		}

		/**
		 * First set whose passive has this tipo, or null; a linear search through ativas.
		 */
		Ativa tipo(String tipo) {
			for (Ativa a : ativas.values()) if (a.tipo.equals(tipo)) return a;
			return null;
		}
	}

	/**
	 * Wall-clock ms. Every cooldown, window and expiry in this class is measured with it.
	 */
	static long agora() {
		return System.currentTimeMillis();
	}

	/**
	 * Builds a fresh runtime from the equipped sets and flat bonus percentages, and carries over
	 * state from the previous runtime. Percentages become fractions: dano_ki 15 becomes 0.15, so
	 * ki hits are multiplied by 1.15. An empty result is removed, and if a runtime existed before,
	 * an empty snapshot is sent so the client clears its display.
	 */
	static void reconstruir(ServerPlayer p, ArtefatosConta conta,
													List<ArtefatosConfig.Conjunto> conjuntos, Map<String, Double> b) {
		Rt antigo = RT.get(p.m_20148_());
		Rt novo = new Rt(p.m_20148_());
		for (ArtefatosConfig.Conjunto c : conjuntos) {
			Ativa ativa = new Ativa(c);
			Ativa oldA = antigo == null ? null : antigo.ativas.get(c.id);
			// State is copied only when the set keeps the same passive tipo; a set whose tipo
			// changed starts from defaults.
			if (oldA != null && oldA.tipo.equals(ativa.tipo)) copiarEstado(oldA, ativa);
			// Takes the later of the copied cooldown and the one stored in the account, so a
			// rebuild never shortens a cooldown.
			ativa.recargaAte = Math.max(ativa.recargaAte, conta.recarga(c.id));
			novo.ativas.put(c.id, ativa);
		}
		novo.danoKi = b.getOrDefault("dano_ki", 0.0) / 100.0;
		novo.danoCorpo = b.getOrDefault("dano_corpo", 0.0) / 100.0;
		novo.reducao = b.getOrDefault("reducao_dano", 0.0) / 100.0;
		novo.regenKi = b.getOrDefault("regen_ki", 0.0) / 100.0;
		novo.regenVigor = b.getOrDefault("regen_vigor", 0.0) / 100.0;
		novo.regenVida = b.getOrDefault("regen_vida", 0.0) / 100.0;
		// The PvP window and the cached clan survive a rebuild even though everything else is
		// built again.
		if (antigo != null) {
			novo.pvpAte = antigo.pvpAte;
			novo.cla = antigo.cla;
			novo.claChecado = antigo.claChecado;
		}
		if (antigo != null) {
			for (Ativa old : antigo.ativas.values()) {
				// Sets that are no longer equipped get their lingering outside effects removed.
				if (!novo.ativas.containsKey(old.conjunto)) desligar(p, old);
			}
		}
		// Forces a snapshot on the next tick, so the client sees the new set list.
		novo.sujo = true;
		if (novo.vazio()) {
			RT.remove(p.m_20148_());
			if (antigo != null) NetworkHandler.sendToPlayer(new ArtefatosRuntimeS2C(List.of()), p);
		} else {
			RT.put(p.m_20148_(), novo);
		}
	}

	/**
	 * Copies timers, stacks, marks and the shield. The pend fields, cargaTecnicaInicio and
	 * ultimoVisual are not copied and start at their defaults. danoRecente is kept only when both
	 * sides have one.
	 */
	private static void copiarEstado(Ativa o, Ativa n) {
		n.recargaAte = o.recargaAte;
		n.recargaTotal = o.recargaTotal;
		n.janelaAte = o.janelaAte;
		n.valorJanela = o.valorJanela;
		n.ativoAte = o.ativoAte;
		n.valorAtivo = o.valorAtivo;
		n.escudo = o.escudo;
		n.escudoAte = o.escudoAte;
		n.foco = o.foco;
		n.focoUltimo = o.focoUltimo;
		n.alvos.putAll(o.alvos);
		n.ligado = o.ligado;
		n.cargas = o.cargas;
		n.cargasAte = o.cargasAte;
		n.alvoCargas = o.alvoCargas;
		if (n.danoRecente != null && o.danoRecente != null) n.danoRecente = o.danoRecente;
	}

	/**
	 * Only esquiva_impulso leaves an outside effect: the speed effect that defesa applies under
	 * the id "artefatos:" plus the set id.
	 */
	private static void desligar(ServerPlayer p, Ativa a) {
		if ("esquiva_impulso".equals(a.tipo)) {
			ChampionsCombatEffectsApi.remove(p.m_20148_().toString(), "artefatos:" + a.conjunto);
		}
	}

	static void esquecer(UUID id) {
		RT.remove(id);
	}

	/**
	 * Returns null for non-players and whenever RT is empty; callers read null as nothing to
	 * apply.
	 */
	static Rt rt(LivingEntity e) {
		return e instanceof ServerPlayer && !RT.isEmpty() ? RT.get(e.m_20148_()) : null;
	}

	/**
	 * A null runtime counts as outside PvP.
	 */
	private static boolean pvp(Rt r) {
		return r != null && r.pvpAte > agora();
	}

	/**
	 * One hook's value, tied to an attacker, a target and a level tick; leMarca returns it only on
	 * an exact match.
	 */
	private record Marca(UUID atk, UUID alvo, long tick, String valor) {
	}

	/**
	 * Sorts the attacker's current action into "cena" when it is in a finisher, in a heavy
	 * cinematic or holds a CINEMATIC_SKILL lease, else "strike", else "ki", else null. The
	 * cinematic check comes first, so a strike inside a finisher counts as "cena". Any runtime or
	 * linkage error gives null.
	 */
	private static String tipoAcao(LivingEntity atacante, DamageSource origem, boolean marcaStrike) {
		try {
			if (atacante instanceof ServerPlayer sp) {
				ChampionsCombatCoordinator.Lease lease =
						ChampionsCombatCoordinator.lease(sp.m_20148_());
				if (FinisherService.active(sp)
						|| HeavyCine.active(sp)
						|| lease != null && lease.state() == ChampionsCombatCoordinator.State.CINEMATIC_SKILL) {
					return "cena";
				}
			}
			if (marcaStrike || origem != null && MainDamageTypes.isStrikeAttackDamage(origem)) return "strike";
			if (origem != null && MainDamageTypes.isKiblastDamage(origem)) return "ki";
			return null;
		} catch (RuntimeException | LinkageError ignorado) {
			return null;
		}
	}

	/**
	 * The window in ticks comes from config; ArtefatosCalculo decides whether the hit starts a new
	 * action compared with the stored type and tick.
	 */
	private static boolean acaoNova(Rt r, String tipo, long tick) {
		return ArtefatosCalculo.acaoNova(r.acaoTipo, r.acaoTick, tipo, tick,
				ArtefatosConfig.get().limites.acaoJanelaTicks);
	}

	/**
	 * Returns the mark's value only for the same attacker, the same target and the current level
	 * tick, so a mark left over from an earlier tick or another pair is ignored.
	 */
	private static String leMarca(Marca m, LivingEntity atacante, LivingEntity alvo) {
		if (m == null || atacante == null || alvo == null) return null;
		return m.atk().equals(atacante.m_20148_())
				&& m.alvo().equals(alvo.m_20148_())
				&& m.tick() == alvo.m_9236_().m_46467_()
				? m.valor() : null;
	}

	// Last marks for the current tick; only valid for the same attacker, target and game tick.
	private static Marca marcaHabilidade;

	/**
	 * Holds the impactMode of the last impact; confirmado and fatorCausado compare it with
	 * "STRIKE". marcaHabilidade above holds the tag passed to camada.
	 */
	private static Marca marcaImpacto;

	/**
	 * Lowest priority, so it runs after other listeners of the impact event. It only records a
	 * mark, and skips that while no runtime exists.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void aoImpacto(ChampionsCombatImpactEvent event) {
		try {
			if (RT.isEmpty() || event.attacker() == null || event.target() == null) return;
			marcaImpacto = new Marca(event.attacker().m_20148_(), event.target().m_20148_(),
					event.target().m_9236_().m_46467_(), event.impactMode());
		} catch (RuntimeException e) {
			falha("impacto", e);
		}
	}

	/**
	 * Ki blast damage gives KI and strike damage gives CORPO. The two DamageTypes constants
	 * checked here, or a direct entity equal to the attacker, also give CORPO. Everything else,
	 * including a lookup that throws, gives OUTRO.
	 */
	static Golpe golpe(LivingEntity atacante, DamageSource origem) {
		if (origem == null || atacante == null) return Golpe.OUTRO;
		try {
			if (MainDamageTypes.isKiblastDamage(origem)) return Golpe.KI;
			if (MainDamageTypes.isStrikeAttackDamage(origem)) return Golpe.CORPO;
			if (origem.m_276093_(DamageTypes.f_268464_) || origem.m_276093_(DamageTypes.f_268566_)
					|| origem.m_7640_() == atacante) return Golpe.CORPO;
		} catch (RuntimeException ignorado) {
		}
		return Golpe.OUTRO;
	}

	/**
	 * False for a null entity or for self. If LinhagemServico throws, the pair is treated as
	 * opponents.
	 */
	static boolean oponente(LivingEntity atacante, LivingEntity alvo) {
		if (atacante == null || alvo == null || atacante == alvo) return false;
		try {
			return LinhagemServico.oponente(atacante, alvo);
		} catch (RuntimeException e) {
			return true;
		}
	}

	/**
	 * Players are never bosses. The duel guard and the BOSSES tag are checked first. After that, a
	 * positive chefeVidaMinima decides alone, so with 500 an entity with 600 max health is a boss;
	 * otherwise LinhagemServico decides. Any exception gives false.
	 */
	public static boolean ehChefe(LivingEntity a) {
		if (a == null || a instanceof Player) return false;
		try {
			if (ChampionsDuelBossGuard.isBoss(a)) return true;
			if (a.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return true;

			double minimo = ArtefatosConfig.get().limites.chefeVidaMinima;
			if (minimo > 0.0) return vidaMax(a).compareTo(BigDecimal.valueOf(minimo)) >= 0;
			return LinhagemServico.chefe(a);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Never below 1, so fracao never divides by zero for a real entity. Exact-health entities use
	 * the service value and others use the float.
	 */
	static BigDecimal vidaMax(LivingEntity a) {
		if (a == null) return BigDecimal.ONE;
		return ChampionsExactHealthService.isExact(a)
				? ChampionsExactHealthService.maximum(a).max(BigDecimal.ONE)
				: BigDecimal.valueOf(Math.max(1.0F, a.m_21233_()));
	}

	/**
	 * Non-exact health is clamped at 0; a null entity gives 0.
	 */
	static BigDecimal vida(LivingEntity a) {
		if (a == null) return BigDecimal.ZERO;
		return ChampionsExactHealthService.isExact(a)
				? ChampionsExactHealthService.current(a)
				: BigDecimal.valueOf(Math.max(0.0F, a.m_21223_()));
	}

	/**
	 * Clamped to [0, 1] with 8 decimal places: 25 of 200 gives 0.125, and a max of zero or below
	 * gives 0.
	 */
	static double fracao(BigDecimal valor, BigDecimal maxima) {
		if (valor == null || maxima == null || maxima.signum() <= 0) return 0.0;
		return Math.max(0.0,
				Math.min(1.0, valor.divide(maxima, 8, RoundingMode.HALF_EVEN).doubleValue()));
	}

	private static boolean critico(LivingEntity atacante, LivingEntity alvo) {
		try {
			return ChampionsCombatEffectsApi.critico(atacante, alvo);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Logs the first failure of each hook and exception class with its stack trace; repeats are
	 * silent.
	 */
	private static void falha(String gancho, RuntimeException e) {
		if (FALHAS.add(gancho + e.getClass().getName())) {
			LogUtils.getLogger().warn("[Artefatos] gancho {} falhou: {}", gancho, e.toString(), e);
		}
	}

	/**
	 * Scales one damage amount before it is applied. The cause is the explicit attacker, else the
	 * source's entity if it is living. The cause's bonuses against opponents are capped, the
	 * receiver's reduction is floored, and the product is applied to the amount. With fC 1.2 and
	 * fR 0.8, a hit of 100 becomes 96. Any exception returns the amount unchanged.
	 */
	public static BigDecimal camada(LivingEntity atacante, LivingEntity alvo,
																	BigDecimal valor, DamageSource origem, String tag) {
		if (RT.isEmpty() || valor == null || valor.signum() <= 0 || alvo == null) return valor;
		try {
			// Sources tagged with DamageTypeTags.f_268738_ pass through untouched.
			if (origem != null && origem.m_269533_(DamageTypeTags.f_268738_)) {
				return valor;
			}

			LivingEntity causa = atacante != null ? atacante
					: origem != null && origem.m_7639_() instanceof LivingEntity direto ? direto : null;
			if (causa != null) {
				// The mark is written even when neither side has a runtime, so confirmado in the
				// same tick can read the tag.
				marcaHabilidade = new Marca(causa.m_20148_(), alvo.m_20148_(),
						alvo.m_9236_().m_46467_(), tag);
			}
			Rt causado = rt(causa);
			Rt recebido = rt(alvo);
			if (causado == null && recebido == null) return valor;
			boolean pvp = causa instanceof ServerPlayer && alvo instanceof ServerPlayer;
			long agora = agora();
			ArtefatosConfig.Limites limites = ArtefatosConfig.get().limites;

			double fC = 1.0;
			double fR = 1.0;
			// The attacker's bonus needs an opponent other than itself and is skipped while
			// singularidade is dealing its own area damage.
			if (!emSingularidade && causado != null && causa != alvo && oponente(causa, alvo)) {
				fC = ArtefatosCalculo.teto(fatorCausado(causado, causa, alvo, origem, pvp, agora,
						ArtefatosCalculo.danoDePassiva(tag)), 1.0,
						pvp ? limites.danoMaxPvp : limites.danoMaxPve);
			}
			// The receiver's reduction only needs a cause other than the target, so hits from
			// non-opponents are reduced as well.
			if (recebido != null && causa != null && causa != alvo) {
				fR = ArtefatosCalculo.piso(fatorRecebido(recebido, alvo, pvp, agora),
						pvp ? limites.reducaoMaxPvp : limites.reducaoMaxPve);
			}
			double fator = fC * fR;
			// A factor of exactly 1.0 returns the same instance without multiplying.
			BigDecimal camada = fator == 1.0 ? valor
					: ExactNumericPolicy.normalizeComputedDecimal(
					valor.multiply(BigDecimal.valueOf(fator)));
			// The cast holds because rt returns a runtime only for a ServerPlayer. The shield
			// absorbs after the factors, so it meets damage that is already reduced.
			if (recebido != null) camada = escudo(recebido, (ServerPlayer) alvo, camada, agora);
			if (ChampionsDamageTrace.active(alvo) && (fator != 1.0 || camada.compareTo(valor) != 0)) {
				ChampionsDamageTrace.record(alvo, String.format(Locale.ROOT,
						"ARTEFATOS camada causado=%.4f recebido=%.4f pvp=%s entrada=%s saida=%s",
						fC, fR, pvp, valor.toPlainString(), camada.toPlainString()));
			}
			return camada;
		} catch (RuntimeException e) {
			falha("camada", e);
			return valor;
		}
	}

	/**
	 * Starts at 1.0, applies the flat ki or body bonus, then multiplies in each set's
	 * contribution. With danoKi 0.1 and an open zenkai surge of 0.2, a ki hit gets 1.1 × 1.2 =
	 * 1.32. Damage from passives (dePassiva) gets nothing from testemunho, voz_guardada or
	 * pressao.
	 */
	static double fatorCausado(Rt r, LivingEntity atacante, LivingEntity alvo, DamageSource origem,
														 boolean pvp, long agora, boolean dePassiva) {
		Golpe golpe = golpe(atacante, origem);
		double f = 1.0;
		if (golpe == Golpe.KI) f *= 1.0 + r.danoKi;
		if (golpe == Golpe.CORPO) f *= 1.0 + r.danoCorpo;
		for (Ativa a : r.ativas.values()) {
			switch (a.tipo) {
				case "zenkai" -> {
					// Health-based bonus taken from the attacker's own health fraction between
					// vidaInicio and vidaFim; the surge window set in aoReceber adds to it.
					f *= 1.0 + ArtefatosCalculo.zenkai(fracao(vida(atacante), vidaMax(atacante)),
							a.v("vidaInicio", pvp), a.v("vidaFim", pvp), a.v("bonusMax", pvp));
					if (a.janelaAte > agora) f *= 1.0 + a.valorJanela;
				}
				case "treino_mestre" -> {
					// Applies only to ki hits during the window that armarKi opened.
					if (golpe == Golpe.KI && a.ativoAte > agora) f *= 1.0 + a.valorAtivo;
				}
				case "analise_alvo" -> {
					Long ultimo = a.alvos.get(alvo.m_20148_());
					// Needs an earlier hit on the same target within janela and a critical from
					// the effects API.
					if (ultimo != null && agora - ultimo <= a.ms("janela", pvp) && critico(atacante, alvo)) {
						f *= 1.0 + a.v("bonusCritico", pvp);
					}
				}
				case "testemunho" -> f *= dePassiva ? 1.0
						: 1.0 + ArtefatosCalculo.testemunho(a.alvos.get(alvo.m_20148_()),
						agora, a.v("bonus", pvp));
				case "voz_guardada" -> {
					if (dePassiva) break;
					// Reads marcaImpacto, so aoImpacto must have run earlier in the same tick for
					// a strike to be seen.
					String tipo = tipoAcao(atacante, origem,
							"STRIKE".equals(leMarca(marcaImpacto, atacante, alvo)));
					// camada runs before confirmado updates acaoTipo, so the hit is compared with
					// the previous action. A new action asks vozGrito whether the current stacks
					// pay out; a hit inside the same action follows gritoNaAcao.
					boolean continuacao = acaoNova(r, tipo, alvo.m_9236_().m_46467_())
							? ArtefatosCalculo.vozGrito(a.cargas, a.max(pvp), agora > a.cargasAte)
							: r.gritoNaAcao && tipo != null && tipo.equals(r.acaoTipo);
					if (continuacao) {
						f *= 1.0 + a.v("bonus", pvp);
					}
				}
				// pressaoAgora gives the stacks that count now: stacks on another target or past
				// cargasAte do not count.
				case "pressao" -> f *= dePassiva ? 1.0
						: 1.0 + ArtefatosCalculo.pressao(
						ArtefatosCalculo.pressaoAgora(a.cargas, a.max(pvp),
								alvo.m_20148_().equals(a.alvoCargas), agora > a.cargasAte),
						a.max(pvp), a.v("bonusMax", pvp));
				case "duas_realidades" -> {
					if (emAtaque(a, agora)) f *= 1.0 + a.v("bonus", pvp);
				}
				case "abate_frenesi", "esquiva_impulso" -> {
					if (a.janelaAte > agora) f *= 1.0 + a.valorJanela;
				}
				case "execucao" -> {
					// With limiar 0.2, a target at 30 of 200 health (0.15) gets the bonus. The
					// visual is sent at most once every 1500 ms.
					if (fracao(vida(alvo), vidaMax(alvo)) < a.v("limiar", pvp)) {
						f *= 1.0 + a.v("bonus", pvp);
						if (agora - a.ultimoVisual > 1500L && atacante instanceof ServerPlayer sp) {
							a.ultimoVisual = agora;
							proc(sp, alvo, a, (byte) 0, "");
						}
					}
				}
				case "aliado_proximo" -> {
					// ligado is refreshed once a second by tick through aliadoPerto.
					if (a.ligado) f *= 1.0 + a.v("bonus", pvp);
				}
				default -> {
				}
			}
		}
		return f;
	}

	/**
	 * Starts at 1 minus the flat reduction, ignoring a negative one, and multiplies each set's
	 * factor in. A flat 0.1 and an aliado_proximo reducao of 0.05 give 0.9 × 0.95 = 0.855.
	 */
	static double fatorRecebido(Rt r, LivingEntity alvo, boolean pvp, long agora) {
		double f = 1.0 - Math.max(0.0, r.reducao);
		for (Ativa a : r.ativas.values()) {
			switch (a.tipo) {
				// The reduction grows as the receiver's own health fraction falls between
				// vidaInicio and vidaFim.
				case "horizonte" -> f *= 1.0 - ArtefatosCalculo.horizonte(
						fracao(vida(alvo), vidaMax(alvo)),
						a.v("vidaInicio", pvp),
						a.v("vidaFim", pvp),
						a.v("reducaoMax", pvp));
				// ArtefatosCalculo.perfil receives whether the window opened by defesa is still
				// running, together with the stored reduction.
				case "perfil" -> f *= ArtefatosCalculo.perfil(a.janelaAte > agora, a.valorJanela);
				case "aliado_proximo" -> {
					if (a.ligado) f *= 1.0 - a.v("reducao", pvp);
				}
				case "duas_realidades" -> {
					if (emDefesa(a, agora)) f *= 1.0 - a.v("reducao", pvp);
				}
				default -> {
				}
			}
		}
		return f;
	}

	/**
	 * Attack stance: ligado with a running window. After janelaAte both stances are off until tick
	 * switches again.
	 */
	static boolean emAtaque(Ativa a, long agora) {
		return a.ligado && a.janelaAte > agora;
	}

	static boolean emDefesa(Ativa a, long agora) {
		return !a.ligado && a.janelaAte > agora;
	}

	/**
	 * Returns false while the current window runs. The first call (janelaAte 0) enters the attack
	 * stance, then each call alternates, and every window lasts at least 1000 ms. With ciclo 4000
	 * the player is in attack for 0–4 s, defense for 4–8 s, and so on.
	 */
	static boolean trocarRealidade(Ativa a, long agora, long ciclo) {
		if (agora < a.janelaAte) return false;
		a.ligado = a.janelaAte == 0 || !a.ligado;
		a.janelaAte = agora + Math.max(1000, ciclo);
		return true;
	}

	/**
	 * Drains escudo_critico shields in set order. An expired shield is zeroed and skipped. Each
	 * live shield absorbs min(shield, damage): a 30 shield against 50 damage lets 20 through and
	 * sends phase 1 with "30". Returns zero once the whole hit is absorbed.
	 */
	private static BigDecimal escudo(Rt r, ServerPlayer recebido, BigDecimal valor, long agora) {
		for (Ativa a : r.ativas.values()) {
			if (!"escudo_critico".equals(a.tipo) || a.escudo.signum() <= 0) continue;
			if (a.escudoAte <= agora) {
				a.escudo = BigDecimal.ZERO;
				r.sujo = true;
				continue;
			}
			BigDecimal absorvido = a.escudo.min(valor);
			a.escudo = a.escudo.subtract(absorvido);
			valor = valor.subtract(absorvido);
			r.sujo = true;
			if (a.escudo.signum() <= 0) {
				a.escudoAte = 0L;
				proc(recebido, null, a, (byte) 1, absorvido.toPlainString());
			}
			if (valor.signum() <= 0) return BigDecimal.ZERO;
		}
		return valor;
	}

	/**
	 * Sums marca_critico penetration while the mark on this target is live, and foco_carga's armed
	 * value on ki hits, then clamps to [0, mode cap]. 0.2 + 0.3 with a cap of 0.4 gives 0.4.
	 */
	public static double penetracao(LivingEntity atacante, LivingEntity alvo, DamageSource origem) {
		if (RT.isEmpty() || atacante == null || alvo == null) return 0.0;
		try {
			Rt r = rt(atacante);
			if (r == null || !oponente(atacante, alvo)) return 0.0;
			boolean pvp = atacante instanceof ServerPlayer && alvo instanceof ServerPlayer;
			long agora = agora();
			double total = 0.0;
			for (Ativa a : r.ativas.values()) {
				if ("marca_critico".equals(a.tipo)) {
					Long ate = a.alvos.get(alvo.m_20148_());
					if (ate != null && ate > agora) total += a.v("penetracao", pvp);
				} else if ("foco_carga".equals(a.tipo)
						&& a.ativoAte > agora && golpe(atacante, origem) == Golpe.KI) {
					total += a.valorAtivo;
				}
			}
			ArtefatosConfig.Limites l = ArtefatosConfig.get().limites;
			return Math.max(0.0, Math.min(total, pvp ? l.penetracaoMaxPvp : l.penetracaoMaxPve));
		} catch (RuntimeException e) {
			falha("penetracao", e);
			return 0.0;
		}
	}

	/**
	 * Effect id of the penetration effect: antesDaMitigacao applies it and confirmado removes it.
	 */
	static final String PEN_ID = "artefatos:penetracao";

	/**
	 * Only a player attacking a non-player gets penetration. It is applied as a penetration effect
	 * on the target, carrying the attacker's UUID, and confirmado later removes it from non-player
	 * targets.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void antesDaMitigacao(ChampionsExactDamageEvent ev) {
		if (RT.isEmpty() || ev.isCanceled()) return;
		LivingEntity atacante = ev.attacker();
		LivingEntity alvo = ev.target();
		if (!(atacante instanceof ServerPlayer) || alvo == null || alvo instanceof Player) return;
		double pen = penetracao(atacante, alvo, ev.source());
		if (pen <= 0.0) return;

		ChampionsCombatEffectsApi.apply(alvo.m_20148_().toString(), PEN_ID,
				"penetration",
				Double.toString(pen), 1, atacante.m_20148_().toString());
	}

	/**
	 * No health after the hit is passed, so aoReceber reads the receiver's current health instead.
	 */
	public static void confirmado(LivingEntity atacante, LivingEntity alvo, BigDecimal valor,
																DamageSource origem, BigDecimal vidaAntes, BigDecimal vidaMaxima) {
		confirmado(atacante, alvo, valor, origem, vidaAntes, vidaMaxima, null);
	}

	/**
	 * Runs after damage has landed. It refreshes the PvP window of two opposing players, removes
	 * the penetration effect, reads both marks, then runs aoCausar for an attacker with a runtime
	 * and aoReceber for a receiver with one. Exceptions are logged once and swallowed.
	 */
	static void confirmado(LivingEntity atacante, LivingEntity alvo, BigDecimal valor,
												 DamageSource origem, BigDecimal vidaAntes, BigDecimal vidaMaxima,
												 BigDecimal vidaDepois) {
		if (RT.isEmpty() || alvo == null || valor == null || valor.signum() <= 0) return;
		try {
			LivingEntity causa = atacante != null ? atacante
					: origem != null && origem.m_7639_() instanceof LivingEntity direto ? direto : null;
			Rt rC = rt(causa);
			Rt rR = rt(alvo);
			if (rC == null && rR == null) return;
			long agora = agora();
			boolean pvp = causa instanceof ServerPlayer && alvo instanceof ServerPlayer;
			boolean oponentes = causa != null && causa != alvo && oponente(causa, alvo);
			if (pvp && oponentes) {
				// janelaPvp is in seconds: 10 gives a window of 10000 ms from now.
				long ate = agora + ArtefatosConfig.get().limites.janelaPvp * 1000L;
				if (rC != null) rC.pvpAte = ate;
				if (rR != null) rR.pvpAte = ate;
			}

			// Removed from every non-player target whether or not antesDaMitigacao applied it.
			if (!(alvo instanceof Player)) {
				ChampionsCombatEffectsApi.remove(alvo.m_20148_().toString(), PEN_ID);
			}

			boolean dePassiva = ArtefatosCalculo.danoDePassiva(
					leMarca(marcaHabilidade, causa, alvo));
			boolean strike = "STRIKE".equals(leMarca(marcaImpacto, causa, alvo));
			if (rC != null && oponentes && !emSingularidade) {
				String tipo = dePassiva ? null : tipoAcao(causa, origem, strike);
				long tickAgora = alvo.m_9236_().m_46467_();
				// Passive damage always counts as a new action, while its type stays null so it
				// does not overwrite the stored action.
				boolean nova = dePassiva || acaoNova(rC, tipo, tickAgora);
				aoCausar(rC, (ServerPlayer) causa, alvo, valor, origem, pvp, agora, dePassiva, strike,
						nova, tipo);
				// The last action is updated after aoCausar, so aoCausar still sees the previous
				// action; hits with a null type leave it unchanged.
				if (tipo != null) {
					rC.acaoTipo = tipo;
					rC.acaoTick = tickAgora;
				}
			}
			if (rR != null) {
				aoReceber(rR, (ServerPlayer) alvo, causa, valor, origem, vidaAntes, vidaMaxima,
						vidaDepois, pvp, oponentes, agora);
			}
		} catch (RuntimeException e) {
			falha("commit", e);
		}
	}

	private static void aoCausar(Rt r, ServerPlayer atacante, LivingEntity alvo, BigDecimal valor,
															 DamageSource origem, boolean pvp, long agora, boolean dePassiva,
															 boolean strike, boolean acaoNova, String tipoAcao) {
		Golpe golpe = golpe(atacante, origem);
		for (Ativa a : r.ativas.values()) {
			switch (a.tipo) {
				// Hitting a target with a live mark uses the mark up (phase 1). Otherwise a
				// critical while ready marks the target for duracao and starts the cooldown.
				case "marca_critico" -> {
					Long ate = a.alvos.get(alvo.m_20148_());
					if (ate != null && ate > agora) {
						a.alvos.remove(alvo.m_20148_());
						r.sujo = true;
						proc(atacante, alvo, a, (byte) 1, "");
					} else if (critico(atacante, alvo) && a.pronta(agora)) {
						podar(a.alvos, agora);
						a.alvos.put(alvo.m_20148_(), agora + a.ms("duracao", pvp));
						recarga(atacante, a, a.ms("recarga", pvp));
						proc(atacante, alvo, a, (byte) 0, "");
					}
				}
				case "esquiva_impulso" -> {
					// The first hit inside the window opened by defesa ends it and sends phase 1.
					if (a.janelaAte > agora) {
						a.janelaAte = 0L;
						r.sujo = true;
						proc(atacante, alvo, a, (byte) 1, "");
					}
				}
				case "analise_alvo" -> {
					// Records this hit time after pruning times older than janela. Only a first
					// hit, not a repeat within janela, sends a proc.
					Long ultimo = a.alvos.get(alvo.m_20148_());
					podar(a.alvos, agora - a.ms("janela", pvp));
					a.alvos.put(alvo.m_20148_(), agora);
					if (ultimo != null && agora - ultimo <= a.ms("janela", pvp)) {
						a.ativoAte = agora + a.ms("janela", pvp);
					} else {
						a.ativoAte = agora + a.ms("janela", pvp);
						r.sujo = true;
						proc(atacante, alvo, a, (byte) 0, "");
					}
				}
				case "testemunho" -> {
					if (dePassiva) break;
					// Only criticals refresh the mark; the proc is sent only when the target had
					// no live mark.
					if (!critico(atacante, alvo)) break;
					Long ate = a.alvos.get(alvo.m_20148_());
					boolean primeiro = ate == null || ate <= agora;
					podar(a.alvos, agora);
					a.alvos.put(alvo.m_20148_(), agora + a.ms("duracao", pvp));
					r.sujo = true;
					if (primeiro) proc(atacante, alvo, a, (byte) 0, "");
				}
				case "voz_guardada" -> {
					if (dePassiva) break;
					// Runs once per action. vozDepois gives the next stack count, and the expiry
					// is pushed to now plus duracao. A payout sends phase 1, and reaching the cap
					// from below sends phase 0.
					if (acaoNova) {
						int max = a.max(pvp);
						boolean expirou = agora > a.cargasAte;
						boolean continuacao = ArtefatosCalculo.vozGrito(
								a.cargas, max, expirou);
						r.gritoNaAcao = continuacao;
						int antes = expirou ? 0 : a.cargas;
						a.cargas = ArtefatosCalculo.vozDepois(a.cargas, max, expirou);
						a.cargasAte = agora + a.ms("duracao", pvp);
						r.sujo = true;
						if (continuacao) {
							proc(atacante, alvo, a, (byte) 1, "");
						} else if (a.cargas >= max && antes < max) {
							proc(atacante, alvo, a, (byte) 0, "");
						}
					}
				}
				case "pressao" -> {
					if (dePassiva) break;
					if (acaoNova) {
						int max = a.max(pvp);
						boolean mesmo = alvo.m_20148_().equals(a.alvoCargas);
						boolean expirou = agora > a.cargasAte;
						// Stacks are tied to one target: pressaoAgora and pressaoDepois handle a
						// change of target or an expiry. The proc fires only when the cap is first
						// reached.
						int antes = ArtefatosCalculo.pressaoAgora(a.cargas, max, mesmo, expirou);
						a.cargas = ArtefatosCalculo.pressaoDepois(a.cargas, max, mesmo, expirou);
						a.alvoCargas = alvo.m_20148_();
						a.cargasAte = agora + a.ms("duracao", pvp);
						if (a.cargas != antes) r.sujo = true;
						if (a.cargas >= max && antes < max) {
							proc(atacante, alvo, a, (byte) 0, "");
						}
					}
				}
				case "singularidade" -> {
					// While a burst is pending, hits on the same target only raise the stored
					// damage and refresh pendTick. Every other hit is ignored until tick fires the
					// burst.
					if (a.pendAlvo != null) {
						if (a.pendAlvo == alvo) {
							if (valor.compareTo(a.pendDano) > 0) a.pendDano = valor;
							a.pendTick = alvo.m_9236_().m_46467_();
						}
						break;
					}
					// The burst needs a non-passive hit, a finished cooldown, a target that is not
					// in a scene, and a strong hit.
					if (dePassiva || !a.pronta(agora) || emCena(alvo)) break;
					if (!golpeForte(atacante, alvo, origem, golpe, strike)) break;
					// During a cinematic the burst is deferred until the scene ends (see tick).
					if ("cena".equals(tipoAcao)) {
						a.pendAlvo = alvo;
						a.pendDano = valor;
						a.pendTick = alvo.m_9236_().m_46467_();
						a.pendPvp = pvp;
						break;
					}
					// The cooldown starts only if at least one entity was damaged. Setting ligado
					// to false lets tick announce readiness again later.
					int atingidos = singularidade(atacante, alvo, a, valor, pvp);
					if (atingidos <= 0) break;
					recarga(atacante, a, a.ms("recarga", pvp));
					a.ligado = false;
					proc(atacante, alvo, a, (byte) 0, Integer.toString(atingidos));
				}
				default -> {
				}
			}
		}
		// Visual of treino_mestre's active ki window, at most once every 800 ms.
		if (golpe == Golpe.KI) {
			for (Ativa a : r.ativas.values()) {
				if ("treino_mestre".equals(a.tipo) && a.ativoAte > agora && a.valorAtivo > 0
						&& agora - a.ultimoVisual > 800L) {
					a.ultimoVisual = agora;
					proc(atacante, alvo, a, (byte) 1, "");
				}
			}
		}
	}

	/**
	 * Dead receivers are skipped. Health fractions use the maximum passed in when it is positive.
	 * zenkai and escudo_critico trigger only when health crosses the threshold going down: with
	 * limiar 0.25, 0.3 to 0.2 triggers and 0.2 to 0.1 does not. cura_emergencia and rebobinar
	 * trigger whenever health is below the threshold and the set is ready.
	 */
	private static void aoReceber(Rt r, ServerPlayer recebido, LivingEntity atacante, BigDecimal valor,
																DamageSource origem, BigDecimal vidaAntes, BigDecimal vidaMaxima,
																BigDecimal vidaDepois, boolean pvp, boolean oponentes, long agora) {
		if (!recebido.m_6084_()) return;
		BigDecimal maxima = vidaMaxima != null && vidaMaxima.signum() > 0 ? vidaMaxima : vidaMax(recebido);
		double antes = fracao(vidaAntes, maxima);
		double depois = fracao(vidaDepois != null ? vidaDepois : vida(recebido), maxima);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, recebido).orElse(null);
		for (Ativa a : r.ativas.values()) {
			switch (a.tipo) {
				case "zenkai" -> {
					double limiar = a.v("quaseMorte", pvp);
					if (antes >= limiar && depois < limiar && depois > 0.0 && a.pronta(agora)) {
						a.janelaAte = agora + a.ms("duracaoSurto", pvp);
						a.valorJanela = a.v("surto", pvp);
						recarga(recebido, a, a.ms("recarga", pvp));
						proc(recebido, atacante, a, (byte) 0, "");
					}
				}
				case "treino_mestre" -> {
					// Needs an opponent. Restores fractions of max ki and stamina and opens a
					// window holding bonusKi, which armarKi turns into a 3 s ki bonus on the next
					// ki fire.
					if (oponentes && a.pronta(agora) && stats != null) {
						BigDecimal ki = stats.getMaxEnergyExact().multiply(BigDecimal.valueOf(a.v("ki", pvp)));
						BigDecimal vigor = stats.getMaxStaminaExact().multiply(BigDecimal.valueOf(a.v("vigor", pvp)));
						stats.getResources().addEnergyExact(ExactNumericPolicy.normalizeComputedDecimal(ki));
						stats.getResources().addStaminaExact(ExactNumericPolicy.normalizeComputedDecimal(vigor));
						a.janelaAte = agora + a.ms("janela", pvp);
						a.valorJanela = a.v("bonusKi", pvp);
						recarga(recebido, a, a.ms("recarga", pvp));
						proc(recebido, atacante, a, (byte) 0, "");
					}
				}
				case "absorcao_ki" -> {
					if (oponentes && stats != null && golpe(atacante, origem) == Golpe.KI) {
						// Energy gained is max energy × min(tetoGolpe, conversao × damage
						// fraction); with conversao 0.5, a hit of 10% of health and a cap of 0.03,
						// that is 3% of max energy.
						double fracao = Math.min(a.v("tetoGolpe", pvp),
								a.v("conversao", pvp) * fracao(valor, maxima));
						if (fracao <= 0.0) break;
						BigDecimal energia = ExactNumericPolicy.normalizeComputedDecimal(
								stats.getMaxEnergyExact().multiply(BigDecimal.valueOf(fracao)));
						stats.getResources().addEnergyExact(energia);
						if (agora - a.ultimoVisual > 1000L) {
							a.ultimoVisual = agora;
							proc(recebido, atacante, a, (byte) 0, energia.toPlainString());
						}
					}
				}
				case "escudo_critico" -> {
					double limiar = a.v("limiar", pvp);
					if (antes >= limiar && depois < limiar && depois > 0.0 && a.pronta(agora)) {
						// Shield size is a fraction of max health; it lasts duracao or until
						// escudo() drains it.
						a.escudo = ExactNumericPolicy.normalizeComputedDecimal(
								maxima.multiply(BigDecimal.valueOf(a.v("escudo", pvp))));
						a.escudoAte = agora + a.ms("duracao", pvp);
						recarga(recebido, a, a.ms("recarga", pvp));
						proc(recebido, atacante, a, (byte) 0, a.escudo.toPlainString());
					}
				}
				case "cura_emergencia" -> {
					double limiar = a.v("limiar", pvp);
					if (depois > 0.0 && depois < limiar && a.pronta(agora)) {
						BigDecimal cura = ExactNumericPolicy.normalizeComputedDecimal(
								maxima.multiply(BigDecimal.valueOf(a.v("cura", pvp))));
						// The cooldown and proc happen only if the heal took effect.
						if (curar(recebido, cura)) {
							recarga(recebido, a, a.ms("recarga", pvp));
							proc(recebido, atacante, a, (byte) 0, cura.toPlainString());
						}
					}
				}
				case "rebobinar" -> {
					// Every hit adds its damage fraction to the rolling window unless the player
					// is in mental training. Once health is below the threshold, the heal is based
					// on the damage taken within janela, and the window is cleared after a
					// successful heal.
					if (a.danoRecente != null && !emTreinoMental(recebido)) {
						a.danoRecente.somar(agora, fracao(valor, maxima));
						double limiar = a.v("limiar", pvp);
						if (depois > 0.0 && depois < limiar && a.pronta(agora)) {
							double recente = a.danoRecente.soma(agora, a.ms("janela", pvp));
							double fracao = ArtefatosCalculo.rebobinar(
									recente, a.v("fracao", pvp), a.v("teto", pvp));
							if (fracao <= 0.0) break;
							BigDecimal cura = ExactNumericPolicy.normalizeComputedDecimal(
									maxima.multiply(BigDecimal.valueOf(fracao)));
							if (curar(recebido, cura)) {
								a.danoRecente.limpar();
								recarga(recebido, a, a.ms("recarga", pvp));
								proc(recebido, atacante, a, (byte) 0, cura.toPlainString());
							}
						}
					}
				}
				case "perfil" -> {
					// While defesa's window runs, a hit big enough to count as a blow
					// (golpeMinimo) ends the window and sends phase 1.
					if (atacante == null || atacante == recebido || a.janelaAte <= agora) break;
					double golpe = fracao(valor, maxima);
					if (ArtefatosCalculo.contaComoGolpe(golpe,
							ArtefatosConfig.get().limites.golpeMinimo)) {
						a.janelaAte = 0L;
						r.sujo = true;
						proc(recebido, atacante, a, (byte) 1, "");
					}
				}
				case "horizonte" -> {
					// ligado follows whether the player is alive and below vidaInicio. Entering
					// sends phase 0 and leaving sends phase 2; tick also switches it off once
					// health recovers.
					boolean adentro = depois > 0.0
							&& depois < a.v("vidaInicio", pvp);
					if (adentro != a.ligado) {
						a.ligado = adentro;
						r.sujo = true;
						proc(recebido, atacante, a, adentro ? (byte) 0 : (byte) 2, "");
					}
				}
				default -> {
				}
			}
		}
	}

	/**
	 * Strike comes from the impact mark or the damage type, and heavy comes from HeavyAttack. A
	 * critical is only asked for when the hit is neither ki, strike nor heavy, so critico is
	 * called only in that case.
	 */
	private static boolean golpeForte(ServerPlayer atacante, LivingEntity alvo, DamageSource origem,
																		Golpe golpe, boolean strike) {
		if (!strike) {
			try {
				strike = origem != null && MainDamageTypes.isStrikeAttackDamage(origem);
			} catch (RuntimeException ignorado) {
			}
		}
		boolean pesado = false;
		try {
			pesado = HeavyAttack.active(atacante);
		} catch (RuntimeException | LinkageError ignorado) {
		}
		return ArtefatosCalculo.golpeForte(golpe == Golpe.KI, strike, pesado,
				golpe != Golpe.KI && !strike && !pesado && critico(atacante, alvo));
	}

	/**
	 * Set only while singularidade deals its area damage. camada and confirmado read it to skip
	 * the attacker's bonus and on-hit effects.
	 */
	private static boolean emSingularidade;

	/**
	 * Searches a box with the larger of the PvE and PvP radius, nearest first, and skips
	 * non-opponents and clanmates. Each hit deals base × min(1, dano): base 200 with dano 0.4
	 * gives 80. Pulling follows only a hit that landed. Returns the number damaged, including
	 * after an exception, and finally always clears emSingularidade.
	 */
	private static int singularidade(ServerPlayer atacante, LivingEntity centro, Ativa a,
																	 BigDecimal base, boolean pvp) {
		double alcance = Math.max(a.v("raio", false), a.v("raio", true));
		if (alcance <= 0.0) return 0;
		List<LivingEntity> alvos = centro.m_9236_().m_6443_(LivingEntity.class,
				centro.m_20191_().m_82400_(alcance), e -> e != atacante && e != centro
						&& e.m_6084_() && !e.m_5833_());
		alvos.sort(Comparator.comparingDouble(e -> e.m_20280_(centro)));
		int atingidos = 0;
		int atingidosPvp = 0;
		emSingularidade = true;
		try {
			for (LivingEntity e : alvos) {
				boolean pvpDesta = pvp || e instanceof Player;
				int maxPvp = (int) Math.round(a.v("alvos", pvpDesta));
				// The PvE alvos value caps every hit, and the PvP value also caps hits counted as
				// PvP, which is every entity in a PvP burst and every player in a PvE one.
				if (atingidos >= (int) Math.round(a.v("alvos", false)) || pvpDesta && atingidosPvp >= maxPvp) {
					continue;
				}
				double raio = a.v("raio", pvpDesta);
				if (e.m_20270_(centro) > raio || !oponente(atacante, e) || mesmoCla(atacante, e)) {
					continue;
				}
				BigDecimal dano = ExactNumericPolicy.normalizeComputedDecimal(
						base.multiply(BigDecimal.valueOf(Math.min(1.0, a.v("dano", pvpDesta)))));
				if (dano.signum() <= 0 || !ferir(atacante, e, dano)) continue;
				atingidos++;
				if (pvpDesta) atingidosPvp++;
				puxar(e, centro, raio, a.v("puxao", pvpDesta));
			}
		} catch (RuntimeException e) {
			falha("singularidade", e);
			return atingidos;
		} finally {
			emSingularidade = false;
		}
		return atingidos;
	}

	/**
	 * Deals the burst damage as a ki blast, or falls back to the second source when building it
	 * throws. The field saved in invulneravel is zeroed for the hit and restored, together with
	 * the velocity, afterwards. Without exact health, success means the float health actually
	 * dropped.
	 */
	private static boolean ferir(ServerPlayer atacante, LivingEntity alvo, BigDecimal dano) {
		DamageSource fonte;
		try {
			fonte = MainDamageTypes.kiblast(atacante.m_9236_(), null, atacante);
		} catch (RuntimeException e) {
			fonte = atacante.m_269291_().m_269104_(atacante, atacante);
		}
		int invulneravel = alvo.f_19802_;
		Vec3 velocidade = alvo.m_20184_();
		alvo.f_19802_ = 0;
		try {
			if (ChampionsExactHealthService.isExact(alvo)) {
				return ChampionsExactHealthService.damage(atacante, alvo, dano, fonte, true,
						UUID.randomUUID(), "artefatos:singularidade");
			}
			float antes = alvo.m_21223_();
			return alvo.m_6469_(fonte, dano.floatValue()) && alvo.m_21223_() < antes;
		} finally {
			alvo.f_19802_ = invulneravel;
			alvo.m_20256_(velocidade);
		}
	}

	static boolean puxavel(LivingEntity e) {
		return naoPuxa(e) == null;
	}

	/**
	 * Any lease other than KI_CAST, or any of the four cinematic checks, counts. A lookup that
	 * throws also counts as in a scene.
	 */
	static boolean emCena(LivingEntity a) {
		try {
			ChampionsCombatCoordinator.Lease lease =
					ChampionsCombatCoordinator.lease(a.m_20148_());
			if (lease != null && lease.state() != ChampionsCombatCoordinator.State.KI_CAST) return true;
			return HeavyCine.active(a) || FinisherService.active(a)
					|| PursuitIntercept.active(a) || ZanzokenDefense.active(a);
		} catch (RuntimeException | LinkageError e) {
			return true;
		}
	}

	/**
	 * Returns a reason the entity must not be pulled, or null. Boss and cutscene lookups that
	 * throw give a reason, while a stagger lookup that throws gives null.
	 */
	static String naoPuxa(LivingEntity a) {
		if (a == null || !a.m_6084_()) return "ausente";
		if (ehChefe(a)) return "chefe";
		if (a.m_20159_() || a.m_20160_()) return "montado ou agarrado";
		if (emCena(a)) return "em cena";
		if (a.f_19794_) return "sem física";
		if (a instanceof Mob m && m.m_21525_()) return "sem IA";
		if (a instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			return "criativo ou espectador";
		}
		try {
			if (BossesGancho.corpo(a)) return "corpo de boss";
			if (BossFightService.chefeDeEncontro(a)) return "chefe de encontro";
			if (BossFightService.protegidoNaCena(a)) return "protegido pela cena";
			if (EstadoCaido.semAgir(a) || EstadoCaido.executando(a)) return "caído ou em execução";
			if (a instanceof Player player
					&& ChampionsTransformationApi.isInCutscene(player.m_36316_().getName())) {
				return "em cutscene";
			}
		} catch (RuntimeException | LinkageError e) {
			return "consulta falhou: " + e;
		}
		try {
			return ChampionsStagger.resistsControl(a) ? "resistindo a controle" : null;
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}

	private static void puxar(LivingEntity e, LivingEntity centro, double raio, double forca) {
		if (!puxavel(e)) return;
		// An impulse of zero on both horizontal axes means no pull.
		double[] mov = ArtefatosCalculo.singularidadeImpulso(centro.m_20185_() - e.m_20185_(),
				centro.m_20189_() - e.m_20189_(), raio, forca, e.m_20096_());
		if (mov[0] == 0.0 && mov[2] == 0.0) return;
		Level mundo = e.m_9236_();
		// A block collider clip between the two entities must miss, so nobody is pulled through
		// walls.
		if (mundo.m_45547_(new ClipContext(e.m_146892_(), centro.m_146892_(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_6662_()
				!= HitResult.Type.MISS) return;
		if (e instanceof Player) {
			// Players are only pulled if there is solid ground below the landing spot.
			double proximidade = Math.hypot(centro.m_20185_() - e.m_20185_(), centro.m_20189_() - e.m_20189_());
			double normal = ArtefatosCalculo.singularidadeDeslocamento(proximidade, raio, forca);
			double dx = e.m_20185_() + (centro.m_20185_() - e.m_20185_()) / proximidade * normal;
			double dz = e.m_20189_() + (centro.m_20189_() - e.m_20189_()) / proximidade * normal;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			boolean seguro = false;
			// Checks the column at the landing point from the player's block down to six blocks
			// below it, and accepts the first non-empty collision shape.
			for (int descer = 0; descer <= 6 && !seguro; descer++) {
				pos.m_122178_(Mth.m_14107_(dx), Mth.m_14107_(e.m_20186_()) - descer, Mth.m_14107_(dz));
				seguro = !mundo.m_8055_(pos).m_60812_(mundo, pos).m_83281_();
			}
			if (!seguro) return;
		}
		KnockbackHelper.apply(e, new Vec3(mov[0], mov[1], mov[2]));
	}

	/**
	 * Managed health goes through the service, which reports whether it healed; otherwise the
	 * float heal is applied and counted as done.
	 */
	static boolean curar(LivingEntity a, BigDecimal valor) {
		if (a == null || !a.m_6084_() || valor == null || valor.signum() <= 0) return false;
		if (ChampionsExactHealthService.isManaged(a)) {
			return ChampionsExactHealthService.heal(a, valor);
		}
		a.m_5634_(valor.floatValue());
		return true;
	}

	/**
	 * Drops entries below corte, then the oldest ones until 16 remain. Callers that store expiries
	 * pass now, and analise_alvo, which stores hit times, passes now minus janela.
	 */
	private static void podar(Map<UUID, Long> alvos, long corte) {
		alvos.values().removeIf(ate -> ate < corte);
		if (alvos.size() > 16) {
			Iterator<UUID> it = alvos.keySet().iterator();
			while (alvos.size() > 16 && it.hasNext()) {
				it.next();
				it.remove();
			}
		}
	}

	/**
	 * Negative times clamp to zero. Only positive cooldowns are saved to the account, which is
	 * where reconstruir reads them back.
	 */
	private static void recarga(ServerPlayer dono, Ativa a, long tempo) {
		a.recargaAte = agora() + Math.max(0L, tempo);
		a.recargaTotal = Math.max(0L, tempo);
		Rt r = RT.get(dono.m_20148_());
		if (r != null) r.sujo = true;
		if (tempo > 0) ArtefatosServico.gravarRecarga(dono, a.conjunto, a.recargaAte);
	}

	/**
	 * Path for entities without exact health, on the server only. The amount goes through camada;
	 * if damage remains, confirmado gets the health after the hit estimated as before minus
	 * damage, floored at 0, so 20 health and 8 damage give 12.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void legacy(LivingDamageEvent e) {
		if (RT.isEmpty() || e.isCanceled()) return;
		LivingEntity recebido = e.getEntity();
		if (recebido.m_9236_().m_5776_() || ChampionsExactHealthService.isExact(recebido)) return;
		float original = e.getAmount();
		if (!Float.isFinite(original) || original <= 0.0F) return;
		try {
			DamageSource origem = e.getSource();
			LivingEntity causa = origem.m_7639_() instanceof LivingEntity direto ? direto : null;
			if (rt(causa) == null && rt(recebido) == null) {
				return;
			}
			BigDecimal vidaAntes = BigDecimal.valueOf(Math.max(0.0F, recebido.m_21223_()));
			BigDecimal vidaMaxima = BigDecimal.valueOf(Math.max(1.0F, recebido.m_21233_()));
			BigDecimal camada = camada(causa, recebido, BigDecimal.valueOf(original), origem, null);
			float nova = camada.floatValue();
			// A changed amount is written back clamped at 0; if it reaches 0, the on-hit effects
			// are skipped.
			if (nova != original) e.setAmount(Math.max(0.0F, nova));
			if (nova <= 0.0F) return;
			confirmado(causa, recebido, camada, origem, vidaAntes, vidaMaxima,
					vidaAntes.subtract(camada).max(BigDecimal.ZERO));
		} catch (RuntimeException t) {
			falha("legacy", t);
		}
	}

	/**
	 * Each absorcao_ki set multiplies the cost by 1 minus reducaoCusto, with a floor of 0.1; two
	 * sets at 0.3 give 0.49.
	 */
	public static double fatorCustoKi(Player player) {
		if (RT.isEmpty() || !(player instanceof ServerPlayer sp)) return 1.0;
		Rt r = RT.get(player.m_20148_());
		if (r == null) return 1.0;
		double f = 1.0;
		for (Ativa a : r.ativas.values()) {
			if ("absorcao_ki".equals(a.tipo)) f *= 1.0 - a.v("reducaoCusto", pvp(r));
		}
		return Math.max(0.1, f);
	}

	/**
	 * Only reactions equal to hit or a are considered. The first ready sorte set that wins its
	 * roll starts its cooldown, scales the defender's velocity to 15%, sets f_19864_ and returns
	 * -1 in place of the reaction.
	 */
	public static int reacao(LivingEntity defensor, LivingEntity atacante, int reacao, int x, int hit,
													 int a) {
		if (RT.isEmpty() || reacao < 0 || reacao != hit && reacao != a) return reacao;
		try {
			Rt r = rt(defensor);
			if (r == null) return reacao;
			long agora = agora();
			boolean pvp = atacante instanceof ServerPlayer;
			for (Ativa s : r.ativas.values()) {
				if ("sorte".equals(s.tipo) && s.pronta(agora)
						&& RNG.nextDouble() < s.v("chance", pvp)) {
					recarga((ServerPlayer) defensor, s, s.ms("recarga", pvp));
					defensor.m_20256_(defensor.m_20184_().m_82490_(0.15));
					defensor.f_19864_ = true;
					proc((ServerPlayer) defensor, atacante, s, (byte) 0, "");
					return -1;
				}
			}
		} catch (RuntimeException t) {
			falha("reacao", t);
		}
		return reacao;
	}

	/**
	 * peso_firme reductions multiply together with a floor of 0.1. Without a reduction the same
	 * vector instance is returned.
	 */
	public static Vec3 empurrao(LivingEntity recebido, Vec3 vetor) {
		if (RT.isEmpty() || vetor == null) return vetor;
		Rt r = rt(recebido);
		if (r == null) return vetor;
		double f = 1.0;
		for (Ativa a : r.ativas.values()) {
			if ("peso_firme".equals(a.tipo)) f *= 1.0 - a.v("empurrao", pvp(r));
		}
		return f >= 1.0 ? vetor : vetor.m_82490_(Math.max(0.1, f));
	}

	/**
	 * Divides by 1 + postura for each set; a postura of 0.5 gives 1 / 1.5 ≈ 0.667.
	 */
	public static double fatorPostura(LivingEntity atacante, LivingEntity alvo) {
		if (RT.isEmpty()) return 1.0;
		Rt r = rt(alvo);
		if (r == null) return 1.0;
		boolean pvp = atacante instanceof ServerPlayer;
		double d = 1.0;
		for (Ativa a : r.ativas.values()) {
			if ("peso_firme".equals(a.tipo)) d /= 1.0 + a.v("postura", pvp);
		}
		return d;
	}

	/**
	 * Opens perfil's reduction window, or applies esquiva_impulso's speed effect (multiplier 1 +
	 * velocidade, at least 1 tick) plus its damage window. Each of these runs only when ready and
	 * starts its cooldown.
	 */
	public static void defesa(ServerPlayer jogador, LivingEntity atacante) {
		if (RT.isEmpty() || jogador == null) return;
		try {
			Rt r = RT.get(jogador.m_20148_());
			if (r == null) return;
			long agora = agora();
			boolean pvp = atacante instanceof ServerPlayer || pvp(r);
			for (Ativa a : r.ativas.values()) {
				if ("perfil".equals(a.tipo) && a.pronta(agora)) {
					a.janelaAte = agora + a.ms("janela", pvp);
					a.valorJanela = a.v("reducao", pvp);
					recarga(jogador, a, a.ms("recarga", pvp));
					proc(jogador, atacante, a, (byte) 0, "");
				} else if ("esquiva_impulso".equals(a.tipo) && a.pronta(agora)) {
					int efeitoTicks = (int) Math.max(1.0,
							Math.ceil(a.v("duracaoVelocidade", pvp)));
					ChampionsCombatEffectsApi.apply(jogador.m_20148_().toString(),
							"artefatos:" + a.conjunto, "speed",
							Double.toString(1.0 + a.v("velocidade", pvp)), efeitoTicks, "");
					a.janelaAte = agora + a.ms("janela", pvp);
					a.valorJanela = a.v("bonus", pvp);
					recarga(jogador, a, a.ms("recarga", pvp));
					proc(jogador, atacante, a, (byte) 0, "");
				}
			}
		} catch (RuntimeException t) {
			falha("defesa", t);
		}
	}

	/**
	 * Builds foco toward a full charge over tempoCarga. sujo is set only when the tenths digit
	 * changes, so charge events do not send a snapshot every time.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void cargaKi(DMZEvent.KiChargeEvent ev) {
		if (RT.isEmpty() || ev.isCanceled() || !(ev.getPlayer() instanceof ServerPlayer sp)) return;
		Rt r = RT.get(sp.m_20148_());
		if (r == null) return;
		long agora = agora();
		for (Ativa a : r.ativas.values()) {
			if (!"foco_carga".equals(a.tipo)) continue;
			double antes = a.foco;
			a.foco = ArtefatosCalculo.foco(a.foco, a.focoUltimo, agora,
					a.ms("tempoCarga", pvp(r)), a.ms("duracao", pvp(r)));
			a.focoUltimo = agora;
			if ((int) (antes * 10) != (int) (a.foco * 10)) r.sujo = true;
		}
	}

	/**
	 * Stamps the cast time for every foco_carga set; armarKi reads and clears it.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void cargaTecnica(DMZEvent.KiAttackCastEvent ev) {
		if (RT.isEmpty() || !(ev.getPlayer() instanceof ServerPlayer sp)) return;
		Rt r = RT.get(sp.m_20148_());
		if (r == null) return;
		for (Ativa a : r.ativas.values()) if ("foco_carga".equals(a.tipo)) a.cargaTecnicaInicio = agora();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void disparoKi(DMZEvent.KiAttackFireEvent ev) {
		if (RT.isEmpty() || !(ev.getPlayer() instanceof ServerPlayer sp)) return;
		armarKi(sp);
	}

	/**
	 * treino_mestre turns a pending window into a 3 s active ki bonus. foco_carga adds the cast
	 * time to the charge, capped at 1: with tempoCarga 2000 ms, foco 0.3 and a cast 1000 ms ago
	 * the charge is 0.8, and penetracaoMax 0.5 arms 0.4. Both charges are reset even when 0.01 or
	 * less, which arms nothing.
	 */
	static void armarKi(ServerPlayer sp) {
		Rt r = RT.get(sp.m_20148_());
		if (r == null) return;
		long agora = agora();
		boolean pvp = pvp(r);
		for (Ativa a : r.ativas.values()) {
			if ("treino_mestre".equals(a.tipo) && a.janelaAte > agora) {
				a.ativoAte = agora + JANELA_KI_MS;
				a.valorAtivo = a.valorJanela;
				a.janelaAte = 0L;
				r.sujo = true;
			} else if ("foco_carga".equals(a.tipo)) {
				double f = ArtefatosCalculo.focoAgora(a.foco, a.focoUltimo, agora,
						a.ms("duracao", pvp));

				if (a.cargaTecnicaInicio > 0L && agora - a.cargaTecnicaInicio < 30000L) {
					f = Math.min(1.0, f + (agora - a.cargaTecnicaInicio)
							/ (double) Math.max(1L, a.ms("tempoCarga", pvp)));
				}
				a.cargaTecnicaInicio = 0L;
				a.foco = 0.0;
				if (f <= 0.01) continue;
				a.ativoAte = agora + JANELA_KI_MS;
				a.valorAtivo = a.v("penetracaoMax", pvp) * f;
				r.sujo = true;
				// Math.round returns a long that widens to double here, so a charge of 0.8 is sent
				// as "80.0".
				proc(sp, null, a, (byte) 0, Double.toString(Math.round(f * 100.0)));
			}
		}
	}

	static final long JANELA_KI_MS = 3000L;

	/**
	 * Handles kills of opponents by another player. abate_frenesi heals a fraction of the killer's
	 * max health and opens a damage surge window.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void morte(LivingDeathEvent e) {
		if (RT.isEmpty() || e.isCanceled()) return;
		LivingEntity morto = e.getEntity();
		if (morto.m_9236_().m_5776_()) return;
		ServerPlayer atacante = e.getSource().m_7639_() instanceof ServerPlayer sp && sp != morto
				? sp : null;
		if (atacante == null) return;
		Rt r = RT.get(atacante.m_20148_());
		if (r == null) return;

		long tick = morto.m_9236_().m_46467_();
		// Remembers the tick of each victim, so a second death event in the same tick is handled
		// once. The map is emptied once it passes 512 entries.
		Long visto = MORTES.put(morto.m_20148_(), tick);
		if (visto != null && visto == tick) return;
		if (MORTES.size() > 512) MORTES.clear();
		try {
			if (!oponente(atacante, morto)) return;
			long agora = agora();
			boolean pvp = morto instanceof ServerPlayer;
			for (Ativa a : r.ativas.values()) {
				if (!"abate_frenesi".equals(a.tipo) || !a.pronta(agora)) continue;
				BigDecimal cura = ExactNumericPolicy.normalizeComputedDecimal(vidaMax(atacante)
						.multiply(BigDecimal.valueOf(a.v("cura", pvp))));
				curar(atacante, cura);
				a.janelaAte = agora + a.ms("duracao", pvp);
				a.valorJanela = a.v("surto", pvp);
				recarga(atacante, a, a.ms("recarga", pvp));
				proc(atacante, morto, a, (byte) 0, cura.toPlainString());
			}
		} catch (RuntimeException t) {
			falha("morte", t);
		}
	}

	private static final Map<UUID, Long> MORTES = new HashMap<>();

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void regenVida(DMZEvent.HealthRegenEvent ev) {
		regen(ev, 0);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void regenKi(DMZEvent.EnergyRegenEvent ev) {
		regen(ev, 1);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void regenVigor(DMZEvent.StaminaRegenEvent ev) {
		regen(ev, 2);
	}

	/**
	 * Scales positive regen by 1 + f, floored at 0: regenVida 0.2 gives ×1.2, and -1.5 stops
	 * regen.
	 */
	private static void regen(DMZEvent.ResourceRegenEvent ev, int qual) {
		if (RT.isEmpty() || ev.isCanceled() || !(ev.getPlayer() instanceof ServerPlayer sp)) return;
		Rt r = RT.get(sp.m_20148_());
		if (r == null) return;
		double f = qual == 0 ? r.regenVida : qual == 1 ? r.regenKi : r.regenVigor;
		if (f != 0 && ev.getAmount() > 0) ev.setAmount(ev.getAmount() * Math.max(0.0, 1.0 + f));
	}

	/**
	 * Runs at the end of each server tick. Deferred bursts and stance switches run every tick;
	 * ally checks, shield expiry, horizonte exit, singularidade readiness and stack expiry run
	 * once every 20 server ticks. A snapshot goes to each player flagged sujo.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent ev) {
		if (ev.phase != TickEvent.Phase.END || RT.isEmpty()) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		long agora = agora();
		boolean segundo = server.m_129921_() % 20 == 0;
		List<UUID> orfas = new ArrayList<>();
		for (Rt r : RT.values()) {
			ServerPlayer p = server.m_6846_().m_11259_(r.id);
			if (p == null) {
				orfas.add(r.id);
				continue;
			}

			for (Ativa a : r.ativas.values()) {
				// Fires a pending burst once more than acaoJanelaTicks ticks have passed since the
				// last hit on the target. It clears the pending state first, so a failure cannot
				// repeat it.
				if (a.pendAlvo == null || p.m_9236_().m_46467_() - a.pendTick
						<= ArtefatosConfig.get().limites.acaoJanelaTicks) continue;
				LivingEntity alvo = a.pendAlvo;
				BigDecimal dano = a.pendDano;
				boolean pvp = a.pendPvp;
				a.pendAlvo = null;
				a.pendDano = BigDecimal.ZERO;
				try {
					// Needs the cooldown finished and the target in the owner's level.
					if (a.pronta(agora) && alvo.m_9236_() == p.m_9236_()) {
						int atingidos = singularidade(p, alvo, a, dano, pvp);
						if (atingidos > 0) {
							recarga(p, a, a.ms("recarga", pvp));
							a.ligado = false;
							r.sujo = true;
							proc(p, alvo, a, (byte) 0, Integer.toString(atingidos));
						}
					}
				} catch (RuntimeException t) {
					falha("singularidade-fim", t);
				}
			}
			for (Ativa a : r.ativas.values()) {
				if ("duas_realidades".equals(a.tipo)
						&& trocarRealidade(a, agora, a.ms("ciclo", pvp(r)))) r.sujo = true;
			}
			if (segundo) {
				for (Ativa a : r.ativas.values()) {
					if ("aliado_proximo".equals(a.tipo)) {
						boolean agora2 = aliadoPerto(p, r, a);
						if (agora2 != a.ligado) {
							a.ligado = agora2;
							r.sujo = true;
							proc(p, null, a, agora2 ? (byte) 0 : (byte) 2, "");
						}
					}
					if (a.escudoAte > 0 && a.escudoAte <= agora) {
						a.escudoAte = 0;
						a.escudo = BigDecimal.ZERO;
						r.sujo = true;
					}
					if (a.ligado && "horizonte".equals(a.tipo)
							&& fracao(vida(p), vidaMax(p)) >= a.v("vidaInicio", pvp(r))) {
						a.ligado = false;
						r.sujo = true;
					}
					// Announces readiness once; phase 3 is sent only if a cooldown has been set
					// since the last reset.
					if (!a.ligado && "singularidade".equals(a.tipo) && a.pronta(agora)) {
						a.ligado = true;
						r.sujo = true;

						if (a.recargaTotal > 0) proc(p, null, a, (byte) 3, "");
					}
					if (a.cargas > 0 && agora > a.cargasAte) {
						a.cargas = 0;
						r.sujo = true;
					}
				}
			}
			if (r.sujo) {
				r.sujo = false;
				NetworkHandler.sendToPlayer(new ArtefatosRuntimeS2C(runtime(r, agora)), p);
			}
		}
		// Removed after the loop, because removing during the iteration over RT.values() would
		// break it.
		for (UUID id : orfas) RT.remove(id);
	}

	/**
	 * Party members alive in the same level within raio count, using squared distances. If
	 * contaCla is nonzero, players in the same clan within raio count too; players with a runtime
	 * use their cached clan.
	 */
	private static boolean aliadoPerto(ServerPlayer p, Rt r, Ativa a) {
		if (!p.m_6084_()) return false;
		boolean pvp = pvp(r);
		double raio = a.v("raio", pvp);
		if (raio <= 0.0) return false;
		double ate = raio * raio;
		try {
			for (ServerPlayer m : PartyManager.getAllPartyMembers(p)) {
				if (m != p && m.m_6084_() && m.m_9236_() == p.m_9236_()
						&& m.m_20280_(p) <= ate) return true;
			}
		} catch (RuntimeException ignorado) {
		}
		if (a.v("contaCla", pvp) == 0.0) return false;
		UUID cla = cla(p, r);
		if (cla == null) return false;
		for (ServerPlayer outro : p.m_284548_().m_6907_()) {
			if (outro == p || !outro.m_6084_() || outro.m_20280_(p) > ate) continue;
			Rt ro = RT.get(outro.m_20148_());
			if (cla.equals(ro != null ? cla(outro, ro) : claDireto(outro.m_20148_()))) return true;
		}
		return false;
	}

	/**
	 * Clan lookups are cached on the runtime for 10 s.
	 */
	private static UUID cla(ServerPlayer p, Rt r) {
		long agora = agora();
		if (agora - r.claChecado > 10000L) {
			r.cla = claDireto(p.m_20148_());
			r.claChecado = agora;
		}
		return r.cla;
	}

	/**
	 * A lookup that throws counts as not in mental training.
	 */
	static boolean emTreinoMental(ServerPlayer p) {
		try {
			return ChampionsTreinamentoMentalApi.ativo(p.m_36316_().getName());
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Non-players are never clanmates, and a missing clan never matches.
	 */
	private static boolean mesmoCla(ServerPlayer p, LivingEntity outro) {
		if (!(outro instanceof ServerPlayer sp)) return false;
		UUID a = claDireto(p.m_20148_());
		return a != null && a.equals(claDireto(sp.m_20148_()));
	}

	private static UUID claDireto(UUID jogador) {
		try {
			return ChampionsClanApi.clanIdOfPlayer(jogador);
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}

	/**
	 * One entry per set: cooldown left, total cooldown, a per-tipo value and cap, and active time
	 * left in ms, each clamped to the int range. aliado_proximo and horizonte report a fixed
	 * 3600000 ms while ligado.
	 */
	static List<ArtefatosRuntimeS2C.Entrada> runtime(Rt r, long agora) {
		List<ArtefatosRuntimeS2C.Entrada> saida = new ArrayList<>();
		boolean pvp = pvp(r);
		for (Ativa a : r.ativas.values()) {
			int valor = 0;
			int max = 0;
			long ativo = 0L;
			switch (a.tipo) {
				case "foco_carga" -> {
					valor = (int) Math.round(
							ArtefatosCalculo.focoAgora(a.foco, a.focoUltimo, agora,
									a.ms("duracao", pvp)) * 100.0);
					max = 100;
					ativo = Math.max(0L, a.ativoAte - agora);
				}
				case "treino_mestre" -> ativo = Math.max(0L, Math.max(a.janelaAte, a.ativoAte) - agora);
				case "analise_alvo" -> {
					valor = a.alvos.size();
					ativo = Math.max(0L, a.ativoAte - agora);
				}
				case "marca_critico" -> {
					long maior = 0;
					for (Long ate : a.alvos.values()) maior = Math.max(maior, ate);
					valor = (int) a.alvos.values().stream().filter(ate -> ate > agora).count();
					ativo = Math.max(0L, maior - agora);
				}
				case "testemunho" -> {
					long maior = 0;
					for (Long ate : a.alvos.values()) maior = Math.max(maior, ate);
					valor = (int) a.alvos.values().stream().filter(ate -> ate > agora).count();
					ativo = Math.max(0L, maior - agora);
				}
				case "escudo_critico" -> ativo = a.escudo.signum() > 0 ? Math.max(0L, a.escudoAte - agora) : 0L;
				case "voz_guardada" -> {
					max = a.max(pvp);
					valor = agora > a.cargasAte ? 0 : Math.min(max, a.cargas);
					ativo = valor >= max ? Math.max(0L, a.cargasAte - agora) : 0L;
				}
				case "pressao" -> {
					max = a.max(pvp);
					valor = agora > a.cargasAte ? 0 : Math.min(max, a.cargas);
					ativo = valor >= max ? Math.max(0L, a.cargasAte - agora) : 0L;
				}
				case "aliado_proximo" -> ativo = a.ligado ? 3600000L : 0L;
				case "singularidade" -> {
					max = 1;
					valor = a.pronta(agora) ? 1 : 0;
				}
				case "horizonte" -> ativo = a.ligado ? 3600000L : 0L;
				case "duas_realidades" -> {
					max = 1;
					valor = emAtaque(a, agora) ? 1 : 0;
					ativo = Math.max(0L, a.janelaAte - agora);
				}
				default -> ativo = Math.max(0L, a.janelaAte - agora);
			}
			saida.add(new ArtefatosRuntimeS2C.Entrada(a.conjunto, a.tipo,
					(int) Math.max(0L, Math.min(Integer.MAX_VALUE, a.recargaAte - agora)),
					(int) Math.min(Integer.MAX_VALUE, a.recargaTotal), valor, max,
					(int) Math.min(Integer.MAX_VALUE, ativo), pvp));
		}
		return saida;
	}

	/**
	 * Sends the packet to the owner and to players tracking the owner, and also to a target player
	 * unless it is the owner or m_9232_ is true. Then posts the Forge event, traces and notifies
	 * the service. Callers use fase 0 when an effect triggers, 1 when it is used up or pays out, 2
	 * when a state ends, and 3 for readiness.
	 */
	static void proc(ServerPlayer dono, LivingEntity alvo, Ativa a, byte fase, String valor) {
		try {
			Rt r = RT.get(dono.m_20148_());
			if (r != null) r.sujo = true;
			ArtefatosProcS2C pacote = new ArtefatosProcS2C(dono.m_19879_(),
					alvo == null ? -1 : alvo.m_19879_(), a.conjunto, a.tipo, fase,
					valor == null ? "" : valor, a.cor);
			NetworkHandler.sendToTrackingEntityAndSelf(pacote, dono);
			if (alvo instanceof ServerPlayer sa && sa != dono && !sa.m_9232_()) {
				NetworkHandler.sendToPlayer(pacote, sa);
			}
			MinecraftForge.EVENT_BUS.post(new ArtefatosProcEvent(dono, alvo, a.conjunto, a.tipo, fase,
					valor == null ? "" : valor));
			if (ChampionsDamageTrace.active(dono)) {
				ChampionsDamageTrace.record(dono, "ARTEFATOS proc conjunto=" + a.conjunto
						+ " tipo=" + a.tipo + " fase=" + fase + " valor=" + valor);
			}
			ArtefatosServico.notificarProc(dono, a.conjunto, a.tipo, fase, valor);
		} catch (RuntimeException t) {
			falha("proc", t);
		}
	}

	/**
	 * Clears all static state so nothing carries over into the next server start.
	 */
	@SubscribeEvent
	public static void parou(ServerStoppedEvent ev) {
		RT.clear();
		MORTES.clear();
		FALHAS.clear();
	}

	/**
	 * One line of debug text with the flat bonuses and each set's remaining times, followed by the
	 * marked-target count, charge, shield and ligado.
	 */
	static String descrever(UUID id) {
		Rt r = RT.get(id);
		if (r == null) return "sem runtime (nada de combate nos artefatos)";
		StringBuilder s = new StringBuilder();
		long agora = agora();
		s.append(String.format(Locale.ROOT,
				"danoKi=%.3f danoCorpo=%.3f reducao=%.3f regen(vida/ki/vigor)=%.2f/%.2f/%.2f pvp=%s",
				r.danoKi, r.danoCorpo, r.reducao, r.regenVida, r.regenKi, r.regenVigor, pvp(r)));
		for (Ativa a : r.ativas.values()) {
			s.append(" | ").append(a.conjunto).append('(').append(a.tipo).append(") cd=")
					.append(Math.max(0L, a.recargaAte - agora)).append("ms janela=")
					.append(Math.max(0L, a.janelaAte - agora)).append("ms ativo=")
					.append(Math.max(0L, a.ativoAte - agora)).append("ms alvos=")
					.append(a.alvos.size()).append(" foco=")
					.append(String.format(Locale.ROOT, "%.2f", a.foco))
					.append(" escudo=").append(a.escudo.toPlainString())
					.append(" ligado=").append(a.ligado);
		}
		return s.toString();
	}

	/**
	 * Sets the in-memory cooldowns to zero and flags a snapshot.
	 */
	static void zerarRecargas(UUID id) {
		Rt r = RT.get(id);
		if (r == null) return;
		for (Ativa a : r.ativas.values()) {
			a.recargaAte = 0;
			a.recargaTotal = 0;
		}
		r.sujo = true;
	}
}
