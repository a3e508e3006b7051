/*
 * Routes server-side combat, movement, resource and lifecycle hooks to the active passives
 * (Passiva) of each player's lineage tree, and folds the passives' answers back into the game.
 * Most hooks resolve a player's LinhagemRuntime.Jogador and call one of four fan-out helpers: cada
 * runs every passive, produto multiplies their factors, dobra threads an int through them and
 * algum stops at the first yes. A hit is modelled as a Golpe that is cached per target for the
 * current tick, so scaling (camada), the death cap (tetoMorte) and confirmation (confirmar) all
 * see the same object. Float-based legacy damage is queued in LEGACY and confirmed at the end of
 * the server tick. Per-tick maps are cleared in tick(), and a failing passive is logged once and
 * skipped.
 */
package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.linhagem.net.LinhagemEstadoS2C;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class LinhagemServico {
	private LinhagemServico() {}

	private static final Logger LOG = LogUtils.getLogger();

	/**
	 * Holds keys made of a passive id or hook name plus an exception class name. falha and
	 * falhaUmaVez log a warning only when the key is new, so each pair is logged once. parada does
	 * not clear this set, so a pair stays silent after a server stop.
	 */
	private static final Set<String> FALHAS = new HashSet<>();

	/**
	 * Grace window, in LinhagemRelogio.agora units, during which ultimoOponente still counts as
	 * the fight opponent after the last exchange (ultimaTroca). zenkaiConta converts seconds with
	 * ×20, which makes 240 equal to 12 seconds.
	 */
	private static final int LUTA_SEM_ELO = 240;

	/**
	 * A cost action recorded by acaoChampions is honoured by fatorCustoChampions only while it is
	 * at most 60 clock units old. After that the cost factor falls back to 1.
	 */
	private static final int ACAO_VALIDADE = 60;

	/**
	 * Caps the LEGACY queue per tick. Hits beyond 1024 in one tick are still scaled but never
	 * reach confirmar.
	 */
	private static final int MAX_LEGACY = 1024;

	/**
	 * Minimum share of max health for a confirmed hit to count (Golpe.conta). With 1000 max
	 * health, a hit needs at least 5 damage.
	 */
	private static final double MULTI_HIT_MIN = 0.005D;

	/**
	 * Holds the Golpe being resolved for each target UUID. golpe() reuses it while the tick and
	 * the attacker instance match, and tick() clears the map at END.
	 */
	private static final Map<UUID, Golpe> EM_CURSO = new HashMap<>();

	/**
	 * Holds the last block recorded per victim by bloqueio. golpe() trusts it only for the same
	 * tick and attacker. fatorPostura reads it without a tick check, which works because tick()
	 * clears the map every tick.
	 */
	private static final Map<UUID, Bloqueio> BLOQUEIOS = new HashMap<>();

	/**
	 * Holds the last combat impact per attacker. classificar uses an entry only while it is at
	 * most one tick old, and tick() clears the whole map on even tick counts.
	 */
	private static final Map<UUID, Impacto> IMPACTOS = new HashMap<>();

	/**
	 * Marks attackers currently in a finisher. Presence alone makes classificar return
	 * FINALIZACAO. The Boolean value is the "final blow" flag that isento requires to be TRUE.
	 */
	private static final Map<UUID, Boolean> FINALIZANDO = new HashMap<>();
	/**
	 * The attacker UUID is null when the block event had no attacker. The parry flag is stored
	 * here but is not read in this class.
	 */
	private record Bloqueio(UUID atacante, boolean parry, long tick) {}
	/**
	 * Ability and mode are stored as empty strings rather than null, so classificar can lowercase
	 * and compare them directly.
	 */
	private record Impacto(String habilidade, String modo, long tick) {}

	/**
	 * Callback shape for cada. Each of the four interfaces matches one fan-out helper and receives
	 * a fresh context per passive.
	 */
	@FunctionalInterface
	interface Acao { void em(Passiva p, LinhagemCtx c); }

	/**
	 * Per-passive factor for produto. A negative or non-finite result is ignored rather than
	 * applied.
	 */
	@FunctionalInterface
	interface Fator { double em(Passiva p, LinhagemCtx c); }

	/**
	 * Fold step for dobra. It receives the value left by the previous passive and returns the next
	 * one.
	 */
	@FunctionalInterface
	interface Dobra { int em(Passiva p, LinhagemCtx c, int v); }

	/**
	 * Predicate for algum. The first passive that returns true ends the loop.
	 */
	@FunctionalInterface
	interface Teste { boolean em(Passiva p, LinhagemCtx c); }

	/**
	 * Holds legacy LivingDamageEvents that passed legacyTeto, paired with their Golpe and the
	 * target's health at that moment. tick() confirms an entry only if health actually dropped,
	 * then clears the queue.
	 */
	private static final List<Pendente> LEGACY = new ArrayList<>();
	private record Pendente(LivingDamageEvent evento, Golpe golpe, float antes) {}

	/**
	 * Holds players who completed a quest. Story points are reconciled at the next server tick
	 * rather than inside the quest event.
	 */
	private static final Set<UUID> RECONCILIAR = new HashSet<>();

	/**
	 * Per-player rate-limit state for acao, as four longs: [0] window start, [1] actions in the
	 * window, [2] last reconcile tick, [3] last sync tick. The starting values of Long.MIN_VALUE/2
	 * keep tick minus value from overflowing on the first call.
	 */
	private static final Map<UUID, long[]> ACOES = new HashMap<>();
	/**
	 * At most 6 menu actions are accepted per 20-tick window. The seventh and later calls are
	 * dropped without a reply.
	 */
	static final int ACOES_POR_SEGUNDO = 6;

	/**
	 * Sync requests (action 2) that arrive less than 10 ticks after the previous accepted one are
	 * ignored.
	 */
	static final int SYNC_MIN_TICKS = 10;

	/**
	 * Minimum gap between reconciles triggered by sync requests. golpe() reuses it as the window
	 * within which a ki hit may take the attacker's last recorded charge data.
	 */
	static final int RECONCILIAR_MIN_TICKS = 200;

	/**
	 * Players suspended one by one, who keep their tree but get no active passives. suspensa
	 * checks this set first.
	 */
	private static final Set<UUID> SUSPENSOS = new HashSet<>();

	/**
	 * Dimension ids stored trimmed and lowercased by suspenderMundo, then compared with the string
	 * of the player's dimension key.
	 */
	private static final Set<String> MUNDOS_SUSPENSOS = new HashSet<>();
	/**
	 * Champions instance ids stored trimmed. They are case-sensitive, unlike the dimension ids.
	 */
	private static final Set<String> INSTANCIAS_SUSPENSAS = new HashSet<>();
	/**
	 * Returns null both for a null player and when the stats capability is absent. Callers treat
	 * null as "no data".
	 */
	static StatsData dados(Player p) {
		return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
	}

	/**
	 * Gets or creates the runtime. A new one is filled through atualizar straight away, so callers
	 * never see an empty ativas array on a tree that has unlocked nodes.
	 */
	static LinhagemRuntime.Jogador rt(ServerPlayer p) {
		LinhagemRuntime.Jogador j = LinhagemRuntime.JOGADORES.get(p.m_20148_());
		if (j == null) { j = LinhagemRuntime.jogador(p.m_20148_()); atualizar(p, j); }
		return j;
	}

	/**
	 * Read-only lookup used as the "has passives" gate across the class. It yields a runtime only
	 * for a ServerPlayer that passes the m_5833_ check, already has a runtime and has at least one
	 * active passive. It never creates a runtime.
	 */
	private static LinhagemRuntime.Jogador comArvore(LivingEntity e) {
		if (!(e instanceof ServerPlayer p) || p.m_5833_()) return null;
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		return j == null || j.ativas.length == 0 ? null : j;
	}

	/**
	 * Rebuilds a player's runtime from stored stats. It switches the tree to the current race
	 * (refunding points), repairs the tree data, handles the move into suspension, rebuilds the
	 * active passive list and prunes per-node state. The order matters: ativas must be rebuilt
	 * before the state pruning, which keys off the live nodes.
	 */
	static void atualizar(ServerPlayer p, LinhagemRuntime.Jogador j) {
		StatsData d = dados(p);
		int raca = LinhagemIds.racaDe(d);
		if (d != null && raca >= 0) {
			RacialTreeData t = d.getRacialTree();
			int gastos = t.gasto(), antiga = t.arvore();
			long nos = t.desbloqueadas();
			// trocarArvore returns true only when the tree changed. Points spent before minus
			// after gives the refund: for example, spent 12 and then 4 means 8 PR refunded and
			// announced.
			if (t.trocarArvore(raca)) {
				int devolvidos = gastos - t.gasto();
				LOG.info("[Linhagem] {}: árvore {} -> {} (nós {} -> {}, {} PR devolvidos, {} PR no total)",
						p.m_36316_().getName(), antiga < 0 ? "nenhuma" : LinhagemIds.RACAS[antiga],
						LinhagemIds.RACAS[raca], Long.toBinaryString(nos),
						Long.toBinaryString(t.desbloqueadas()), devolvidos, t.total());
				// A refund notice goes out only when points came back, and race index 1 gets its
				// own message key.
				if (devolvidos > 0) p.m_5661_(raca == 1 ? Component.m_237110_(
						"message.dragonminez.racial_tree.androide", devolvidos)
						: Component.m_237110_("message.dragonminez.racial_tree.trocou", devolvidos), false);
			}

			t.sanear();
		}

		boolean suspensaAgora = suspensa(p);
		// Acts only on the transition into suspension for a player who still had passives. It
		// first ends a running fight through saiuLuta, reveals a hidden body, then clears runtime
		// and stored active effects.
		if (suspensaAgora && !j.suspensa && j.ativas.length > 0) {
			if (j.emLuta) cada(p, null, (pas, c) -> pas.saiuLuta(c));
			revelar(p, j);
			LinhagemRuntime.limpar(p.m_20148_());
			LinhagemEfeitos.limparAtivas(d);
		}
		j.suspensa = suspensaAgora;
		// Per-node states belong to one race's tree, so a race change drops them all before the
		// node bits are reread.
		if (j.raca != raca) j.estados.clear();
		j.raca = raca;
		j.desbloqueadas = d == null || raca < 0 ? 0L : d.getRacialTree().desbloqueadas();
		j.ativas = suspensaAgora ? new Passiva[0] : LinhagemRegistro.ativas(raca, j.desbloqueadas);
		long vivos = 0;
		// Builds a bitmask of the nodes that have a live passive. Nodes 0 and 3, for example, give
		// binary 1001, so node indexes must stay below 64.
		for (Passiva pas : j.ativas) vivos |= 1L << pas.no();
		final long nosVivos = vivos;
		// Drops states of nodes that are no longer active, and any null key, so stale node state
		// cannot leak into a later unlock.
		j.estados.keySet().removeIf(no -> no == null || (nosVivos >>> no & 1L) == 0L);

		// Flags the runtime as changed so its shown state is rebuilt.
		j.sujo = true;

		// When suspended and something was sent before, it sends an empty state once. This happens
		// only if the player's f_8906_ is set, and the enviado check keeps the packet from
		// repeating.
		if (suspensaAgora && p.f_8906_ != null && !j.enviado.isEmpty()) {
			j.enviado = List.of();
			NetworkHandler.sendToPlayer(new LinhagemEstadoS2C(List.of()), p);
		}
	}

	/**
	 * Null-checked public entry that also creates the runtime when missing.
	 */
	public static void atualizar(ServerPlayer p) { if (p != null) atualizar(p, rt(p)); }

	/**
	 * Uses the given entity unless it is null or the player itself, in which case it falls back to
	 * the tracked fight opponent.
	 */
	private static LivingEntity op(ServerPlayer p, LinhagemRuntime.Jogador j,
			LivingEntity dado) {
		return dado != null && dado != p ? dado : oponenteDaLuta(p, j);
	}

	/**
	 * Each passive gets its own CtxServidor built from the same stats, opponent and clock value. A
	 * RuntimeException in one passive is logged through falha, and the remaining passives still
	 * run.
	 */
	static void cada(ServerPlayer p, LivingEntity oponente, Acao a) {
		LinhagemRuntime.Jogador j = comArvore(p);
		if (j == null) return;
		StatsData d = dados(p);
		LivingEntity o = op(p, j, oponente);
		long agora = LinhagemRelogio.agora();
		for (Passiva pas : j.ativas) {
			try {
				a.em(pas, new CtxServidor(p, d, j, pas, o, agora));
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
	}

	/**
	 * Returns 1.0 without passives. Each finite, non-negative value is multiplied in, so zero
	 * counts and NaN or negatives are skipped. For example, 1.2, NaN and 0.5 give 0.6. While TRACO
	 * is set, every value other than 1.0 is appended, including skipped ones.
	 */
	static double produto(ServerPlayer p, LivingEntity oponente, Fator f) {
		LinhagemRuntime.Jogador j = comArvore(p);
		if (j == null) return 1.0D;
		StatsData d = dados(p);
		LivingEntity o = op(p, j, oponente);
		long agora = LinhagemRelogio.agora();
		double r = 1.0D;
		for (Passiva pas : j.ativas) {
			try {
				double v = f.em(pas, new CtxServidor(p, d, j, pas, o, agora));
				if (Double.isFinite(v) && v >= 0.0D) r *= v;
				if (TRACO != null && v != 1.0D)
					TRACO.append(' ').append(pas.id()).append('=').append(
							String.format(Locale.ROOT, "%.4f", v));
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
		return r;
	}

	/**
	 * Trace buffer that is non-null only during camada's call to fatorCamada on a traced target.
	 * It is a single static field, so a nested camada call would overwrite it.
	 */
	private static java.lang.StringBuilder TRACO = null;

	/**
	 * Treats both runtime errors and linkage errors from the trace service as "no trace", so
	 * damage handling goes on without it.
	 */
	private static boolean rastro(LivingEntity alvo) {
		try { return alvo != null && ChampionsDamageTrace.active(alvo); }
		catch (RuntimeException | LinkageError semRastro) { return false; }
	}

	/**
	 * Trace write errors are dropped for the same reason rastro swallows them.
	 */
	private static void rastrear(LivingEntity alvo, String linha) {
		try { ChampionsDamageTrace.record(alvo, linha); }
		catch (RuntimeException | LinkageError ignorar) { }
	}

	/**
	 * Threads one int through the passives in ativas order, each seeing the previous result, so
	 * order changes the outcome. A throwing passive leaves the value as it was.
	 */
	static int dobra(ServerPlayer p, LivingEntity oponente, int inicial, Dobra f) {
		LinhagemRuntime.Jogador j = comArvore(p);
		if (j == null) return inicial;
		StatsData d = dados(p);
		LivingEntity o = op(p, j, oponente);
		long agora = LinhagemRelogio.agora();
		int v = inicial;
		for (Passiva pas : j.ativas) {
			try {
				v = f.em(pas, new CtxServidor(p, d, j, pas, o, agora), v);
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
		return v;
	}

	/**
	 * Stops at the first passive that says yes, so later passives are not asked. Returns false
	 * without passives.
	 */
	static boolean algum(ServerPlayer p, LivingEntity oponente, Teste t) {
		LinhagemRuntime.Jogador j = comArvore(p);
		if (j == null) return false;
		StatsData d = dados(p);
		LivingEntity o = op(p, j, oponente);
		long agora = LinhagemRelogio.agora();
		for (Passiva pas : j.ativas) {
			try {
				if (t.em(pas, new CtxServidor(p, d, j, pas, o, agora))) return true;
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
		return false;
	}

	/**
	 * Calls f for each other player who has passives, is in the same level within 64 blocks, and
	 * counts quem as a current opponent, last opponent or IT partner. quem must also pass oponente
	 * from that player's side. The runtime values are copied first, so callbacks can change the
	 * runtime map mid-loop.
	 */
	static void paraQuemLuta(LivingEntity quem,
			java.util.function.BiConsumer<ServerPlayer, LinhagemRuntime.Jogador> f) {
		net.minecraft.server.MinecraftServer s = quem == null ? null : quem.m_20194_();
		if (s == null) return;
		for (LinhagemRuntime.Jogador j : List.copyOf(LinhagemRuntime.JOGADORES.values())) {
			if (j.ativas.length == 0 || j.id.equals(quem.m_20148_())) continue;
			ServerPlayer sp = s.m_6846_().m_11259_(j.id);
			if (sp == null || sp.m_9236_() != quem.m_9236_()
					|| sp.m_20270_(quem) > 64.0D) continue;

			// The ultimoOponente match here has no LUTA_SEM_ELO time check, unlike oponenteDaLuta.
			boolean luta = quem.m_20148_().equals(j.oponente)
					|| quem.m_20148_().equals(j.ultimoOponente);
			if (!luta) {
				try { luta = CombatITService.ehParceiro(sp, quem); } catch (RuntimeException semIt) { }
			}
			if (!luta || !oponente(sp, quem)) continue;
			f.accept(sp, j);
		}
	}

	/**
	 * Logs once per passive id and exception class. Later failures of the same kind are silent.
	 */
	private static void falha(Passiva pas, RuntimeException e) {
		if (FALHAS.add(pas.id() + e.getClass().getName()))
			LOG.warn("[Linhagem] a passiva {} falhou: {}", pas.id(), e.toString(), e);
	}

	/**
	 * Same once-only logging as falha, but keyed by hook name for failures outside a passive.
	 */
	private static void falhaUmaVez(String onde, RuntimeException e) {
		if (FALHAS.add(onde + e.getClass().getName()))
			LOG.warn("[Linhagem] gancho {} falhou: {}", onde, e.toString(), e);
	}

	/**
	 * Decides whether atk and alvo count as hostile combatants, checking in order: nulls, the
	 * target level's f_46443_ flag, same level, not self, special entities, allies, hidden bodies,
	 * player checks and TargetHelper relations. A HOSTILE relation is required from each player's
	 * side.
	 */
	public static boolean oponente(LivingEntity atk, LivingEntity alvo) {
		if (atk == null || alvo == null || alvo.m_9236_().f_46443_) return false;
		if (atk.m_9236_() != alvo.m_9236_() || atk == alvo) return false;

		if (atk instanceof MastersEntity || alvo instanceof MastersEntity) return false;

		if (atk instanceof PunchMachineEntity || alvo instanceof PunchMachineEntity) return false;

		if (atk instanceof ShadowDummyEntity || alvo instanceof ShadowDummyEntity) return false;

		if (atk instanceof ArmorStand || alvo instanceof ArmorStand) return false;

		// An m_7307_ match normally excludes the pair, except two players in the same party with
		// party PvP on.
		if (atk.m_7307_(alvo) && !(treinoEmParty(atk, alvo))) return false;

		// A hidden body is never a valid target, whatever else holds.
		if (corpoOculto(alvo)) return false;

		if (atk instanceof Player pa && (pa.m_7500_() || pa.m_5833_())) return false;
		if (alvo instanceof Player pv && (pv.m_7500_() || pv.m_5833_())) return false;

		// When both are players, both directions must be HOSTILE. One-sided hostility is not
		// enough.
		if (atk instanceof Player pa
				&& TargetHelper.getRelation(pa, alvo) != TargetHelper.Relation.HOSTILE) return false;

		if (alvo instanceof Player pv
				&& TargetHelper.getRelation(pv, atk) != TargetHelper.Relation.HOSTILE) return false;
		return true;
	}

	/**
	 * The PvP flag is read from the attacker's party, and only player pairs qualify.
	 */
	private static boolean treinoEmParty(LivingEntity atk, LivingEntity alvo) {
		return atk instanceof Player pa && alvo instanceof Player pv
				&& PartyManager.areInSameParty(pa, pv) && PartyManager.isPartyPvpEnabled(pa);
	}

	/**
	 * Any player counts as a boss. Other entities count when their max health is at least
	 * derrotas.chefeVidaMinima.
	 */
	public static boolean chefe(LivingEntity e) {
		if (e == null) return false;
		if (e instanceof Player) return true;
		return LinhagemEfeitos.vidaMax(e).doubleValue()
				>= LinhagemConfig.get().derrotas.chefeVidaMinima;
	}

	/**
	 * A non-finite factor becomes 1. With an attacker, the factor is clamped to the configured
	 * camada range, for example 1.8 with max 1.5 gives 1.5. Without an attacker it is clamped to
	 * [0, 1], so environmental damage can only be reduced.
	 */
	public static double teto(double fator, boolean comAtacante) {
		LinhagemConfig.Camada c = LinhagemConfig.get().camada;
		if (!Double.isFinite(fator)) return 1.0D;
		return comAtacante ? Math.max(c.min, Math.min(c.max, fator))
				: Math.max(0.0D, Math.min(1.0D, fator));
	}

	/**
	 * A stun can never drop below half of the original, rounded up. For example, original 9 and
	 * requested 2 give max(5, 2) = 5.
	 */
	public static int pisoAtordoamento(int original, int pedido) {
		return Math.max((original + 1) / 2, pedido);
	}

	/**
	 * An explicit attacker wins. Otherwise it takes the source's m_7639_ entity if it is living,
	 * then the owner of a projectile found via m_7640_. Returns null for environmental sources.
	 */
	static LivingEntity resolverAtacante(LivingEntity atk, DamageSource fonte) {
		if (atk != null) return atk;
		if (fonte == null) return null;
		if (fonte.m_7639_() instanceof LivingEntity le) return le;
		if (fonte.m_7640_() instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono)
			return dono;
		return null;
	}

	/**
	 * Prefers the current opponent. Otherwise it takes the last one while the last exchange is
	 * within LUTA_SEM_ELO, for example 100 units ago with the 240 limit. The entity must be found
	 * in the player's level and pass m_6084_.
	 */
	static LivingEntity oponenteDaLuta(ServerPlayer p, LinhagemRuntime.Jogador j) {
		if (p == null || j == null) return null;
		java.util.UUID u = j.oponente != null ? j.oponente
				: agora(p) - j.ultimaTroca <= LUTA_SEM_ELO ? j.ultimoOponente : null;
		if (u == null) return null;
		Entity e = p.m_284548_().m_8791_(u);
		return e instanceof LivingEntity le && le.m_6084_() ? le : null;
	}

	/**
	 * A lock-on id of 0 or more wins if it resolves to a living entity passing m_6084_. A negative
	 * id means no lock, which falls back to the fight opponent.
	 */
	static LivingEntity alvoTravado(ServerPlayer p, LinhagemRuntime.Jogador j) {
		if (p == null || j == null) return null;

		if (j.travadoId >= 0 && p.m_284548_().m_6815_(j.travadoId) instanceof LivingEntity le
				&& le.m_6084_()) return le;
		return oponenteDaLuta(p, j);
	}

	/**
	 * The entity is ignored: every call reads the one global LinhagemRelogio clock.
	 */
	private static long agora(LivingEntity e) { return LinhagemRelogio.agora(); }

	/**
	 * Classifies a hit by checking, in order: finisher state, strike and ki damage types, a fresh
	 * PERFECT_VANISH impact, then substrings of the ability name joined with the impact ability.
	 * Earlier checks win, so "super_dash_grab" becomes AGARRAO because "grab" is tested before
	 * "super_dash". A missing ability becomes "", and with no other match the result is OUTRO.
	 */
	static TipoGolpe classificar(LivingEntity atk, DamageSource fonte, String habilidade) {
		if (atk == null) return TipoGolpe.AMBIENTE;

		if (FINALIZANDO.containsKey(atk.m_20148_())) return TipoGolpe.FINALIZACAO;

		if (fonte != null && MainDamageTypes.isStrikeAttackDamage(fonte)) return TipoGolpe.STRIKE;

		if (fonte != null && MainDamageTypes.isKiblastDamage(fonte)) return TipoGolpe.KI;

		String h = habilidade == null ? "" : habilidade.toLowerCase(Locale.ROOT);
		Impacto im = IMPACTOS.get(atk.m_20148_());
		// The impact counts only if recorded this tick or the previous one. Its ability is
		// appended after "|" so substrings from either name match.
		if (im != null && agora(atk) - im.tick() <= 1L) {
			h = h + "|" + im.habilidade().toLowerCase(Locale.ROOT);
			if ("PERFECT_VANISH".equals(im.modo())) return TipoGolpe.CONTRA;
		}
		if (h.contains("grab")) return TipoGolpe.AGARRAO;
		if (h.contains("finisher")) return TipoGolpe.FINALIZACAO;
		if (h.contains("counter") || h.contains("vanish") || ZanzokenDefense.active(atk))
			return TipoGolpe.CONTRA;
		if (h.contains("super_dash") || h.contains("superdash") || h.contains("heavy"))
			return TipoGolpe.FORTE;
		if (atk instanceof Player pl && HeavyAttack.active(pl)) return TipoGolpe.FORTE;
		if (h.contains("flow")) return TipoGolpe.COMBO;
		// Three vanilla DamageTypes entries fall back to COMBO, after every ability-name rule has
		// missed.
		if (fonte != null && (fonte.m_276093_(DamageTypes.f_268464_)
				|| fonte.m_276093_(DamageTypes.f_268566_)
				|| fonte.m_276093_(DamageTypes.f_268511_))) return TipoGolpe.COMBO;
		return TipoGolpe.OUTRO;
	}

	/**
	 * Refines the hit into a signature: "ki:" plus the technique id for ki projectiles, or
	 * "combo:" plus the current animation for combos. Any failure, or any other type, yields the
	 * lowercase type name, such as "forte".
	 */
	static String assinatura(LivingEntity atk, DamageSource fonte, TipoGolpe t) {
		try {
			if (t == TipoGolpe.KI && fonte != null
					&& fonte.m_7640_() instanceof AbstractKiProjectile k)
				return "ki:" + k.getTechniqueId();
			if (t == TipoGolpe.COMBO && atk instanceof Player_DMZ dmz) {
				AttackHand h = dmz.getCurrentAttack();
				if (h != null && h.attack() != null && h.attack().animation() != null)
					return "combo:" + h.attack().animation();
			}
		} catch (RuntimeException ignorar) {}
		return t.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the Golpe cached for this target if it is from the same tick and the same attacker
	 * instance. Otherwise it builds one, capturing the classification, opponent and PvP flags,
	 * cinematic and finisher state, and the target's health share before the hit. The new Golpe
	 * replaces the cache entry, so a second attacker in the same tick evicts the first.
	 */
	static Golpe golpe(LivingEntity atk, LivingEntity alvo, DamageSource fonte, String habilidade,
			java.math.BigDecimal valor) {
		long tick = agora(alvo);
		Golpe g = EM_CURSO.get(alvo.m_20148_());
		if (g != null && g.tick == tick && g.atacante == atk) return g;
		TipoGolpe tipo = classificar(atk, fonte, habilidade);
		Boolean fin = atk == null ? null : FINALIZANDO.get(atk.m_20148_());
		g = new Golpe(atk, alvo, tipo, assinatura(atk, fonte, tipo),
				atk != null && oponente(atk, alvo),
				atk instanceof ServerPlayer && alvo instanceof ServerPlayer,
				atk != null && ChampionsCinematicService.isActive(atk),
				Boolean.TRUE.equals(fin), tick,
				LinhagemEfeitos.fracaoVida(alvo));
		g.dano = valor == null ? java.math.BigDecimal.ZERO : valor;
		// Proposed damage as a share of the target's max health. For example, 50 on 200 max gives
		// 0.25. confirmar later sets fracaoDano from the confirmed amount.
		g.fracaoProposta = LinhagemEfeitos.fracao(g.dano, LinhagemEfeitos.vidaMax(alvo));

		if (g.corpoACorpo() && atk instanceof Player_DMZ dmz) {
			try {
				AttackHand h = dmz.getCurrentAttack();
				if (h != null && h.combo() != null) {
					g.golpeDoCombo = h.combo().current();
					g.totalDoCombo = h.combo().total();
					// ultimoDoCombo is true only for combos longer than one hit whose current hit
					// has reached the total, for example 3 of 3. A single-hit combo never
					// qualifies.
					g.ultimoDoCombo = g.totalDoCombo > 1 && g.golpeDoCombo >= g.totalDoCombo;
				}
			} catch (RuntimeException ignorar) {}
		}
		Bloqueio b = BLOQUEIOS.get(alvo.m_20148_());
		// Counts as blocked only when the block was recorded this very tick by the same attacker
		// UUID.
		g.bloqueado = b != null && b.tick() == tick
				&& atk != null && atk.m_20148_().equals(b.atacante());
		// Copied once, at creation, from the global LinhagemPecas.danoProprio flag. fatorCamada
		// and confirmar read it to skip scaling and to leave the attacker's aoCausar hook out.
		g.dePassiva = LinhagemPecas.danoProprio;
		g.fonte = fonte == null ? "" : fonte.m_19385_();
		// Angle of the attacker's position as seen from the target, computed by
		// LinhagemPecas.angulo.
		if (atk != null) g.angulo = LinhagemPecas.angulo(alvo, atk.m_20182_());
		if (fonte != null && fonte.m_7640_() instanceof AbstractKiProjectile k) {
			try {
				g.tecnica = k.getTechniqueId();
				g.kiTipo = k.getKiType() == null ? null : k.getKiType().name();
			} catch (RuntimeException ignorar) {}

			LinhagemRuntime.Jogador ja = atk == null ? null
					: LinhagemRuntime.jogadorSeExiste(atk.m_20148_());
			// Charge data is copied only when the projectile's technique matches the attacker's
			// last fired one, fired within 200 clock units. An unrelated or stale technique keeps
			// the defaults.
			if (ja != null && g.tecnica != null && g.tecnica.equals(ja.ultimaTecnica)
					&& tick - ja.ultimaTecnicaTick <= RECONCILIAR_MIN_TICKS) {
				g.carga = ja.ultimaCargaTecnica;
				g.carregado = ja.ultimaCarregada;
				g.cargaFracao = ja.ultimaCargaFracao;
				g.cargaTicks = ja.ultimaCargaTicks;
			}
		}
		EM_CURSO.put(alvo.m_20148_(), g);
		return g;
	}

	/**
	 * Computes the damage multiplier for a hit. Passive-made damage returns 1 unchanged. The
	 * attacker's danoCausado applies only against opponents, and the target's danoRecebido is
	 * combined with each nearby ally's danoRecebidoAliado. Only causado × recebido goes through
	 * teto; the pass-through and redirect share (fora) is applied after the clamp.
	 */
	static double fatorCamada(Golpe g) {
		if (g.dePassiva) return 1.0D;
		double causado = 1.0D, recebido = 1.0D, fora = 1.0D;
		LinhagemRuntime.Passou pb = LinhagemRuntime.PASSOU.get(g.alvoId);
		// A barrier pass-through recorded by furaBarreira applies only to this tick and this
		// attacker, and scales by the fraction that got through.
		if (pb != null && pb.tick() == g.tick && g.atacanteId != null
				&& g.atacanteId.equals(pb.atacante())) fora *= pb.fracao();
		if (g.deOponente && g.atacante instanceof ServerPlayer pa) {
			causado = produto(pa, g.alvo, (p, c) -> p.danoCausado(c, g));
		}
		if (g.alvo instanceof ServerPlayer pv) {
			recebido = produto(pv, g.atacante, (p, c) -> p.danoRecebido(c, g));
			if (g.deOponente) {
				double desviado = 0.0D;
				// Allies within 32 blocks with passives may each take a share of the hit, with the
				// running total capped at 0.5. For example, offers of 0.3 then 0.4 give 0.3 and
				// 0.2, so the target takes half. Each share is queued in DESVIOS and dealt to that
				// ally at tick end.
				for (ServerPlayer aliado : partyPerto(pv, 32.0D)) {
					recebido *= produto(aliado, g.atacante,
							(p, c) -> p.danoRecebidoAliado(c, pv, g));
					double f = Math.max(0.0D, Math.min(0.5D - desviado,
							somaRedirecionar(aliado, pv, g)));
					if (f > 0.0D && g.dano.signum() > 0) {
						desviado += f;
						LinhagemRuntime.DESVIOS.add(new LinhagemRuntime.Desvio(aliado.m_20148_(),
								g.dano.multiply(java.math.BigDecimal.valueOf(f))));
					}
				}
				// The sum of redirected shares leaves the target's damage here. Without this step
				// the same damage would land on both the target and the allies.
				fora *= (1.0D - desviado);
			}
		}

		// For example, causado 1.4 and recebido 0.5 give 0.7, which is inside the range. Then fora
		// 0.5 gives 0.35 overall.
		return teto(causado * recebido, g.atacante != null) * fora;
	}

	/**
	 * Sums only finite, positive offers from the ally's passives. The caller clamps the total
	 * against the 0.5 budget.
	 */
	private static double somaRedirecionar(ServerPlayer dono, ServerPlayer aliado, Golpe g) {
		LinhagemRuntime.Jogador j = comArvore(dono);
		if (j == null) return 0.0D;
		StatsData d = dados(dono);
		long agora = agora(dono);
		double soma = 0.0D;
		for (Passiva pas : j.ativas) {
			try {
				double v = pas.redirecionarAliado(new CtxServidor(dono, d, j, pas, g.atacante,
						agora), aliado, g);
				if (Double.isFinite(v) && v > 0.0D) soma += v;
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
		return soma;
	}

	/**
	 * Exact-number damage scaling entry point. The input returns unchanged for null or
	 * non-positive amounts, for a level whose m_5776_ is true, for damage that bypasses
	 * everything, and when neither side has passives and the target is not a player. Errors are
	 * logged once and also return the input.
	 */
	public static java.math.BigDecimal camada(LivingEntity atk, LivingEntity alvo,
			java.math.BigDecimal valor, DamageSource fonte, String habilidade) {
		if (alvo == null || valor == null || valor.signum() <= 0
				|| alvo.m_9236_().m_5776_()) return valor;
		if (furaTudo(fonte)) return valor;
		try {
			LivingEntity a = resolverAtacante(atk, fonte);
			if (comArvore(a) == null && comArvore(alvo) == null
					&& !(alvo instanceof ServerPlayer)) return valor;
			Golpe g = golpe(a, alvo, fonte, habilidade, valor);
			boolean rastro = rastro(alvo);
			// The trace buffer must be set before fatorCamada so produto can record each factor.
			// The finally block writes the trace and resets the field even if scaling throws.
			if (rastro) TRACO = new java.lang.StringBuilder();
			double m = 1.0D;
			try {
				m = fatorCamada(g);
			} finally {
				if (rastro) {
					rastrear(alvo, String.format(Locale.ROOT,
							"LINHAGEM camada fator=%.4f tipo=%s assinatura=%s deOponente=%s "
							+ "pvp=%s passivas:%s", m, g.tipo, g.assinatura, g.deOponente, g.pvp,
							TRACO.length() == 0 ? " nenhuma" : TRACO));
					TRACO = null;
				}
			}
			// A factor of exactly 1 keeps the same BigDecimal. Otherwise the product is
			// normalised, for example 200 × 0.75 gives 150.
			return m == 1.0D ? valor
					: com.dragonminez.common.numeric.ExactNumericPolicy
							.normalizeComputedDecimal(valor.multiply(
									java.math.BigDecimal.valueOf(m)));
		} catch (RuntimeException e) {
			falhaUmaVez("camada", e);
			return valor;
		}
	}

	/**
	 * Legacy float damage path at LOW priority. Targets handled by the exact health service are
	 * skipped so camada does not scale them twice. Canceled, non-finite, non-positive and
	 * bypassing damage is also skipped.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void legacyCamada(LivingDamageEvent event) {
		LivingEntity alvo = event.getEntity();
		if (alvo.m_9236_().m_5776_()
				|| com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(alvo)
				|| event.isCanceled() || !Float.isFinite(event.getAmount())
				|| event.getAmount() <= 0.0F || furaTudo(event.getSource())) return;
		try {
			LivingEntity a = resolverAtacante(null, event.getSource());
			if (comArvore(a) == null && comArvore(alvo) == null
					&& !(alvo instanceof ServerPlayer)) return;
			Golpe g = golpe(a, alvo, event.getSource(), null,
					java.math.BigDecimal.valueOf(event.getAmount()));
			double m = fatorCamada(g);
			if (m != 1.0D) event.setAmount((float) (event.getAmount() * m));
		} catch (RuntimeException e) {
			falhaUmaVez("camada legacy", e);
		}
	}

	/**
	 * Caps incoming exact damage for a player target, in this order: exempt sources pass
	 * unchanged, active invulnerability gives 0, and no passives passes unchanged. Then a timed
	 * shield absorbs, raspao scales by a factor clamped to [0, 1], and a lethal hit may be saved.
	 * Only ServerPlayer targets with an existing runtime are handled.
	 */
	public static java.math.BigDecimal tetoMorte(LivingEntity atk, LivingEntity alvo,
			java.math.BigDecimal vidaAntes, java.math.BigDecimal valor, DamageSource fonte,
			boolean podeMorrer) {
		if (!(alvo instanceof ServerPlayer p)
				|| valor == null || valor.signum() <= 0 || vidaAntes == null) return valor;
		try {
			LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
			if (j == null) return valor;
			if (isento(atk, fonte)) return valor;
			long agora = agora(p);
			// Invulnerability is checked after isento, so bypass damage and final-blow finishers
			// still go through.
			if (j.invulneravelAte > agora) return java.math.BigDecimal.ZERO;
			if (j.ativas.length == 0) {
				return valor;
			}
			LivingEntity a = resolverAtacante(atk, fonte);
			Golpe g = golpe(a, alvo, fonte, null, valor);
			java.math.BigDecimal v = valor;
			// The shield absorbs first and is spent. For example, a 30 shield against 100 damage
			// leaves 70 and an empty shield. A hit fully absorbed returns 0.
			if (j.escudoVida.signum() > 0 && j.escudoAte > agora) {
				java.math.BigDecimal absorve = j.escudoVida.min(v);
				j.escudoVida = j.escudoVida.subtract(absorve);
				v = v.subtract(absorve);
				if (v.signum() <= 0) return java.math.BigDecimal.ZERO;
			}

			double r = Math.max(0.0D, Math.min(1.0D, produto(p, a, (pas, c) -> pas.raspao(c, g))));
			if (r < 1.0D) v = v.multiply(java.math.BigDecimal.valueOf(r));
			// A hit is lethal when the reduced damage is at least the health before it, for
			// example 50 against 50. Only then, and only if podeMorrer, is salvar consulted.
			if (!podeMorrer || v.compareTo(vidaAntes) < 0) return v;
			return salvar(p, j, g, vidaAntes, LinhagemEfeitos.vidaMax(p), v);
		} catch (RuntimeException e) {
			falhaUmaVez("teto de morte", e);
			return valor;
		}
	}

	/**
	 * A source is exempt when it bypasses everything or comes from an attacker in a finisher whose
	 * final-blow flag is TRUE.
	 */
	public static boolean isento(LivingEntity atk, DamageSource fonte) {
		if (furaTudo(fonte)) return true;
		LivingEntity a = resolverAtacante(atk, fonte);
		return a != null && Boolean.TRUE.equals(FINALIZANDO.get(a.m_20148_()));
	}

	/**
	 * Reads the bypass damage-type tag, and treats a failing tag lookup as "does not bypass".
	 */
	static boolean furaTudo(DamageSource fonte) {
		try {
			return fonte != null
					&& fonte.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
		} catch (RuntimeException semTags) {
			return false;
		}
	}

	/**
	 * Lets at most one passive save the player per fight (salvouNaLuta). Final finishers,
	 * non-opponent hits and hits while the attacker is in a finisher are never saved. The
	 * Salvamento with the highest prioridade wins, and ties keep the first. Its teto caps the
	 * damage, its depois callback runs with the owner's context, and telemetry logs the amount
	 * avoided.
	 */
	static java.math.BigDecimal salvar(ServerPlayer p, LinhagemRuntime.Jogador j, Golpe g,
			java.math.BigDecimal vidaAntes, java.math.BigDecimal vidaMax,
			java.math.BigDecimal pedido) {
		if (j.salvouNaLuta || g.finalFinalizacao || !g.deOponente
				|| FINALIZANDO.containsKey(g.atacanteId)) return pedido;
		StatsData d = dados(p);
		long agora = agora(p);
		LivingEntity o = op(p, j, g.atacante);
		Salvamento melhor = null;
		Passiva dono = null;
		for (Passiva pas : j.ativas) {
			try {
				Salvamento s = pas.salvamento(new CtxServidor(p, d, j, pas, o, agora), g);
				if (s != null && (melhor == null || s.prioridade() > melhor.prioridade())) {
					melhor = s;
					dono = pas;
				}
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
		if (melhor == null) return pedido;
		j.salvouNaLuta = true;
		java.math.BigDecimal teto = melhor.teto(vidaAntes, vidaMax, pedido);
		CtxServidor c = new CtxServidor(p, d, j, dono, o, agora);
		try {
			if (melhor.depois() != null) melhor.depois().accept(c);
		} catch (RuntimeException e) {
			falha(dono, e);
		}
		LinhagemTelemetria.log(p, dono.global(), o, c.pvp(), "salvamento",
				"evitou " + pedido.subtract(teto).toPlainString(), agora);
		return teto;
	}

	/**
	 * Legacy death cap at LOWEST priority, so it runs after legacyCamada has scaled the amount.
	 * For player targets the float is converted to BigDecimal and passed through tetoMorte with
	 * current health. A result of 0 or less cancels the event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void legacyTeto(LivingDamageEvent event) {
		LivingEntity alvo = event.getEntity();
		if (alvo.m_9236_().m_5776_()
				|| com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(alvo)
				|| event.isCanceled()
				|| !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
		try {
			LivingEntity a = resolverAtacante(null, event.getSource());
			if (comArvore(a) == null && !(alvo instanceof ServerPlayer)) return;
			Golpe g = golpe(a, alvo, event.getSource(), null,
					java.math.BigDecimal.valueOf(event.getAmount()));
			if (alvo instanceof ServerPlayer p) {
				java.math.BigDecimal v = tetoMorte(a, alvo,
						java.math.BigDecimal.valueOf(p.m_21223_()),
						java.math.BigDecimal.valueOf(event.getAmount()), event.getSource(), true);
				if (v.signum() <= 0) {
					event.setCanceled(true);
					return;
				}
				event.setAmount(v.floatValue());
			}

			// Only opponent hits or targets with passives are queued, with health captured now so
			// tick() can tell whether health really dropped.
			if ((g.deOponente || comArvore(alvo) != null) && LEGACY.size() < MAX_LEGACY)
				LEGACY.add(new Pendente(event, g, alvo.m_21223_()));
		} catch (RuntimeException e) {
			falhaUmaVez("teto legacy", e);
		}
	}

	/**
	 * Public hook for exact damage that has already been applied. The attacker is resolved from
	 * the source before confirming.
	 */
	public static void confirmado(LivingEntity atk, LivingEntity alvo,
			java.math.BigDecimal dano, DamageSource fonte) {
		try {
			confirmar(resolverAtacante(atk, fonte), alvo, dano, fonte, null);
		} catch (RuntimeException e) {
			falhaUmaVez("commit", e);
		}
	}

	/**
	 * Finalises a hit: stores the confirmed amount, the health share after it and the damage
	 * share, then decides whether it counts. Opponent hits with an attacker then update fight
	 * bookkeeping and notify the victim's aoReceber and, unless the damage came from a passive,
	 * the attacker's aoCausar. A Golpe handed in from the legacy queue is reused instead of
	 * rebuilt.
	 */
	static void confirmar(LivingEntity atk, LivingEntity alvo, java.math.BigDecimal dano,
			DamageSource fonte, Golpe pronto) {
		if (alvo == null || dano == null || dano.signum() <= 0
				|| alvo.m_9236_().m_5776_()) return;
		Golpe g = pronto != null ? pronto : golpe(atk, alvo, fonte, null, dano);
		java.math.BigDecimal max = LinhagemEfeitos.vidaMax(alvo);
		g.dano = dano;
		g.fracaoDepois = LinhagemEfeitos.fracaoVida(alvo);
		g.fracaoDano = LinhagemEfeitos.fracao(dano, max);
		// For example, 4 damage against 1000 max health stays below 0.5% and does not count.
		// Passive-made damage never counts.
		g.conta = !g.dePassiva && dano.compareTo(max.multiply(
				java.math.BigDecimal.valueOf(MULTI_HIT_MIN))) >= 0;
		if (rastro(alvo)) rastrear(alvo, String.format(Locale.ROOT,
				"LINHAGEM commit tipo=%s deOponente=%s conta=%s vida=%.3f->%.3f "
				+ "atacanteComArvore=%s alvoComArvore=%s",
				g.tipo, g.deOponente, g.conta, g.fracaoAntes, g.fracaoDepois,
				comArvore(atk) != null, comArvore(alvo) != null));
		// Non-opponent hits stop after tracing, so they never start or extend a fight.
		if (!g.deOponente || atk == null) return;
		long agora = agora(alvo);
		// The victim's runtime is created if missing, so even a player without passives keeps
		// last-opponent data for fight detection.
		if (alvo instanceof ServerPlayer pv) {
			LinhagemRuntime.Jogador j = rt(pv);
			j.ultimoGolpeRecebido = agora;
			j.ultimaTroca = agora;
			j.ultimoOponente = atk.m_20148_();
			cada(pv, atk, (p, c) -> p.aoReceber(c, g));
		}
		if (atk instanceof ServerPlayer pa && !g.dePassiva) {
			LinhagemRuntime.Jogador j = rt(pa);
			j.ultimaTroca = agora;
			j.ultimoOponente = alvo.m_20148_();
			cada(pa, alvo, (p, c) -> p.aoCausar(c, g));
		}
	}

	/**
	 * Combines the attacker's guardaCausada (only against an opponent), the target's
	 * guardaRecebida and any timed guard factor stored on the target. The result is clamped to
	 * [0.25, 3].
	 */
	static double fatorGuarda(LivingEntity atk, LivingEntity alvo, boolean bloqueio,
			TipoGolpe tipo) {
		double f = 1.0D;
		if (atk instanceof ServerPlayer pa && oponente(atk, alvo))
			f *= produto(pa, alvo, (p, c) -> p.guardaCausada(c, alvo, bloqueio, tipo));
		if (alvo instanceof ServerPlayer pv)
			f *= produto(pv, atk, (p, c) -> p.guardaRecebida(c, atk, bloqueio, tipo));
		LinhagemRuntime.Alvo a = alvo == null ? null
				: LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
		if (a != null && a.guardaRecebidaAte > agora(alvo)) f *= a.guardaRecebidaFator;
		return Math.max(0.25D, Math.min(3.0D, f));
	}

	/**
	 * Public posture multiplier. A recorded block by this attacker also counts as blocked, and the
	 * hit type is taken only when the cached Golpe belongs to the same attacker. Failures return
	 * 1.
	 */
	public static double fatorPostura(LivingEntity atk, LivingEntity alvo, boolean bloqueado) {
		if (alvo == null || atk == alvo || alvo.m_9236_().m_5776_()) return 1.0D;
		if (comArvore(atk) == null && comArvore(alvo) == null
				&& LinhagemRuntime.alvoSeExiste(alvo.m_20148_()) == null) return 1.0D;
		try {
			Bloqueio b = BLOQUEIOS.get(alvo.m_20148_());
			boolean bloq = bloqueado || b != null && atk != null
					&& atk.m_20148_().equals(b.atacante());
			Golpe g = EM_CURSO.get(alvo.m_20148_());
			return fatorGuarda(atk, alvo, bloq, g != null && g.atacante == atk ? g.tipo : null);
		} catch (RuntimeException e) {
			falhaUmaVez("fator da postura", e);
			return 1.0D;
		}
	}

	/**
	 * When a hit would empty the posture of a player with passives while more than 1 remains, a
	 * segurarGuarda passive leaves exactly 1. For example, 40 remaining against a 55 hit becomes
	 * 39. Parry punishments are never softened.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void postura(
			com.dragonminez.champions.api.event.ChampionsPostureDamageEvent event) {
		LivingEntity atk = event.attacker();
		LivingEntity alvo = event.target();
		if (event.isCanceled() || alvo == null || atk == alvo || event.parryPunishment()
				|| alvo.m_9236_().m_5776_()) return;
		if (comArvore(alvo) == null) return;
		try {
			java.math.BigDecimal v = event.amount();
			if (alvo instanceof ServerPlayer pv && comArvore(pv) != null) {
				java.math.BigDecimal resta =
						com.dragonminez.common.numeric
								.ChampionsPostureService.remaining(alvo);
				if (v.compareTo(resta) >= 0 && resta.compareTo(java.math.BigDecimal.ONE) > 0
						&& algum(pv, atk, (p, c) -> p.segurarGuarda(c, atk)))
					v = resta.subtract(java.math.BigDecimal.ONE);
			}
			event.setAmount(v);
		} catch (RuntimeException e) {
			falhaUmaVez("postura", e);
		}
	}

	/**
	 * Legacy block-guard factor. It returns 1 in EXACT mode for exact-health victims, whose guard
	 * runs through fatorPostura instead. The attacker is the entity or the projectile owner.
	 */
	public static double fatorGuardaBloqueio(net.minecraft.world.entity.Entity fonte,
			LivingEntity vitima, DamageSource dano) {
		if (com.dragonminez.common.numeric.ExactNumericPolicy.mode()
				== com.dragonminez.common.numeric.ExactNumericPolicy.Mode.EXACT
				&& com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(vitima))
			return 1.0D;
		LivingEntity atk = fonte instanceof LivingEntity le ? le
				: fonte instanceof net.minecraft.world.entity.projectile.Projectile pr
						&& pr.m_19749_() instanceof LivingEntity dono ? dono : null;
		if (comArvore(atk) == null && comArvore(vitima) == null) return 1.0D;
		try {
			return fatorGuarda(atk, vitima, true, classificar(atk, dano, null));
		} catch (RuntimeException e) {
			falhaUmaVez("guarda legacy", e);
			return 1.0D;
		}
	}

	/**
	 * Only a direct living attacker is passed to the passives. A projectile source gives null.
	 */
	public static boolean segurarGuardaBloqueio(LivingEntity vitima,
			net.minecraft.world.entity.Entity fonte) {
		LivingEntity atk = fonte instanceof LivingEntity le ? le : null;
		return vitima instanceof ServerPlayer pv
				&& algum(pv, atk, (p, c) -> p.segurarGuarda(c, atk));
	}

	/**
	 * A no-regen window wins and gives 0. Otherwise a timed factor applies while active, and the
	 * default is 1.
	 */
	public static double fatorRegenGuarda(LivingEntity alvo) {
		LinhagemRuntime.Alvo a = alvo == null ? null
				: LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
		if (a == null) return 1.0D;
		long agora = agora(alvo);
		if (a.semRegenGuardaAte > agora) return 0.0D;
		return a.regenGuardaAte > agora ? a.regenGuardaFator : 1.0D;
	}

	/**
	 * Falls back to the victim's last attacker when none is given.
	 */
	public static boolean ignorarQuebra(LivingEntity vitima, LivingEntity atk) {
		if (!(vitima instanceof ServerPlayer pv) || comArvore(pv) == null) return false;
		LivingEntity a = atk != null ? atk : ultimoAtacante(pv);
		return algum(pv, a, (p, c) -> p.ignorarQuebra(c, a));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void quebraPostura(
			com.dragonminez.champions.api.event.ChampionsPostureBreakEvent event) {
		quebra(event.target(), event.attacker(), TipoQuebra.POSTURA);
	}

	/**
	 * Guard breaks through this legacy path count only outside EXACT mode, where the posture break
	 * event covers them.
	 */
	public static void quebraGuardaLegacy(LivingEntity vitima) {
		if (com.dragonminez.common.numeric.ExactNumericPolicy.mode()
				!= com.dragonminez.common.numeric.ExactNumericPolicy.Mode.EXACT)
			quebra(vitima, null, TipoQuebra.GUARDA);
	}

	/**
	 * Notifies the victim's quebraSofrida, then, for a hostile attacker, its quebraCausada with
	 * the hit type if the cached Golpe is from that attacker. Party allies within 24 blocks get
	 * aliadoAgiu with "quebra".
	 */
	static void quebra(LivingEntity vitima, LivingEntity atk, TipoQuebra t) {
		if (vitima == null || vitima.m_9236_().m_5776_()) return;
		try {
			LivingEntity a = atk != null ? atk : ultimoAtacante(vitima);
			if (vitima instanceof ServerPlayer pv)
				cada(pv, a, (p, c) -> p.quebraSofrida(c, a, t));
			if (a instanceof ServerPlayer pa && oponente(pa, vitima)) {
				Golpe g = EM_CURSO.get(vitima.m_20148_());
				TipoGolpe tipo = g != null && g.atacante == a ? g.tipo : null;
				cada(pa, vitima, (p, c) -> p.quebraCausada(c, vitima, t, tipo));
				for (ServerPlayer aliado : partyPerto(pa, 24.0D))
					cada(aliado, vitima,
							(p, c) -> p.aliadoAgiu(c, pa, vitima, "quebra"));
			}
		} catch (RuntimeException e) {
			falhaUmaVez("quebra", e);
		}
	}

	/**
	 * Uses m_21188_ if it passes m_6084_. Otherwise it reads the entity id stored under
	 * "dmz_last_attacker_id", where 0 means none.
	 */
	static LivingEntity ultimoAtacante(LivingEntity vitima) {
		if (vitima == null) return null;
		LivingEntity a = vitima.m_21188_();
		if (a != null && a.m_6084_()) return a;
		int id = vitima.getPersistentData().m_128451_("dmz_last_attacker_id");
		return id != 0 && vitima.m_9236_().m_6815_(id) instanceof LivingEntity le
				&& le.m_6084_() ? le : null;
	}

	/**
	 * Knockback is left untouched during finishers, zanzoken, flow-victim and grab states.
	 * Otherwise the passives' factor is clamped to [0.4, 1], so it can only shrink by up to 60%.
	 * For example, 0.5 halves a vector of length 2.
	 */
	public static net.minecraft.world.phys.Vec3 empurrao(LivingEntity alvo,
			net.minecraft.world.phys.Vec3 v) {
		if (v == null || !(alvo instanceof ServerPlayer p) || comArvore(p) == null)
			return v;
		try {

			if (FinisherService.active(p) || ZanzokenDefense.active(p)
					|| com.dragonminez.champions.combat.ChampionsCombatService
							.isFlowVictim(p)
					|| com.dragonminez.champions.combat.ChampionsCombatService
							.isGrabActive(p)) return v;
			LivingEntity atk = ultimoAtacante(p);
			double forca = v.m_82553_();
			double f = Math.max(0.4D, Math.min(1.0D, produto(p, atk,
					(pas, c) -> pas.empurrao(c, atk, forca))));
			return f == 1.0D ? v : v.m_82490_(f);
		} catch (RuntimeException e) {
			falhaUmaVez("empurrão", e);
			return v;
		}
	}

	/**
	 * Maps the reaction strength to level 0, 1 or 2 by equality with leve, media and pesada. An
	 * unknown value passes unchanged, and if two levels share a value the lighter wins. The
	 * attacker's passives may only raise the level. The victim's passives may lower it or return a
	 * negative to cancel. The level is converted back to the matching strength value.
	 */
	public static int reacao(LivingEntity vitima, LivingEntity atk, int forca,
			int leve, int media, int pesada) {
		int nivel = forca == leve ? 0 : forca == media ? 1
				: forca == pesada ? 2 : -2;
		if (nivel == -2 || comArvore(vitima) == null && comArvore(atk) == null) return forca;
		try {
			int n = nivel;

			if (atk instanceof ServerPlayer pa && oponente(pa, vitima)) {
				int antes = n;
				n = Reacao.limitar(dobra(pa, vitima, n,
						(p, c, v) -> p.reacaoCausada(c, vitima, v)));
				// An attacker's passives can make a reaction heavier but never lighter.
				if (n < antes) n = antes;
			}

			// Once one victim passive returns a negative, later passives receive it unchanged, so
			// the cancel sticks.
			if (vitima instanceof ServerPlayer pv)
				n = dobra(pv, atk, n, (p, c, v) -> v < 0 ? v : p.reacao(c, atk, v));
			// A cancelled reaction damps velocity to 15% and returns -1 as a sentinel for the
			// caller.
			if (n < 0) {

				amortecer(vitima, 0.15D);
				return -1;
			}
			n = Reacao.limitar(n);
			// A heavy reaction turned lighter keeps only 35% of velocity. For example, pesada
			// lowered to 1 returns media and damps by 0.35.
			if (nivel == 2 && n < 2) amortecer(vitima, 0.35D);
			if (n == 2 && vitima instanceof ServerPlayer pv)
				cada(pv, atk, (p, c) -> p.reacaoPesada(c, atk));
			return n == 0 ? leve : n == 1 ? media : pesada;
		} catch (RuntimeException e) {
			falhaUmaVez("reação", e);
			return forca;
		}
	}

	/**
	 * Multiplies the m_20184_ vector by the factor and sets f_19864_.
	 */
	private static void amortecer(LivingEntity e, double fator) {
		e.m_20256_(e.m_20184_().m_82490_(fator));
		e.f_19864_ = true;
	}

	/**
	 * Adjusts a stun's length. A hostile attacker with passives may only lengthen it, by up to 5
	 * ticks, and its party allies get aliadoAgiu "atordoou". A victim with passives may shorten it
	 * down to half the original. Example with 20 ticks: attacker 30 is capped to 25; victim 4 is
	 * lifted to (20+1)/2 = 10. The final stun is stored on the target's runtime.
	 */
	public static int atordoamento(LivingEntity alvo, int ticks, OrigemStun o) {
		if (alvo == null || ticks <= 0 || o == null || alvo.m_9236_().m_5776_()) return ticks;
		try {
			long agora = agora(alvo);
			LivingEntity quem = ultimoAtacante(alvo);
			int t = ticks;

			if (quem instanceof ServerPlayer pq && oponente(pq, alvo) && comArvore(pq) != null) {
				int base = t;
				t = Math.max(base, Math.min(base + 5, dobra(pq, alvo, base,
						(p, c, v) -> p.atordoamentoCausado(c, alvo, o, v))));
				for (ServerPlayer aliado : partyPerto(pq, 24.0D))
					cada(aliado, alvo,
							(p, c) -> p.aliadoAgiu(c, pq, alvo, "atordoou"));
			}
			if (alvo instanceof ServerPlayer pv && comArvore(pv) != null) {
				int base = t;
				t = pisoAtordoamento(ticks,
						Math.min(base, dobra(pv, quem, base, (p, c, v) -> p.atordoamento(c, o, v))));
				final int fim = t;
				cada(pv, quem, (p, c) -> p.atordoado(c, o, fim, quem));
			}
			// Stun origin, source and end are stored so tiquePlayer can fire atordoamentoTerminou
			// once the end passes.
			LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
			a.stun = o;
			a.stunQuem = quem == null ? null : quem.m_20148_();
			a.stunAte = agora + t;
			return t;
		} catch (RuntimeException e) {
			falhaUmaVez("atordoamento", e);
			return ticks;
		}
	}

	/**
	 * Slow durations may only be shortened, within [0, original ticks].
	 */
	public static int lentidao(LivingEntity alvo, int ticks, String origem) {
		if (!(alvo instanceof ServerPlayer p) || comArvore(p) == null || ticks <= 0)
			return ticks;
		LivingEntity atk = ultimoAtacante(p);
		int t = dobra(p, atk, ticks, (pas, c, v) -> pas.lentidao(c, origem, v));
		return Math.max(0, Math.min(ticks, t));
	}

	/**
	 * Technique cost factor, clamped to [0, 2].
	 */
	public static double fatorCustoTecnica(Player p) {
		if (!(p instanceof ServerPlayer sp) || comArvore(sp) == null) return 1.0D;
		return Math.max(0.0D, Math.min(2.0D, produto(sp, null,
				(pas, c) -> pas.custoTecnica(c))));
	}

	/**
	 * Returns true without asking passives when current energy already covers the need. Otherwise
	 * the shortfall is offered, for example 100 needed with 70 on hand gives 30.
	 */
	public static boolean cobrirFaltaKi(ServerPlayer p, StatsData d,
			java.math.BigDecimal necessario) {
		if (p == null || d == null || necessario == null || comArvore(p) == null)
			return false;
		java.math.BigDecimal falta = necessario.subtract(d.getResources().getCurrentEnergyExact());
		if (falta.signum() <= 0) return true;
		return algum(p, null, (pas, c) -> pas.cobrirFaltaKi(c, falta));
	}

	/**
	 * No cooldown left returns true. If a passive allows skipping, the cooldown entry is removed
	 * here as a side effect before returning true.
	 */
	public static boolean ignorarRecarga(ServerPlayer p, StatsData d, String tecnica) {
		if (p == null || d == null || tecnica == null || comArvore(p) == null) return false;
		String chave = "TechniqueCooldown_" + tecnica;
		int resto = d.getCooldowns().getCooldown(chave);
		if (resto <= 0) return true;
		if (!algum(p, null, (pas, c) -> pas.ignorarRecarga(c, tecnica, resto))) return false;
		d.getCooldowns().removeCooldown(chave);
		return true;
	}

	/**
	 * Players without passives still have the shot recorded, so opponents' passives react to it.
	 * For others the cooldown is folded through kiDisparo and kept at 1 or more, and ultimates
	 * also fire a ULTIMATE charge hook.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void kiDisparo(DMZEvent.KiAttackFireEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer p)) return;
		if (comArvore(p) == null) {

			registrarDisparo(p, event);
			return;
		}
		int r = dobra(p, null, event.getCooldownTicks(),
				(pas, c, v) -> pas.kiDisparo(c, event.getKiAttack(), v));
		event.setCooldownTicks(Math.max(1, r));
		registrarDisparo(p, event);

		if (com.dragonminez.champions.combat.ChampionsUltimateAttacks
				.isUltimate(event.getKiAttack())) carga(p, TipoCarga.ULTIMATE);
	}

	/**
	 * Records the last fired technique for golpe() and tells fight opponents. The charge share is
	 * capped at 175%, so 200% becomes 1.75. Charge ticks are counted from the last cast only when
	 * 1 to 1199 units passed, for example cast at 100 and fire at 160 gives 60.
	 */
	private static void registrarDisparo(ServerPlayer p, DMZEvent.KiAttackFireEvent event) {
		String id = event.getKiAttack() == null ? null : event.getKiAttack().getId();
		LinhagemRuntime.Jogador j = rt(p);
		j.ultimaTecnica = id;
		j.ultimaCargaTecnica = event.getChargeMultiplier();
		j.ultimaTecnicaTick = LinhagemRelogio.agora();

		float pct = 0.0F;
		try {
			pct = event.getStatsData() == null ? 0.0F
					: event.getStatsData().getTechniques().getTechniqueChargePercent();
		} catch (RuntimeException ignorar) { }
		j.ultimaCarregada = pct > 0.0F;
		j.ultimaCargaFracao = pct > 0.0F ? Math.min(pct, 175.0F) / 100.0D : 0.0D;
		long desde = j.ultimaTecnicaTick - j.inicioCargaTecnica;
		j.ultimaCargaTicks = j.ultimaCarregada && desde > 0L && desde < 1200L ? (int) desde : 0;
		if (id != null) paraQuemLuta(p, (sp, js) -> cada(sp, p, (pas, c) -> pas.oponenteDisparou(c, p, id)));
	}

	/**
	 * Runs at LOWEST priority. It stores when charging began, which registrarDisparo later
	 * subtracts.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void kiCarga(
			com.dragonminez.common.events.DMZEvent.KiAttackCastEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer p)) return;
		rt(p).inicioCargaTecnica = LinhagemRelogio.agora();
		carga(p, TipoCarga.TECNICA);
	}

	public static void cargaForte(ServerPlayer p) {
		carga(p, TipoCarga.FORTE);
	}

	/**
	 * Tells the charger's own passives, then the passives of players fighting them.
	 */
	static void carga(ServerPlayer p, TipoCarga t) {
		try {
			cada(p, null, (pas, c) -> pas.cargaIniciada(c, t));
			paraQuemLuta(p, (sp, j) -> cada(sp, p, (pas, c) -> pas.oponenteCarrega(c, p, t)));
		} catch (RuntimeException e) {
			falhaUmaVez("carga", e);
		}
	}

	/**
	 * Only fires while the stats say a technique is charging or being held.
	 */
	public static void cargaInterrompida(
			net.minecraft.world.entity.player.Player player) {
		if (!(player instanceof ServerPlayer p) || comArvore(p) == null) return;
		StatsData d = dados(p);
		if (d == null || !d.getTechniques().isTechniqueCharging()
				&& !d.getTechniques().isChargeHolding()) return;
		cada(p, null, (pas, c) -> pas.cargaInterrompida(c));
	}

	/**
	 * A timed charge factor on the player applies to every type except FORTE. The passive product
	 * is applied only with passives, and the result is clamped to [0.5, 2].
	 */
	public static double velocidadeCarga(ServerPlayer p, TipoCarga t) {
		if (p == null) return 1.0D;
		double f = 1.0D;
		LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
		if (t != TipoCarga.FORTE && a != null && a.cargaAte > agora(p)) f *= a.cargaFator;
		if (comArvore(p) != null) f *= produto(p, null, (pas, c) -> pas.velocidadeCarga(c, t));
		return Math.max(0.5D, Math.min(2.0D, f));
	}

	/**
	 * Plans a dash. Input x/z is turned into a world direction from the player's m_146908_ angle,
	 * and compared with the horizontal direction to the locked target. Then a flee tax, timed
	 * rigidity, the extra-dash flag and passive cost edits are applied. The plan is stored in
	 * j.dash for direcaoDoDash, movimentoDoDash and dashFeito, unless refused.
	 */
	public static Dash dash(ServerPlayer p, boolean duplo, boolean aereo,
			float x, float z, double distancia, int ki, int vigor) {
		if (p == null) return new Dash(duplo, aereo, null, null, false, false,
				distancia, ki, vigor);
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());

		net.minecraft.world.phys.Vec3 frente = net.minecraft.world.phys.Vec3
				.m_82498_(0.0F, p.m_146908_()).m_82541_();
		net.minecraft.world.phys.Vec3 direita = frente.m_82537_(
				new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
		// Forward scaled by z plus right scaled by x, normalised. Zero input leaves a tiny vector,
		// so plain forward is used instead.
		net.minecraft.world.phys.Vec3 dir = frente.m_82490_(z).m_82549_(direita.m_82490_(x));
		dir = dir.m_82556_() < 1.0e-6D ? frente : dir.m_82541_();

		LivingEntity alvo = j == null ? null : alvoTravado(p, j);
		double dot = 0.0D;
		if (alvo != null) {
			net.minecraft.world.phys.Vec3 ate = alvo.m_20182_().m_82546_(p.m_20182_());
			ate = new net.minecraft.world.phys.Vec3(ate.f_82479_, 0.0D, ate.f_82481_);
			// A dot above 0.5 (within about 60° of the target) or below -0.5 sets the two
			// direction flags. No target or a target straight above keeps dot 0.
			if (ate.m_82556_() > 1.0e-6D) dot = dir.m_82526_(ate.m_82541_());
		}
		Dash d = new Dash(duplo, aereo, dir, alvo, dot > 0.5D, dot < -0.5D,
				distancia, ki, vigor);
		if (d.paraLonge) fuga(p, d);
		rigidez(p, d);
		long agoraDash = agora(p);
		if (j != null) {
			// The extra flag holds only if dashExtra granted it in this same tick. The pending
			// flag is consumed either way.
			d.extra = j.dashExtraPendente && j.dashExtraTick == agoraDash;
			j.dashExtraPendente = false;
			j.dashTick = agoraDash;
		}

		// Without passives the plan is returned but not stored, after the single flee tax for away
		// dashes.
		if (j == null || j.ativas.length == 0) {
			if (d.paraLonge) fugaUnicaNoDash(p, d);
			return d;
		}
		try {
			cada(p, alvo, (pas, c) -> pas.custoDash(c, d));
			d.ki = Math.max(0, d.ki);
			d.vigor = Math.max(0, d.vigor);

			// Passive edits may only halve or double the distance, and ki and stamina costs cannot
			// go negative.
			d.distancia = Math.max(distancia * 0.5D, Math.min(distancia * 2.0D, d.distancia));
		} catch (RuntimeException e) {
			falhaUmaVez("custo do dash", e);
		}
		// A refused dash clears any stored plan so later hooks see no dash.
		if (d.recusado) {
			j.dash = null;
			return d;
		}
		if (d.paraLonge) fugaUnicaNoDash(p, d);
		j.dash = d;
		return d;
	}

	/**
	 * Consumes the single flee tax, rounding costs up. For example, 7 ki at 1.5 becomes 11.
	 */
	private static void fugaUnicaNoDash(ServerPlayer p, Dash d) {
		double f = fugaUnica(p, Movimento.DASH_PARA_LONGE, true);
		if (f == 1.0D) return;
		d.ki = (int) Math.ceil(d.ki * f);
		d.vigor = (int) Math.ceil(d.vigor * f);
	}

	/**
	 * Returns the passive-chosen direction only when the stored plan has novaDirecao.
	 */
	public static net.minecraft.world.phys.Vec3 direcaoDoDash(ServerPlayer p,
			net.minecraft.world.phys.Vec3 direcao) {
		LinhagemRuntime.Jogador j = p == null ? null
				: LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		if (j == null || j.dash == null || j.dash.novaDirecao == null) return direcao;
		net.minecraft.world.phys.Vec3 nova = j.dash.direcaoFinal();
		return nova == null ? direcao : nova;
	}

	public static boolean dashRecusado(Dash d) {
		return d != null && d.recusado;
	}

	/**
	 * Timed rigidity scales distance and costs, rounding up, and is consumed here by zeroing
	 * dashAte, so it hits one dash only.
	 */
	private static void rigidez(ServerPlayer p, Dash d) {
		LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
		if (a == null || a.dashAte <= agora(p)) return;
		d.distancia *= a.dashDistanciaFator;
		d.ki = (int) Math.ceil(d.ki * a.dashCustoFator);
		d.vigor = (int) Math.ceil(d.vigor * a.dashCustoFator);
		a.dashAte = 0L;
	}

	/**
	 * A redirecting dash zeroes current motion, using Vec3.f_82478_.
	 */
	public static net.minecraft.world.phys.Vec3 movimentoDoDash(ServerPlayer p,
			net.minecraft.world.phys.Vec3 atual) {
		LinhagemRuntime.Jogador j = p == null ? null
				: LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		return j != null && j.dash != null && j.dash.redirecionar
				? net.minecraft.world.phys.Vec3.f_82478_ : atual;
	}

	/**
	 * Read-once flag: it returns whether the last completed dash was an extra one, then resets it.
	 */
	public static boolean dashFoiExtra(ServerPlayer p) {
		LinhagemRuntime.Jogador j = p == null ? null
				: LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		boolean extra = j != null && j.ultimoDashExtra;
		if (j != null) j.ultimoDashExtra = false;
		return extra;
	}

	/**
	 * One-shot flee factor placed on a player by another player's passive (fugaUnicaDono and
	 * fugaUnicaGlobal). consumir=false only peeks. Consuming clears it and notifies only that
	 * owner's passive with the matching global id through fugaTaxada, if the owner is online with
	 * passives. Returns 1 when nothing is active.
	 */
	static double fugaUnica(LivingEntity quem, Movimento m, boolean consumir) {
		LinhagemRuntime.Alvo a = quem == null ? null
				: LinhagemRuntime.alvoSeExiste(quem.m_20148_());
		if (a == null || a.fugaUnicaAte <= agora(quem) || a.fugaUnicaDono == null) return 1.0D;
		double f = a.fugaUnicaFator;
		if (!consumir) return f;
		java.util.UUID dono = a.fugaUnicaDono;
		int global = a.fugaUnicaGlobal;
		a.fugaUnicaAte = 0L;
		a.fugaUnicaDono = null;
		a.fugaUnicaGlobal = -1;
		net.minecraft.server.MinecraftServer s = quem.m_20194_();
		ServerPlayer sp = s == null ? null : s.m_6846_().m_11259_(dono);
		LinhagemRuntime.Jogador j = sp == null ? null : comArvore(sp);
		if (j != null) for (Passiva pas : j.ativas) {
			if (pas.global() != global) continue;
			try {
				pas.fugaTaxada(new CtxServidor(sp, dados(sp), j, pas, quem, agora(sp)), quem, m);
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
		return f;
	}

	/**
	 * Applies and consumes the one-shot flee tax to an IT preparation cost.
	 */
	public static java.math.BigDecimal custoIt(ServerPlayer p,
			java.math.BigDecimal custo) {
		if (p == null || custo == null || custo.signum() <= 0) return custo;
		double f = fugaUnica(p, Movimento.IT_PREPARO, true);
		return f == 1.0D ? custo : custo.multiply(java.math.BigDecimal.valueOf(f));
	}

	/**
	 * A timed flee cost for away dashes. Unlike fugaUnica it is not consumed.
	 */
	private static void fuga(ServerPlayer p, Dash d) {
		LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
		if (a == null || a.custoFugaAte <= agora(p) || a.custoFugaFator == 1.0D) return;
		d.ki = (int) Math.ceil(d.ki * a.custoFugaFator);
		d.vigor = (int) Math.ceil(d.vigor * a.custoFugaFator);
	}

	/**
	 * Completes a dash only if it was planned this same tick, then clears all dash flags. An
	 * optional step (at most 8 blocks) through LinhagemPecas.passoPara zeroes velocity when it
	 * succeeds. Passives get aoDash, and fight opponents are told of the move with the predicted
	 * destination.
	 */
	public static void dashFeito(ServerPlayer p) {
		if (p == null) return;
		try {
			LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
			Dash d = j != null && j.dashTick == agora(p) ? j.dash : null;
			if (j != null) {
				j.dash = null;
				j.dashExtraPendente = false;
				j.ultimoDashExtra = d != null && d.extra;
			}
			net.minecraft.world.phys.Vec3 rumo = d == null ? null : d.direcaoFinal();
			if (d != null && d.passo > 0.0D && rumo != null) {
				net.minecraft.world.phys.Vec3 destino = p.m_20182_().m_82549_(rumo
						.m_82490_(Math.min(8.0D, d.passo)));
				if (LinhagemPecas.passoPara(p, destino)) {
					p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
					p.f_19864_ = true;
				}
			}
			if (d != null && j.ativas.length > 0)
				cada(p, d.alvo, (pas, c) -> pas.aoDash(c, d));
			Movimento m = d != null && d.paraLonge ? Movimento.DASH_PARA_LONGE : Movimento.DASH;
			movimento(p, m, rumo != null ? p.m_20182_().m_82549_(rumo.m_82490_(d.distancia)) : null);
		} catch (RuntimeException e) {
			falhaUmaVez("dash", e);
		}
	}

	/**
	 * Clears every dash flag so an aborted dash leaves no pending plan or extra flag.
	 */
	public static void dashCancelado(ServerPlayer p) {
		LinhagemRuntime.Jogador j = p == null ? null
				: LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		if (j == null) return;
		j.dash = null;
		j.dashExtraPendente = false;
		j.ultimoDashExtra = false;
	}

	public static boolean dashExtra(ServerPlayer p, boolean aereo) {
		return dashExtra(p, aereo, 0.0F, 0.0F);
	}

	/**
	 * Passives decide if an extra dash is allowed. No input gives a null requested direction. A
	 * grant is stamped with the current tick so only a dash() in the same tick uses it.
	 */
	public static boolean dashExtra(ServerPlayer p, boolean aereo, float x, float z) {
		if (comArvore(p) == null) return false;

		net.minecraft.world.phys.Vec3 dir = null;
		if (x != 0.0F || z != 0.0F) {
			net.minecraft.world.phys.Vec3 frente = net.minecraft.world.phys.Vec3
					.m_82498_(0.0F, p.m_146908_()).m_82541_();
			net.minecraft.world.phys.Vec3 direita = frente.m_82537_(
					new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
			net.minecraft.world.phys.Vec3 v = frente.m_82490_(z).m_82549_(direita.m_82490_(x));
			dir = v.m_82556_() < 1.0e-6D ? null : v.m_82541_();
		}
		net.minecraft.world.phys.Vec3 pedida = dir;
		if (!algum(p, null, (pas, c) -> pas.dashExtra(c, aereo, pedida))) return false;
		LinhagemRuntime.Jogador j = rt(p);
		j.dashExtraPendente = true;
		j.dashExtraTick = agora(p);
		return true;
	}

	/**
	 * Broadcasts a movement to everyone fighting quem, as found by paraQuemLuta.
	 */
	static void movimento(LivingEntity quem, Movimento m, net.minecraft.world.phys.Vec3 destino) {
		paraQuemLuta(quem, (sp, j) -> cada(sp, quem, (pas, c) -> pas.oponenteMoveu(c, quem, m, destino)));
	}

	/**
	 * Records a pending action for cost lookup. It creates the runtime when missing.
	 */
	public static void acaoChampions(ServerPlayer p, AcaoChampions a, LivingEntity alvo) {
		if (p == null) return;
		LinhagemRuntime.Jogador j = rt(p);
		j.acao = a;
		j.acaoAlvo = alvo;
		j.acaoTick = agora(p);
	}

	/**
	 * Passive cost for the pending action while it is fresh. Defensive actions also take the timed
	 * flee cost and peek the single flee tax without consuming it. The result is clamped to [0,
	 * 2].
	 */
	public static float fatorCustoChampions(ServerPlayer p) {
		if (p == null) return 1.0F;
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		if (j == null || j.acao == null || agora(p) - j.acaoTick > ACAO_VALIDADE)
			return 1.0F;
		AcaoChampions a = j.acao;
		LivingEntity alvo = j.acaoAlvo;
		double f = j.ativas.length == 0 ? 1.0D
				: produto(p, alvo, (pas, c) -> pas.custoChampions(c, a, alvo));
		LinhagemRuntime.Alvo eu = LinhagemRuntime.alvoSeExiste(p.m_20148_());
		if (a.defensiva() && eu != null && eu.custoFugaAte > agora(p)) f *= eu.custoFugaFator;
		if (a.defensiva()) f *= fugaUnica(p, a == AcaoChampions.ZANZOKEN
				? Movimento.ZANZOKEN : Movimento.VANISH, false);
		return (float) Math.max(0.0D, Math.min(2.0D, f));
	}

	/**
	 * Consumes the pending action, then the single flee tax for defensive ones, then notifies
	 * passives and broadcasts the movement. VANISH_DEFENSIVO is broadcast as VANISH.
	 */
	public static void pagouChampions(ServerPlayer p) {
		if (p == null) return;
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		if (j == null || j.acao == null) return;
		AcaoChampions a = j.acao;
		LivingEntity alvo = j.acaoAlvo;
		j.acao = null;
		j.acaoAlvo = null;
		try {
			if (a.defensiva()) fugaUnica(p, a == AcaoChampions.ZANZOKEN
					? Movimento.ZANZOKEN : Movimento.VANISH, true);
			if (j.ativas.length > 0)
				cada(p, alvo, (pas, c) -> pas.aoAcaoChampions(c, a, alvo));
			if (a == AcaoChampions.VANISH || a == AcaoChampions.VANISH_DEFENSIVO)
				movimento(p, Movimento.VANISH, null);
			else if (a == AcaoChampions.PERSEGUICAO)
				movimento(p, Movimento.PERSEGUICAO,
						alvo == null ? null : alvo.m_20182_());
			else if (a == AcaoChampions.ZANZOKEN)
				movimento(p, Movimento.ZANZOKEN, null);
		} catch (RuntimeException e) {
			falhaUmaVez("ação Champions", e);
		}
	}

	/**
	 * Records an evasion as the pending action and scales its ki cost, rounding and never going
	 * below 0.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void esquiva(com.dragonminez.common.events.DMZEvent.PlayerEvasionEvent event) {
		ServerPlayer p = event.getPlayer();
		if (event.isCanceled() || p == null || comArvore(p) == null) return;
		acaoChampions(p, AcaoChampions.ESQUIVA, event.getAttacker());
		float f = fatorCustoChampions(p);
		if (f != 1.0F) event.setKiCost(Math.max(0,
				java.lang.Math.round(event.getKiCost() * f)));
	}

	/**
	 * Boost flight cost: the passive factor first, then the consumed single flee tax rounded up,
	 * for example 10 × 1.5 gives 15. Then the boost is broadcast to opponents.
	 */
	public static int custoVoo(ServerPlayer p, int custo) {
		if (p == null || custo <= 0) return custo;
		int c = custoVoo(p, custo, true);
		double f = fugaUnica(p, Movimento.BOOST, true);
		if (f != 1.0D) c = (int) Math.ceil(c * f);
		try {
			movimento(p, Movimento.BOOST, null);
		} catch (RuntimeException e) {
			falhaUmaVez("boost", e);
		}
		return c;
	}

	/**
	 * Rounds to the nearest integer, with the factor clamped to [0, 2].
	 */
	public static int custoVoo(ServerPlayer p, int custo, boolean boost) {
		if (custo <= 0 || comArvore(p) == null) return custo;
		return (int) Math.round(custo * Math.max(0.0D, Math.min(2.0D,
				produto(p, null, (pas, c) -> pas.custoVoo(c, boost)))));
	}

	/**
	 * Damage made by passives grants no bar. Otherwise the gain stays within [0, 3 × points].
	 */
	public static int ganhoBarra(ServerPlayer p, int pontos, LivingEntity alvo) {

		if (LinhagemPecas.danoProprio) return 0;
		if (comArvore(p) == null || pontos <= 0) return pontos;
		return Math.max(0, Math.min(pontos * 3, dobra(p, alvo, pontos,
				(pas, c, v) -> pas.ganhoBarra(c, v))));
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void regenVida(DMZEvent.HealthRegenEvent event) {
		regen(event, Recurso.VIDA);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void regenKi(DMZEvent.EnergyRegenEvent event) {
		regen(event, Recurso.KI);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void regenVigor(DMZEvent.StaminaRegenEvent event) {
		regen(event, Recurso.VIGOR);
	}

	/**
	 * Folds regen modifiers: the no-health-regen window zeroes health, timed per-resource factors
	 * multiply, and stamina takes the guard regen factor for non-exact players. Passives apply
	 * last, but a no-heal window zeroes health instead. The clamp to [0, 3] is applied only when
	 * the result differs from 1.
	 */
	private static void regen(DMZEvent.ResourceRegenEvent event, Recurso r) {
		if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)
				|| event.getAmount() <= 0) return;
		try {
			long agora = agora(p);
			LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
			double f = 1.0D;

			if (r == Recurso.VIDA && a != null && a.semRegenVidaAte > agora) f = 0.0D;
			// regenAte and regenFator are indexed by Recurso ordinal, so the enum order must match
			// those arrays.
			if (a != null && a.regenAte[r.ordinal()] > agora) f *= a.regenFator[r.ordinal()];

			if (r == Recurso.VIGOR
					&& !com.dragonminez.common.numeric
							.ChampionsExactHealthService.isExact(p))
				f *= fatorRegenGuarda(p);
			LinhagemRuntime.Jogador j = comArvore(p);
			if (j != null) {

				// The passive product is skipped once f is already 0, so passives cannot revive
				// blocked regen.
				if (r == Recurso.VIDA && j.semCuraAte > agora) f = 0.0D;
				else if (f > 0.0D) f *= produto(p, null, (pas, c) -> pas.regen(c, r));
			}
			if (f != 1.0D) event.setAmount(event.getAmount() * Math.max(0.0D, Math.min(3.0D, f)));
		} catch (RuntimeException e) {
			falhaUmaVez("regen", e);
		}
	}

	public static double fatorDrenoForma(ServerPlayer p) {
		if (comArvore(p) == null) return 1.0D;
		return Math.max(0.0D, Math.min(2.0D, produto(p, null, (pas, c) -> pas.drenoForma(c))));
	}

	public static boolean formaNaoCai(ServerPlayer p) {
		return comArvore(p) != null && algum(p, null, (pas, c) -> pas.formaNaoCai(c));
	}

	/**
	 * Scales an exact heal and passes it through LinhagemPecas.pagarDivida, which returns what is
	 * left after any debt.
	 */
	public static java.math.BigDecimal curaExata(LivingEntity e, java.math.BigDecimal q) {
		if (e == null || q == null || q.signum() <= 0 || e.m_9236_().m_5776_()) return q;
		try {
			double f = fatorCura(e, LinhagemEfeitos.fracao(q, LinhagemEfeitos.vidaMax(e)));
			java.math.BigDecimal cura = f == 1.0D ? q
					: q.multiply(java.math.BigDecimal.valueOf(f));
			return LinhagemPecas.pagarDivida(e, cura);
		} catch (RuntimeException ex) {
			falhaUmaVez("cura", ex);
			return q;
		}
	}

	/**
	 * Legacy heal path for non-exact entities. The heal share uses max health with a floor of 1 to
	 * avoid dividing by zero, and the amount changes only when the result differs.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void curaLegacy(LivingHealEvent event) {
		LivingEntity e = event.getEntity();
		if (e.m_9236_().m_5776_() || event.isCanceled()
				|| com.dragonminez.common.numeric.ChampionsExactHealthService
						.isExact(e) || event.getAmount() <= 0F) return;
		try {
			double f = fatorCura(e, event.getAmount() / Math.max(1F, e.m_21233_()));
			float cura = (float) (event.getAmount() * f);

			java.math.BigDecimal sobra = LinhagemPecas.pagarDivida(e,
					java.math.BigDecimal.valueOf(Math.max(0F, cura)));
			if (sobra.floatValue() != event.getAmount())
				event.setAmount(Math.max(0F, sobra.floatValue()));
		} catch (RuntimeException ex) {
			falhaUmaVez("cura legacy", ex);
		}
	}

	/**
	 * A timed heal factor applies first. For players with passives, a no-heal window returns 0
	 * before marks are told, otherwise the passive product is clamped to [0, 2]. Mark owners hear
	 * of the effective healed share.
	 */
	private static double fatorCura(LivingEntity e, double fracao) {
		double f = 1.0D;

		LinhagemRuntime.Alvo alvoCura = LinhagemRuntime.alvoSeExiste(e.m_20148_());
		if (alvoCura != null && alvoCura.curaAte > agora(e)) f *= alvoCura.curaFator;
		LinhagemRuntime.Jogador j = comArvore(e);
		if (j != null) {

			if (j.semCuraAte > agora(e)) return 0.0D;
			f = Math.max(0.0D, Math.min(2.0D, f * produto((ServerPlayer) e,
					null, (pas, c) -> pas.cura(c, fracao))));
		}
		LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(e.m_20148_());
		if (a != null && !a.marcas.isEmpty() && f > 0.0D) avisarCura(e, a, fracao * f);
		return f;
	}

	/**
	 * Each unexpired mark's owner, if online with passives, has only the passive with the mark's
	 * global id called through alvoCurou.
	 */
	private static void avisarCura(LivingEntity alvo, LinhagemRuntime.Alvo a, double fracao) {
		net.minecraft.server.MinecraftServer s = alvo.m_20194_();
		if (s == null) return;
		long agora = agora(alvo);
		for (LinhagemRuntime.Marca m : List.copyOf(a.marcas.values())) {
			if (m.ate() <= agora) continue;
			ServerPlayer dono = s.m_6846_().m_11259_(m.dono());
			LinhagemRuntime.Jogador j = dono == null ? null : comArvore(dono);
		if (j == null) continue;
		for (Passiva pas : j.ativas) {
			if (pas.global() != m.global()) continue;
			try {
				pas.alvoCurou(new CtxServidor(dono, dados(dono), j, pas, alvo, agora), alvo,
						fracao);
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
		}
	}

	/**
	 * The result is clamped to [fator, 1], so passives can only raise the slow factor toward 1.
	 */
	public static double fatorLentidao(LivingEntity alvo, String origem,
			double fator) {
		if (!(alvo instanceof ServerPlayer p) || comArvore(p) == null) return fator;
		LivingEntity atk = ultimoAtacante(p);
		double[] f = { fator };
		cada(p, atk, (pas, c) -> f[0] = pas.fatorLentidao(c, origem, f[0]));

		return Math.max(fator, Math.min(1.0D, f[0]));
	}

	public static double fatorCustoTransformacao(ServerPlayer p) {
		if (comArvore(p) == null) return 1.0D;
		return Math.max(0.0D, Math.min(2.0D, produto(p, null, (pas, c) -> pas.custoTransformacao(c))));
	}

	/**
	 * Drain factor clamped to [0, 1], so passives can only reduce a drain.
	 */
	public static java.math.BigDecimal dreno(LivingEntity quem, LivingEntity alvo,
			Recurso r, java.math.BigDecimal valor) {
		if (valor == null || !(alvo instanceof ServerPlayer pv) || comArvore(pv) == null) return valor;
		double f = Math.max(0.0D, Math.min(1.0D,
				produto(pv, quem, (pas, c) -> pas.drenoRecebido(c, r, quem))));
		return f == 1.0D ? valor
				: valor.multiply(java.math.BigDecimal.valueOf(f));
	}

	public static void drenou(LivingEntity quem, LivingEntity alvo,
			Recurso r) {
		if (!(quem instanceof ServerPlayer p) || comArvore(p) == null) return;
		cada(p, alvo, (pas, c) -> pas.drenou(c, alvo, r));
	}

	public static double alcanceExtra(ServerPlayer p, Entity alvo) {
		return alcanceExtra(p, alvo, 3.0D);
	}

	/**
	 * Heavy attack decides the type, FORTE or COMBO. A bad base range falls back to 3. Passive
	 * offers are summed with negatives dropped, and the total is clamped to [0, 3].
	 */
	public static double alcanceExtra(ServerPlayer p, Entity alvo, double alcanceBase) {
		if (comArvore(p) == null) return 0.0D;
		TipoGolpe t = HeavyAttack.active(p) ? TipoGolpe.FORTE : TipoGolpe.COMBO;
		LivingEntity a = alvo instanceof LivingEntity le ? le : null;
		double base = Double.isFinite(alcanceBase) && alcanceBase > 0.0D
				? alcanceBase : 3.0D;
		double[] soma = { 0.0D };
		cada(p, a, (pas, c) -> soma[0] += Math.max(0.0D, pas.alcanceExtra(c, t, base)));
		return Math.max(0.0D, Math.min(3.0D, soma[0]));
	}

	public static void agarrado(LivingEntity vitima, LivingEntity quem) {
		if (!(vitima instanceof ServerPlayer p) || comArvore(p) == null) return;
		cada(p, quem, (pas, c) -> pas.agarrado(c, quem));
	}

	/**
	 * Grab duration factor clamped to [0.5, 1].
	 */
	public static double fatorAgarrao(LivingEntity vitima, LivingEntity quem) {
		if (!(vitima instanceof ServerPlayer p) || comArvore(p) == null) return 1.0D;
		return Math.max(0.5D, Math.min(1.0D,
				produto(p, quem, (pas, c) -> pas.duracaoAgarrao(c, quem))));
	}

	/**
	 * Any passive's veto blocks the finisher.
	 */
	public static boolean podeSerFinalizado(LivingEntity vitima, LivingEntity quem) {
		if (!(vitima instanceof ServerPlayer p) || comArvore(p) == null) return true;
		return !algum(p, quem, (pas, c) -> !pas.podeSerFinalizado(c, quem));
	}

	/**
	 * Takes the largest pass-through offer, capped at 0.9. A positive value is recorded in PASSOU
	 * so fatorCamada scales the same tick's hit by it. For example, 0.3 makes the later hit deal
	 * 30%.
	 */
	public static double furaBarreira(DamageSource fonte, LivingEntity alvo, float valor) {
		LivingEntity atk = resolverAtacante(null, fonte);
		if (!(atk instanceof ServerPlayer p) || comArvore(p) == null || alvo == null) return 0.0D;
		Golpe g = golpe(atk, alvo, fonte, null,
				java.math.BigDecimal.valueOf(Math.max(0.0F, valor)));
		double[] maior = { 0.0D };
		cada(p, alvo, (pas, c) -> maior[0] = Math.max(maior[0], pas.furaBarreira(c, g)));
		double f = Math.max(0.0D, Math.min(0.9D, maior[0]));

		if (f > 0.0D) LinhagemRuntime.PASSOU.put(alvo.m_20148_(),
				new LinhagemRuntime.Passou(atk.m_20148_(), f, agora(alvo)));
		return f;
	}

	/**
	 * An attacker with passives hitting an enemy's barrier scales the wear, clamped to [0, 3]. A
	 * barrier registered in BARREIRAS then lets its online owner's passive with the matching
	 * global id scale it, clamped to [0, 2]. Other passives return 1.
	 */
	public static float desgasteBarreira(KiBarrierEntity b, float valor, Entity atacante) {
		if (b == null || valor <= 0.0F) return valor;
		LivingEntity atk = atacante instanceof LivingEntity le ? le
				: atacante instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity d0 ? d0
						: null;
		float v = valor;
		try {
			LivingEntity donoB = b.m_19749_() instanceof LivingEntity o ? o : null;
			if (atk instanceof ServerPlayer pa && donoB != null
					&& comArvore(pa) != null && oponente(pa, donoB)) {
				float base = v;
				v *= Math.max(0.0D, Math.min(3.0D,
						produto(pa, donoB, (pas, c) -> pas.danoNaBarreira(c, donoB, base))));
			}
		} catch (RuntimeException e) {
			falhaUmaVez("dano na barreira", e);
		}
		LinhagemRuntime.Barreira br = LinhagemRuntime.BARREIRAS.get(b.m_19879_());
		if (br == null || v <= 0.0F) return v;
		net.minecraft.server.MinecraftServer s = b.m_20194_();
		ServerPlayer dono = s == null ? null : s.m_6846_().m_11259_(br.dono());
		if (dono == null || comArvore(dono) == null) return v;
		float pedido = v;
		double f = Math.max(0.0D, Math.min(2.0D, produto(dono, atk,
				(pas, c) -> pas.global() == br.global()
						? pas.barreiraAbsorve(c, atk, pedido) : 1.0D)));
		return (float) (v * f);
	}

	/**
	 * A hidden body lets ki projectiles pass.
	 */
	public static boolean atravessa(AbstractKiProjectile projetil, Entity alvo) {
		return corpoOculto(alvo) || LinhagemPecas.atravessa(projetil, alvo);
	}

	/**
	 * With zenkaiSoOponente on, a zenkai counts only if an opponent hit landed within the window
	 * (seconds × 20). A player without a runtime does not qualify.
	 */
	public static boolean zenkaiConta(ServerPlayer p) {
		LinhagemConfig.Valores c = LinhagemConfig.get();
		if (!c.zenkaiSoOponente || p == null) return true;
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		return j != null && agora(p) - j.ultimoGolpeRecebido <= c.zenkaiJanelaSegundos * 20L;
	}

	public static void defesaPerfeita(ServerPlayer p, LivingEntity atk, TipoDefesa t) {
		if (p == null || comArvore(p) == null) return;
		try {
			cada(p, atk, (pas, c) -> pas.defesaPerfeita(c, t, atk));
		} catch (RuntimeException e) {
			falhaUmaVez("defesa perfeita", e);
		}
	}

	/**
	 * Adds non-negative extra window milliseconds across passives, clamped to [0, 60]. The
	 * attacker is the source entity, a projectile owner, or the last attacker only when no source
	 * was given.
	 */
	public static int janelaExtraMs(LivingEntity defensor, TipoDefesa t, Entity fonte,
			DamageSource dano) {
		if (!(defensor instanceof ServerPlayer p) || comArvore(p) == null) return 0;
		try {
			LivingEntity atk = fonte instanceof LivingEntity le ? le
					: fonte instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono
							? dono : fonte == null ? ultimoAtacante(p) : null;
			TipoGolpe g = dano == null ? null : classificar(atk, dano, null);
			int ms = dobra(p, atk, 0, (pas, c, v) -> v
					+ Math.max(0, pas.janelaDefesaMs(c, t, atk, g)));
			return Math.max(0, Math.min(60, ms));
		} catch (RuntimeException e) {
			falhaUmaVez("janela", e);
			return 0;
		}
	}

	/**
	 * Consumes the entry for this attacker even when expired, so one marking cancels one parry at
	 * most.
	 */
	public static boolean semParry(LivingEntity defensor, Entity fonte) {
		if (defensor == null) return false;
		LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(defensor.m_20148_());
		if (a == null || a.semParry.isEmpty()) return false;
		LivingEntity atk = fonte instanceof LivingEntity le ? le
				: fonte instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono ? dono
						: null;
		if (atk == null) return false;
		Long ate = a.semParry.remove(atk.m_20148_());
		return ate != null && ate > agora(defensor);
	}

	/**
	 * Extra counter window summed across passives, clamped to [0, 40].
	 */
	public static int janelaContraExtra(ServerPlayer p, LivingEntity atk) {
		if (comArvore(p) == null) return 0;
		return Math.max(0, Math.min(40,
				dobra(p, atk, 0, (pas, c, v) -> v + Math.max(0, pas.janelaContraAtaque(c, atk)))));
	}

	private record Fonte(DamageSource fonte, long tick) {}
	/**
	 * Source of the latest hurt event per player, stamped with the tick, so bloqueio can classify
	 * the blocked hit. Cleared every tick, with new entries dropped once 1024 are held.
	 */
	private static final Map<UUID, Fonte> FONTES = new HashMap<>();

	private static final int MAX_FONTES = 1024;

	/**
	 * HIGHEST priority captures the source before other handlers see the event.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void fonteDoGolpe(LivingHurtEvent event) {
		LivingEntity v = event.getEntity();
		if (!(v instanceof ServerPlayer) || v.m_9236_().m_5776_()) return;
		if (FONTES.size() < MAX_FONTES) FONTES.put(v.m_20148_(),
				new Fonte(event.getSource(), agora(v)));
	}

	/**
	 * Records the block before any tree check, so golpe and fatorPostura see it even for players
	 * without passives. The blocked amount is original minus final, never below 0. A parry also
	 * fires defesaPerfeita PARRY.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void bloqueio(DMZEvent.PlayerBlockEvent event) {
		if (event.isCanceled()) return;
		ServerPlayer v = event.getVictim();
		LivingEntity atk = event.getAttacker();
		boolean parry = event.isParry();
		BLOQUEIOS.put(v.m_20148_(),
				new Bloqueio(atk == null ? null : atk.m_20148_(), parry, agora(v)));
		try {
			if (comArvore(v) == null && !(atk instanceof ServerPlayer pa0
					&& comArvore(pa0) != null)) return;
			Fonte f = FONTES.get(v.m_20148_());
			TipoGolpe tipo = classificar(atk, f != null && f.tick() == agora(v)
					? f.fonte() : null, null);

			if (comArvore(v) != null) {
				java.math.BigDecimal bloqueado = java.math.BigDecimal.valueOf(Math.max(0.0F,
						event.getOriginalDamage() - event.getFinalDamage()));
				cada(v, atk, (pas, c) -> pas.bloqueou(c, atk, parry, bloqueado, tipo));
				if (parry) cada(v, atk, (pas, c) -> pas.defesaPerfeita(c, TipoDefesa.PARRY, atk));
			}
			if (atk instanceof ServerPlayer pa && comArvore(pa) != null)
				cada(pa, v, (pas, c) -> pas.foiBloqueado(c, v, parry, tipo));
		} catch (RuntimeException e) {
			falhaUmaVez("bloqueio", e);
		}
	}

	/**
	 * Only ki projectiles from a hostile shooter can be deflected by passives.
	 */
	public static boolean desviarProjetil(net.minecraft.world.entity.player.Player alvo,
			DamageSource fonte) {
		if (!(alvo instanceof ServerPlayer p) || comArvore(p) == null || fonte == null
				|| !(fonte.m_7640_() instanceof AbstractKiProjectile k)) return false;
		LivingEntity atirador = k.m_19749_() instanceof LivingEntity le ? le : null;
		if (atirador == null || !oponente(atirador, p)) return false;
		return algum(p, atirador, (pas, c) -> pas.projetilChegando(c, atirador));
	}

	public static LivingEntity atirador(DamageSource fonte) {
		return fonte != null && fonte.m_7640_() instanceof Projectile pr
				&& pr.m_19749_() instanceof LivingEntity le ? le : null;
	}

	public static void kiAparado(net.minecraft.world.entity.player.Player defensor,
			DamageSource fonte, LivingEntity atirador) {
		if (!(defensor instanceof ServerPlayer p) || comArvore(p) == null || fonte == null)
			return;
		Entity projetil = fonte.m_7640_();
		cada(p, atirador, (pas, c) -> pas.kiAparado(c, projetil, atirador));
	}

	/**
	 * Tells the firing player's passives about each new ki projectile on a level whose m_5776_ is
	 * false.
	 */
	@SubscribeEvent
	public static void projetilNasceu(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_()
				|| !(event.getEntity() instanceof AbstractKiProjectile k)) return;
		if (k.m_19749_() instanceof ServerPlayer p && comArvore(p) != null) {
			try {
				cada(p, null, (pas, c) -> pas.projetilDisparado(c, k));
			} catch (RuntimeException e) {
				falhaUmaVez("projétil", e);
			}
		}
	}

	/**
	 * Stored for classificar, with null ability and mode kept as empty strings.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void impacto(
			com.dragonminez.champions.api.event.ChampionsCombatImpactEvent event) {
		if (event.isCanceled() || event.attacker() == null) return;
		IMPACTOS.put(event.attacker().m_20148_(), new Impacto(
				event.ability() == null ? "" : event.ability(),
				event.impactMode() == null ? "" : event.impactMode(),
				agora(event.attacker())));
	}

	/**
	 * A false comecando ends the finisher. Starting stores the final-blow flag even for players
	 * without passives, since classificar, isento and salvar read it.
	 */
	public static void finalizacaoContato(ServerPlayer atk, LivingEntity vit,
			boolean golpeFinal, boolean comecando) {
		if (atk == null) return;
		if (!comecando) {
			FINALIZANDO.remove(atk.m_20148_());
			return;
		}
		FINALIZANDO.put(atk.m_20148_(), golpeFinal);
		if (comArvore(atk) == null) return;
		cada(atk, vit, (pas, c) -> pas.finalizacao(c, vit, golpeFinal));
	}

	public static void clashVencido(LivingEntity vencedor, LivingEntity perdedor) {
		if (!(vencedor instanceof ServerPlayer p) || comArvore(p) == null) return;
		cada(p, perdedor, (pas, c) -> pas.clashVencido(c, perdedor));
	}

	public static void flowPerfeito(LivingEntity atk, LivingEntity vit, int golpe) {
		if (!(atk instanceof ServerPlayer p) || comArvore(p) == null) return;
		cada(p, vit, (pas, c) -> pas.flowPerfeito(c, vit, golpe));
	}

	public static void comboBreaker(ServerPlayer p) {
		if (comArvore(p) == null) return;
		cada(p, null, (pas, c) -> pas.comboBreaker(c));
	}

	/**
	 * The movement broadcast happens even without passives, so opponents' passives still react.
	 */
	public static void itPreparo(ServerPlayer p, LivingEntity alvo) {
		try {
			if (comArvore(p) != null) cada(p, alvo, (pas, c) -> pas.itPreparo(c, alvo));
			movimento(p, Movimento.IT_PREPARO, null);
		} catch (RuntimeException e) {
			falhaUmaVez("IT preparo", e);
		}
	}

	public static void itChegada(ServerPlayer p, LivingEntity alvo) {
		try {
			if (comArvore(p) != null)
				cada(p, alvo, (pas, c) -> pas.itChegada(c, alvo));
			movimento(p, Movimento.IT_CHEGADA, p.m_20182_());
		} catch (RuntimeException e) {
			falhaUmaVez("IT chegada", e);
		}
	}

	/**
	 * A repeated id is ignored. A negative id means the lock was released and the passives get a
	 * null target.
	 */
	public static void aoTravar(ServerPlayer p, int id) {
		if (p == null) return;
		LinhagemRuntime.Jogador j = rt(p);
		if (j.travadoId == id) return;
		j.travadoId = id;
		if (j.ativas.length == 0) return;
		LivingEntity alvo = id >= 0 && p.m_284548_().m_6815_(id) instanceof LivingEntity le
				? le : null;
		cada(p, alvo, (pas, c) -> pas.alvoTravado(c, alvo));
	}

	/**
	 * Stores the error on the erring entity's own runtime, then tells its passives and those of
	 * anyone fighting it.
	 */
	public static void erro(LivingEntity quem, LivingEntity alvo, ErroCombate e) {
		if (quem == null || e == null || quem.m_9236_().m_5776_()) return;
		try {
			LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(quem.m_20148_(), agora(quem));
			a.erro = e;
			a.erroTick = agora(quem);
			if (quem instanceof ServerPlayer p && comArvore(p) != null)
				cada(p, alvo, (pas, c) -> pas.aoErrar(c, e));
			paraQuemLuta(quem, (sp, j) -> cada(sp, quem, (pas, c) -> pas.oponenteErrou(c, quem, e)));
		} catch (RuntimeException ex) {
			falhaUmaVez("erro", ex);
		}
	}

	/**
	 * A non-empty new form fires transformou. Otherwise a non-empty old form fires destransformou,
	 * flagged as voluntary while more than 1% ki remains.
	 */
	@SubscribeEvent
	public static void forma(
			com.dragonminez.common.events.DMZEvent.FormChangeEvent event) {
		ServerPlayer p = event.getPlayer();
		if (p == null || comArvore(p) == null) return;
		try {
			if (!event.getNewForm().isEmpty()) {
				cada(p, null, (pas, c) ->
						pas.transformou(c, event.getOldForm(), event.getNewForm()));
			} else if (!event.getOldForm().isEmpty()) {
				boolean vontade = LinhagemEfeitos.fracaoKi(dados(p)) > 0.01D;
				cada(p, null, (pas, c) ->
						pas.destransformou(c, event.getOldForm(), vontade));
			}
		} catch (RuntimeException e) {
			falhaUmaVez("forma", e);
		}
	}

	/**
	 * Skipped during a heavy attack. It prefers the locked target among those hit, then the first
	 * hit, then the locked target even if it was not hit.
	 */
	public static void golpeLeve(ServerPlayer p, List<LivingEntity> alvos) {
		if (p == null || comArvore(p) == null || HeavyAttack.active(p)) return;
		try {
			LinhagemRuntime.Jogador j = rt(p);
			LivingEntity travado = alvoTravado(p, j);
			LivingEntity alvo = null;
			if (alvos != null) for (LivingEntity e : alvos) {
				if (e == travado) { alvo = e; break; }
				if (alvo == null) alvo = e;
			}
			if (alvo == null) alvo = travado;
			LivingEntity a = alvo;
			cada(p, a, (pas, c) -> pas.golpeLeve(c, a));
		} catch (RuntimeException e) {
			falhaUmaVez("golpe leve", e);
		}
	}

	/**
	 * The grabber's hook receives true and the victim's false, with the same outcome flags.
	 */
	public static void agarraoAcabou(LivingEntity quemAgarrou, LivingEntity vitima,
			boolean arremessou, boolean escapou) {
		try {
			if (quemAgarrou instanceof ServerPlayer pa && comArvore(pa) != null)
				cada(pa, vitima, (pas, c) -> pas.agarraoAcabou(c, vitima, true, arremessou, escapou));
			if (vitima instanceof ServerPlayer pv && comArvore(pv) != null)
				cada(pv, quemAgarrou, (pas, c) ->
						pas.agarraoAcabou(c, quemAgarrou, false, arremessou, escapou));
		} catch (RuntimeException e) {
			falhaUmaVez("fim do agarrão", e);
		}
	}

	public static void levantou(LivingEntity quem, boolean noAr) {
		if (quem == null || quem.m_9236_().m_5776_()) return;
		try {
			paraQuemLuta(quem, (sp, j) -> cada(sp, quem, (pas, c) -> pas.alvoLevantou(c, quem, noAr)));
		} catch (RuntimeException e) {
			falhaUmaVez("levantou", e);
		}
	}

	/**
	 * Last body impact tick per entity, used to ignore repeats within 10 ticks. It is cleared when
	 * it reaches 1024 entries and every 200 server ticks.
	 */
	private static final Map<UUID, Long> IMPACTOS_CORPO = new HashMap<>();

	/**
	 * Persistent-data key marking a ki projectile that touched a living target, so projetilSaiu
	 * does not report it as a miss.
	 */
	static final String TOCOU = "LinhagemTocou";

	/**
	 * Impacts within 10 ticks of the last are ignored, while a negative difference is not. The
	 * victim's passives get impactoSofrido. A hostile attacker's passives get impactoCausado.
	 */
	public static void impactoCorpo(LivingEntity vitima, boolean parede) {
		if (vitima == null || vitima.m_9236_().m_5776_()) return;
		long agora = agora(vitima);
		Long antes = IMPACTOS_CORPO.get(vitima.m_20148_());
		if (antes != null && agora - antes >= 0L && agora - antes < 10L) return;
		if (IMPACTOS_CORPO.size() >= MAX_FONTES) IMPACTOS_CORPO.clear();
		IMPACTOS_CORPO.put(vitima.m_20148_(), agora);
		TipoImpacto t = parede ? TipoImpacto.PAREDE : TipoImpacto.CHAO;
		try {
			LivingEntity atk = ultimoAtacante(vitima);
			if (vitima instanceof ServerPlayer pv && comArvore(pv) != null)
				cada(pv, atk, (pas, c) -> pas.impactoSofrido(c, atk, t));
			if (atk instanceof ServerPlayer pa && comArvore(pa) != null
					&& oponente(pa, vitima))
				cada(pa, vitima, (pas, c) -> pas.impactoCausado(c, vitima, t));
		} catch (RuntimeException e) {
			falhaUmaVez("impacto", e);
		}
	}

	/**
	 * The chase factor is clamped to [0.8, 1.5] and scales only acceleration and max speed.
	 * Standoff and distances stay as given.
	 */
	public static com.dragonminez.champions.combat.ChampionsCombatApproach.Parameters
			perseguicao(LivingEntity atk,
					com.dragonminez.champions.combat.ChampionsCombatApproach.Parameters base) {
		if (!(atk instanceof ServerPlayer p) || base == null || comArvore(p) == null)
			return base;
		try {
			LivingEntity alvo = alvoTravado(p, rt(p));
			double f = Math.max(0.8D, Math.min(1.5D,
					produto(p, alvo, (pas, c) -> pas.velocidadePerseguicao(c, alvo))));
			if (f == 1.0D) return base;
			return new com.dragonminez.champions.combat.ChampionsCombatApproach.Parameters(
					base.acceleration() * f, base.maxSpeed() * f, base.standoff(),
					base.arrivalDistance(), base.maxDistance());
		} catch (RuntimeException e) {
			falhaUmaVez("velocidade da perseguição", e);
			return base;
		}
	}

	/**
	 * Without a given point, the attacker's current position is used as the arrival spot.
	 */
	public static void perseguicaoChegou(LivingEntity atk, LivingEntity alvo,
			net.minecraft.world.phys.Vec3 ponto) {
		if (atk == null || atk.m_9236_().m_5776_()) return;
		try {
			net.minecraft.world.phys.Vec3 onde = ponto != null ? ponto : atk.m_20182_();
			if (atk instanceof ServerPlayer p && comArvore(p) != null)
				cada(p, alvo, (pas, c) -> pas.perseguicaoChegou(c, alvo, onde));
			movimento(atk, Movimento.PERSEGUICAO_CHEGADA, onde);
		} catch (RuntimeException e) {
			falhaUmaVez("chegada da perseguição", e);
		}
	}

	/**
	 * Sets the TOCOU flag once.
	 */
	public static void projetilTocou(AbstractKiProjectile k, LivingEntity alvo) {
		if (k == null || k.m_9236_().m_5776_() || alvo == null) return;
		if (!k.getPersistentData().m_128471_(TOCOU))
			k.getPersistentData().m_128379_(TOCOU, true);
	}

	public static void curaTocou(AbstractKiProjectile k, LivingEntity alvo) {
		if (k == null || alvo == null
				|| !(k.m_19749_() instanceof ServerPlayer p) || comArvore(p) == null) return;
		try {
			cada(p, null, (pas, c) -> pas.curaTocou(c, alvo, k));
		} catch (RuntimeException e) {
			falhaUmaVez("cura tocou", e);
		}
	}

	/**
	 * Only non-barrier ki projectiles of players with passives count. A miss needs a removal
	 * reason that passes m_146965_, a projectile still firing, and no TOCOU flag.
	 */
	@SubscribeEvent
	public static void projetilSaiu(EntityLeaveLevelEvent event) {
		if (event.getLevel().m_5776_()
				|| !(event.getEntity() instanceof AbstractKiProjectile k)
				|| k instanceof KiBarrierEntity) return;
		if (!(k.m_19749_() instanceof ServerPlayer p) || comArvore(p) == null) return;
		Entity.RemovalReason r = k.m_146911_();
		if (r == null || !r.m_146965_() || !k.isFiring()
				|| k.getPersistentData().m_128471_(TOCOU)) return;
		try {
			cada(p, null, (pas, c) -> pas.projetilErrou(c, k));
		} catch (RuntimeException e) {
			falhaUmaVez("projétil errou", e);
		}
	}

	/**
	 * One-shot: while active it returns the posture maximum scaled once, for example 100 × 0.6
	 * gives 60, and may extend the no-guard-regen window. It then resets to full.
	 */
	public static java.math.BigDecimal voltaDaPostura(LivingEntity alvo,
			java.math.BigDecimal maxima) {
		LinhagemRuntime.Alvo a = alvo == null ? null : LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
		long agora = agora(alvo);
		if (a == null || maxima == null || a.voltaAte <= agora) return maxima;
		double f = a.voltaFracao;
		if (a.voltaSemRegen > 0) a.semRegenGuardaAte = Math.max(a.semRegenGuardaAte,
				agora + a.voltaSemRegen);
		a.voltaAte = 0L;
		a.voltaFracao = 1.0D;
		a.voltaSemRegen = 0;
		return f >= 1.0D ? maxima : maxima.multiply(java.math.BigDecimal.valueOf(f));
	}

	/**
	 * The empty-set test skips the runtime lookup in the common case. A body counts only while its
	 * runtime's ocultoAte is still ahead of the clock.
	 */
	public static boolean corpoOculto(Entity e) {
		if (e == null || LinhagemRuntime.OCULTOS.isEmpty()
				|| !LinhagemRuntime.OCULTOS.contains(e.m_20148_())) return false;
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(e.m_20148_());
		return j != null && j.ocultoAte > LinhagemRelogio.agora();
	}

	/**
	 * A zero or negative duration reveals instead. The duration is capped at 400. The effect is
	 * added only if the player lacked it when hiding began, so revelar never removes an effect the
	 * player already had. Nearby mobs drop the player as target.
	 */
	static void esconderCorpo(ServerPlayer p, LinhagemRuntime.Jogador j, int global, int ticks) {
		if (p == null || j == null) return;
		long agora = agora(p);
		if (ticks <= 0) {
			revelar(p, j);
			return;
		}

		int t = Math.min(400, ticks);
		if (j.ocultoAte <= agora) j.ocultoEfeito = !p.m_21023_(net.minecraft.world.effect.MobEffects.f_19609_);
		j.ocultoAte = agora + t;
		j.ocultoGlobal = global;
		j.sujo = true;
		LinhagemRuntime.OCULTOS.add(p.m_20148_());
		if (j.ocultoEfeito) p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.f_19609_, t + 2, 0, false, false, false));

		largarAlvo(p);
		LinhagemRede.cena(p, null, global, 5, t, p.m_20182_());
	}

	/**
	 * Does nothing for players who are not hidden. It removes only the effect this code added, and
	 * plays the scene with length 0 for players passing m_6084_.
	 */
	static void revelar(ServerPlayer p, LinhagemRuntime.Jogador j) {
		if (p == null || j == null) return;
		if (j.ocultoAte == 0L && !LinhagemRuntime.OCULTOS.contains(p.m_20148_())) return;
		int global = j.ocultoGlobal;
		if (j.ocultoEfeito) p.m_21195_(net.minecraft.world.effect.MobEffects.f_19609_);
		j.ocultoAte = 0L;
		j.ocultoGlobal = -1;
		j.ocultoEfeito = false;
		j.sujo = true;
		LinhagemRuntime.OCULTOS.remove(p.m_20148_());
		if (global >= 0 && p.m_6084_())
			LinhagemRede.cena(p, null, global, 5, 0, p.m_20182_());
	}

	/**
	 * Clears the target of mobs inside a 48-block inflation of the player's box that currently
	 * target them.
	 */
	private static void largarAlvo(ServerPlayer p) {
		for (net.minecraft.world.entity.Mob m : p.m_284548_().m_6443_(net.minecraft.world.entity.Mob.class,
				p.m_20191_().m_82400_(48.0D), m -> m.m_5448_() == p))
			m.m_6710_(null);
	}

	/**
	 * Mobs cannot newly target a hidden body.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void mirar(net.minecraftforge.event.entity.living.LivingChangeTargetEvent event) {
		if (event.getNewTarget() != null && corpoOculto(event.getNewTarget()))
			event.setNewTarget(null);
	}

	/**
	 * Cancels attacks on a hidden body only when the source has a m_7639_ entity, so environmental
	 * damage still lands.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void atacarOculto(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
		if (!LinhagemRuntime.OCULTOS.isEmpty()
				&& event.getSource().m_7639_() != null && corpoOculto(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void projetilNoOculto(ProjectileImpactEvent event) {
		if (!LinhagemRuntime.OCULTOS.isEmpty()
				&& event.getRayTraceResult() instanceof net.minecraft.world.phys.EntityHitResult hit
				&& corpoOculto(hit.m_82443_()))
			event.setCanceled(true);
	}

	public static boolean naoTrava(Entity alvo) {
		return corpoOculto(alvo);
	}

	/**
	 * Runs every 5 ticks. It drops offline or runtime-less entries, reveals bodies whose player
	 * fails m_6084_ or whose time has run out, and keeps clearing mob targets for the rest.
	 */
	private static void ocultos(net.minecraft.server.MinecraftServer s) {
		if (LinhagemRuntime.OCULTOS.isEmpty()) return;
		for (UUID u : List.copyOf(LinhagemRuntime.OCULTOS)) {
			ServerPlayer p = s.m_6846_().m_11259_(u);
			LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(u);
			if (p == null || j == null) {
				LinhagemRuntime.OCULTOS.remove(u);
				continue;
			}
			if (!p.m_6084_() || j.ocultoAte <= agora(p)) {
				revelar(p, j);
				continue;
			}

			largarAlvo(p);
		}
	}

	/**
	 * The killer is found from the source, then m_21232_. A valid hostile kill fires derrota. A
	 * dead player's nearby allies get aliadoCaiu, and the player is revealed and cleared.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void morte(LivingDeathEvent event) {
		if (event.isCanceled()) return;
		LivingEntity vitima = event.getEntity();
		if (vitima.m_9236_().m_5776_()) return;
		try {

			LivingEntity matador = resolverAtacante(null, event.getSource());
			if (matador == null) matador = vitima.m_21232_();
			if (matador instanceof ServerPlayer pk && comArvore(pk) != null
					&& oponente(pk, vitima) && derrotaValida(pk, vitima)) {
				LivingEntity v = vitima;
				cada(pk, vitima, (pas, c) -> pas.derrota(c, v));
			}

			if (vitima instanceof ServerPlayer pv) {
				for (ServerPlayer aliado : partyPerto(pv, 24.0D))
					cada(aliado, null, (pas, c) -> pas.aliadoCaiu(c, pv));
				revelar(pv, LinhagemRuntime.jogadorSeExiste(pv.m_20148_()));
				LinhagemRuntime.limpar(pv.m_20148_());
			}
		} catch (RuntimeException e) {
			falhaUmaVez("morte", e);
		}
	}

	/**
	 * Non-player victims always count. A killer:victim pair counts again only after the configured
	 * PvP cooldown in seconds × 20.
	 */
	static boolean derrotaValida(ServerPlayer matador, LivingEntity vitima) {
		if (!(vitima instanceof ServerPlayer)) return true;
		long agora = agora(matador);
		String k = matador.m_20148_() + ":" + vitima.m_20148_();
		Long ate = LinhagemRuntime.DERROTAS.get(k);
		if (ate != null && ate > agora) return false;
		LinhagemRuntime.DERROTAS.put(k, agora + LinhagemConfig.get().derrotas.pvpPorAlvoSegundos * 20L);
		return true;
	}

	/**
	 * Starts from a clean runtime and no stored active effects. Story points are reconciled, then
	 * the runtime is rebuilt and synced.
	 */
	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		LinhagemRuntime.limpar(p.m_20148_());
		StatsData d = dados(p);
		LinhagemEfeitos.limparAtivas(d);
		if (d != null) {
			reconciliar(p, d);
			atualizar(p, rt(p));
			LinhagemRede.sync(p, d, (byte) 0);
		}
	}

	/**
	 * Forgets every per-player record held here and in the runtime and telemetry.
	 */
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p)
			revelar(p, LinhagemRuntime.jogadorSeExiste(p.m_20148_()));
		LinhagemEfeitos.limparAtivas(dados(event.getEntity()));
		LinhagemRuntime.esquecer(event.getEntity().m_20148_());
		LinhagemTelemetria.esquecer(event.getEntity().m_20148_());
		ACOES.remove(event.getEntity().m_20148_());
		SUSPENSOS.remove(event.getEntity().m_20148_());
	}

	/**
	 * Only a death clone resets the runtime and effects. A non-death clone keeps them.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void clone(PlayerEvent.Clone event) {
		if (!event.isWasDeath()) return;

		LinhagemRuntime.limpar(event.getEntity().m_20148_());
		LinhagemEfeitos.limparAtivas(dados(event.getEntity()));
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			atualizar(p, rt(p));
			LinhagemRede.sync(p, dados(p), (byte) 0);
		}
	}

	/**
	 * A dimension change ends a running fight through saiuLuta, reveals and clears runtime and
	 * effects.
	 */
	@SubscribeEvent
	public static void mundo(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		if (j != null && j.emLuta) cada(p, null, (pas, c) -> pas.saiuLuta(c));
		revelar(p, j);
		LinhagemRuntime.limpar(p.m_20148_());
		LinhagemEfeitos.limparAtivas(dados(p));
	}

	/**
	 * Only binding, unbinding and membership changes reset the actor's runtime.
	 */
	@SubscribeEvent
	public static void instancia(
			com.dragonminez.champions.api.event.ChampionsInstanceEvent event) {
		if (event.actor() == null || !(event.type()
				== com.dragonminez.champions.api.event.ChampionsInstanceEvent
						.Type.ENTITY_BOUND
				|| event.type()
				== com.dragonminez.champions.api.event
						.ChampionsInstanceEvent.Type.ENTITY_UNBOUND
				|| event.type()
				== com.dragonminez.champions.api.event
						.ChampionsInstanceEvent.Type.MEMBERSHIP_CHANGED)) return;

		net.minecraft.server.MinecraftServer s =
				ServerLifecycleHooks.getCurrentServer();
		ServerPlayer p = s == null ? null : s.m_6846_().m_11259_(event.actor());
		if (p != null)
			revelar(p, LinhagemRuntime.jogadorSeExiste(p.m_20148_()));

		LinhagemRuntime.limpar(event.actor());
	}

	/**
	 * Clears every static map. FALHAS is kept.
	 */
	@SubscribeEvent
	public static void parada(net.minecraftforge.event.server.ServerStoppedEvent event) {
		LinhagemRuntime.limparTudo();
		EM_CURSO.clear();
		BLOQUEIOS.clear();
		IMPACTOS.clear();
		FINALIZANDO.clear();
		LEGACY.clear();
		RECONCILIAR.clear();
		FONTES.clear();
		IMPACTOS_CORPO.clear();
		ACOES.clear();
		SUSPENSOS.clear();
		MUNDOS_SUSPENSOS.clear();
		INSTANCIAS_SUSPENSAS.clear();
	}

	/**
	 * End-of-tick driver. It confirms queued legacy hits only when health really dropped, capping
	 * each at the health before (30 damage on 20 health confirms 20), then clears the per-tick
	 * maps. Redirects and velocities follow. Every 5 ticks it handles hidden bodies and runs
	 * tiquePlayer for each player, and marks expire every tick.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		net.minecraft.server.MinecraftServer s = event.getServer();

		try {
			for (Pendente pe : List.copyOf(LEGACY)) {
				LivingDamageEvent e = pe.evento();
				if (!e.isCanceled() && Float.isFinite(e.getAmount()) && e.getAmount() > 0F
						&& e.getEntity().m_21223_() < pe.antes())
					confirmar(pe.golpe().atacante, e.getEntity(),
							java.math.BigDecimal.valueOf(Math.min(e.getAmount(), pe.antes())),
							e.getSource(), pe.golpe());
			}
		} catch (RuntimeException e) {
			falhaUmaVez("fila legacy", e);
		}
		// Clearing here keeps the Golpe cache, blocks and sources from lasting past the tick they
		// were recorded in.
		LEGACY.clear();
		EM_CURSO.clear();
		BLOQUEIOS.clear();
		FONTES.clear();
		FINALIZANDO.clear();
		LinhagemRuntime.PASSOU.clear();

		if (!LinhagemRuntime.DESVIOS.isEmpty()) desvios(s);
		try {
			LinhagemPecas.vencerVelocidades();
		} catch (RuntimeException e) {
			falhaUmaVez("velocidades", e);
		}
		int n = s.m_129921_();
		// Clearing on even ticks keeps impacts to the one-tick window that classificar allows.
		if (n % 2 == 0) IMPACTOS.clear();
		if (n % 200 == 0 && !IMPACTOS_CORPO.isEmpty()) IMPACTOS_CORPO.clear();

		if (n % 5 == 0) try { ocultos(s); }
			catch (RuntimeException e) { falhaUmaVez("corpo escondido", e); }

		// Quest reconciles run one tick after the event and sync only when new points were
		// granted.
		if (!RECONCILIAR.isEmpty()) {
			for (UUID u : List.copyOf(RECONCILIAR)) {
				ServerPlayer p = s.m_6846_().m_11259_(u);
				StatsData d = dados(p);
				if (d != null && reconciliar(p, d)) LinhagemRede.sync(p, d, (byte) 0);
			}
			RECONCILIAR.clear();
		}
		if (n % 5 != 0) return;

		// Every 600 ticks each player is also reconciled.
		boolean reconciliarTodos = n % 600 == 0;
		for (ServerPlayer p : s.m_6846_().m_11314_()) {
			try {
				tiquePlayer(p, reconciliarTodos);
			} catch (RuntimeException e) {
				falhaUmaVez("tique", e);
			}
		}

		long agora = LinhagemRelogio.agora();
		try {
			LinhagemPecas.queimar(s, agora);
			LinhagemPecas.fugir(s, agora);
		} catch (RuntimeException e) {
			falhaUmaVez("chama/zona/medo", e);
		}
		// Every 100 ticks, barrier records whose entity id is in no level are pruned.
		if (n % 100 == 0) LinhagemRuntime.BARREIRAS.keySet()
				.removeIf(id -> {
					for (net.minecraft.server.level.ServerLevel level : s.m_129785_())
						if (level.m_6815_(id) != null) return false;
					return true;
				});

		for (Map.Entry<UUID, LinhagemRuntime.Marca> fora : LinhagemRuntime.vencerMarcas(agora))
			LinhagemRede.marcaRemovida(fora.getKey(), fora.getValue(), s);
		if (n % 600 == 0) LinhagemRuntime.podar(agora);
	}

	/**
	 * Each redirected share is dealt as passive damage "linhagem:vinculo" to its ally. An ally who
	 * is offline or fails m_6084_ is skipped and the share is dropped.
	 */
	private static void desvios(net.minecraft.server.MinecraftServer s) {
		for (LinhagemRuntime.Desvio dv : List.copyOf(LinhagemRuntime.DESVIOS)) {
			ServerPlayer dono = s.m_6846_().m_11259_(dv.dono());
			if (dono == null || !dono.m_6084_()) continue;
			LinhagemPecas.danoDePassiva(dono, dono, dv.valor(), "linhagem:vinculo", false);
		}
		LinhagemRuntime.DESVIOS.clear();
	}

	/**
	 * Runs only for created characters. The runtime is rebuilt and synced when race, unlocked
	 * nodes or suspension changed. A stun that has run out fires atordoamentoTerminou once, and
	 * debt is collected. Only players with passives who pass m_6084_ get fight tracking, tique and
	 * a state send.
	 */
	private static void tiquePlayer(ServerPlayer p, boolean reconciliarAgora) {
		StatsData d = dados(p);
		if (d == null || !d.getStatus().isHasCreatedCharacter()) return;
		LinhagemRuntime.Jogador j = rt(p);

		if (reconciliarAgora && reconciliar(p, d))
			LinhagemRede.sync(p, d, (byte) 0);

		if (LinhagemIds.racaDe(d) != j.raca || d.getRacialTree().desbloqueadas() != j.desbloqueadas
				|| suspensa(p) != j.suspensa) {
			atualizar(p, j);
			LinhagemRede.sync(p, d, (byte) 0);
		}
		long agora = agora(p);

		LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
		if (a != null && a.stun != null && agora >= a.stunAte) {
			OrigemStun o = a.stun;
			LivingEntity quem = a.stunQuem == null ? null
					: p.m_284548_().m_8791_(a.stunQuem) instanceof LivingEntity le ? le : null;
			a.stun = null;
			a.saiuStunTick = agora;
			if (j.ativas.length > 0) cada(p, quem, (pas, c) -> pas.atordoamentoTerminou(c, o, quem));
		}
		if (j.divida.signum() > 0) LinhagemPecas.cobrarDivida(p, j, agora);
		if (j.ativas.length == 0 || !p.m_6084_()) return;

		luta(p, j, agora);
		cada(p, null, (pas, c) -> pas.tique(c));
		LinhagemRede.estado(p, j, d, agora);
	}

	/**
	 * The opponent is the first hostile IT partner. Otherwise it is the last opponent while within
	 * LUTA_SEM_ELO. Gaining one fires entrouLuta, losing it fires saiuLuta and clears the fight,
	 * and staying in a fight just updates the opponent.
	 */
	private static void luta(ServerPlayer p, LinhagemRuntime.Jogador j, long agora) {
		LivingEntity op = null;
		try {
			for (java.util.UUID u : CombatITService.parceiros(p)) {
				if (p.m_284548_().m_8791_(u) instanceof LivingEntity le && le.m_6084_()
						&& oponente(p, le)) { op = le; break; }
			}
		} catch (RuntimeException ignorar) { }
		if (op == null && j.ultimoOponente != null && agora - j.ultimaTroca <= LUTA_SEM_ELO) {
			if (p.m_284548_().m_8791_(j.ultimoOponente) instanceof LivingEntity le && le.m_6084_())
				op = le;
		}
		if (op != null && !j.emLuta) {
			j.emLuta = true;
			j.inicioLuta = agora;
			j.oponente = op.m_20148_();
			LivingEntity o = op;
			cada(p, op, (pas, c) -> pas.entrouLuta(c, o));
		} else if (op == null && j.emLuta) {
			cada(p, null, (pas, c) -> pas.saiuLuta(c));
			j.limparLuta();
		} else if (op != null) {
			j.oponente = op.m_20148_();
		}
	}

	/**
	 * Returns true only when new story points were granted.
	 */
	static boolean reconciliar(ServerPlayer p, StatsData d) {
		if (d == null || !d.getStatus().isHasCreatedCharacter()) return false;
		int novos = LinhagemRecibos.reconciliarHistoria(d.getRacialTree(),
				com.dragonminez.champions.forms.ChampionsRacialProgression.QUESTS,
				q -> d.getPlayerQuestData().isQuestCompleted(q),
				LinhagemConfig.get().pontos.story);
		return novos > 0;
	}

	/**
	 * Only queues the player, leaving the reconcile to tick().
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void quest(
			com.dragonminez.common.events.DMZEvent.QuestCompletedEvent event) {
		if (!event.isCanceled() && event.getPlayer() != null)
			RECONCILIAR.add(event.getPlayer().m_20148_());

	}

	/**
	 * Menu action handler. Action 0 unlocks a node, 1 is the free respec and 2 is a sync request.
	 * Reply codes: 0 ok, 1 failed, 2 invalid or unmet requirements, 3 slot blocked, 4 disabled or
	 * no race, 5 already owned, 6 node disabled. Calls beyond the rate limit or a too-early sync
	 * get no reply.
	 */
	public static void acao(ServerPlayer p, byte acao, byte no) {
		StatsData d = dados(p);
		if (d == null || p.m_20194_() == null) return;

		if (acao != 0 && acao != 1 && acao != 2) return;

		long tick = p.m_20194_().m_129921_();
		long[] lim = ACOES.computeIfAbsent(p.m_20148_(),
				k -> new long[] {Long.MIN_VALUE / 2, 0, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2});
		// A new 20-tick window starts once 20 ticks have passed. The counter counts every call in
		// the window, including rejected ones.
		if (tick - lim[0] >= 20) { lim[0] = tick; lim[1] = 0; }
		if (++lim[1] > ACOES_POR_SEGUNDO) return;

		byte r = 0;
		int raca = LinhagemIds.racaDe(d);
		if (acao == 2) {

			// Sync requests closer than SYNC_MIN_TICKS return with no reply. Reconcile runs at
			// most once per RECONCILIAR_MIN_TICKS.
			if (tick - lim[3] < SYNC_MIN_TICKS) return;
			lim[3] = tick;
			if (tick - lim[2] >= RECONCILIAR_MIN_TICKS) {
				lim[2] = tick;
				reconciliar(p, d);
			}
		} else if (!LinhagemConfig.get().enabled || raca < 0) {
			r = 4;
		} else if (CharacterSlotGuards.blockKey(p, d) != null) {
			r = 3;
		} else if (acao == 0) {
			RacialTreeData t = d.getRacialTree();
			t.trocarArvore(raca);
			// Each tree has nodes 0 to 19, so any other index is invalid.
			if (no < 0 || no >= 20) {
				r = 2;
			} else if (LinhagemArvore.tem(t.desbloqueadas(), no)) {
				r = 5;
			} else if (!LinhagemConfig.habilitada(LinhagemIds.global(raca, no))) {
				r = 6;
			} else if (!LinhagemArvore.requisitos(t.desbloqueadas(), no)) {
				r = 2;
			} else if (!t.desbloquear(no)) {
				r = 1;
			} else {
				atualizar(p, rt(p));
				LinhagemRede.cena(p, null, LinhagemIds.global(raca, no),
						4, 0);
				com.dragonminez.champions.linhagem.LinhagemTelemetria.log(p,
						LinhagemIds.global(raca, no), null, false, "desbloqueou", "",
						LinhagemServico.agora(p));
				eventoDesbloqueio(p, raca, no, "menu");
			}
		} else if (acao == 1) {
			RacialTreeData t = d.getRacialTree();
			// Only the very first respec can be free, and only when config allows it.
			if (t.respecs() > 0 || !LinhagemConfig.get().respec.gratisPrimeira) r = 1;
			else {
				long antes = t.desbloqueadas();
				int devolvidos = t.gasto();
				t.redistribuir(true);
				atualizar(p, rt(p));
				eventoRespec(p, "gratis", antes, devolvidos);
			}
		} else return;

		LinhagemRede.sync(p, d, r);
	}

	/**
	 * The "admin" reason bypasses the character slot guard. Others get reply 3 and nothing
	 * changes.
	 */
	public static boolean redistribuir(ServerPlayer p, String motivo, boolean conta) {
		StatsData d = dados(p);
		if (d == null) return false;
		if (CharacterSlotGuards.blockKey(p, d) != null
				&& !"admin".equals(motivo)) {
			LinhagemRede.sync(p, d, (byte) 3);
			return false;
		}
		long antes = d.getRacialTree().desbloqueadas();
		int devolvidos = d.getRacialTree().gasto();
		d.getRacialTree().redistribuir(conta);
		atualizar(p, rt(p));
		LinhagemRede.sync(p, d, (byte) 0);
		LOG.info("[Linhagem] {} redistribuiu a árvore ({})", p.m_36316_().getName(), motivo);
		eventoRespec(p, motivo, antes, devolvidos);
		return true;
	}

	public static void conversaoAndroide(ServerPlayer p) {
		if (p == null) return;
		LinhagemRuntime.limpar(p.m_20148_());
		atualizar(p, rt(p));
		LinhagemRede.sync(p, dados(p), (byte) 0);
	}

	/**
	 * Clears the tree. The respec event fires only if something was unlocked, and only a
	 * ServerPlayer gets a runtime refresh and sync.
	 */
	public static void resetTotal(StatsData d) {
		if (d == null) return;
		long antes = d.getRacialTree().desbloqueadas();
		int devolvidos = d.getRacialTree().gasto();
		d.getRacialTree().limpar();
		if (!(d.getPlayer() instanceof ServerPlayer p)) return;
		if (antes != 0L) eventoRespec(p, "reset", antes, devolvidos);
		LinhagemRuntime.limpar(p.m_20148_());
		atualizar(p, rt(p));
		LinhagemRede.sync(p, d, (byte) 0);
	}

	/**
	 * Tells every other active passive that node no went into cooldown, skipping the node itself.
	 */
	static void emRecarga(ServerPlayer p, LinhagemRuntime.Jogador j, int no) {
		if (p == null || j == null) return;
		LivingEntity o = oponenteDaLuta(p, j);
		StatsData d = dados(p);
		long agora = agora(p);
		for (Passiva pas : j.ativas) {
			if (pas.no() == no) continue;
			try {
				pas.outraEmRecarga(new CtxServidor(p, d, j, pas, o, agora), no);
			} catch (RuntimeException e) {
				falha(pas, e);
			}
		}
	}

	/**
	 * Same-level living party members within raio, excluding p. Unlike partyPerto it does not
	 * require passives, and a failing party lookup gives the list built so far.
	 */
	static java.util.List<ServerPlayer> partyTodos(ServerPlayer p, double raio) {
		java.util.List<ServerPlayer> l = new java.util.ArrayList<>();
		if (p == null) return l;
		try {
			for (ServerPlayer m : com.dragonminez.common.quest.PartyManager.getAllPartyMembers(p))
				if (m != p && m.m_6084_() && m.m_9236_() == p.m_9236_()
						&& m.m_20270_(p) <= raio) l.add(m);
		} catch (RuntimeException ignorar) { }
		return l;
	}

	/**
	 * Like partyTodos but keeps only members with passives.
	 */
	static java.util.List<ServerPlayer> partyPerto(ServerPlayer p, double raio) {
		java.util.List<ServerPlayer> l = new java.util.ArrayList<>();
		try {
			for (ServerPlayer m : com.dragonminez.common.quest.PartyManager
					.getAllPartyMembers(p)) {
				if (m != p && m.m_6084_() && m.m_9236_() == p.m_9236_()
						&& m.m_20270_(p) <= raio && comArvore(m) != null) l.add(m);
			}
		} catch (RuntimeException ignorar) {}
		return l;
	}

	/**
	 * Checks the player set, then the dimension id, then the Champions instance. If the instance
	 * service is missing, the player is not suspended.
	 */
	public static boolean suspensa(ServerPlayer p) {
		if (p == null) return false;
		if (!SUSPENSOS.isEmpty() && SUSPENSOS.contains(p.m_20148_())) return true;
		if (!MUNDOS_SUSPENSOS.isEmpty()
				&& MUNDOS_SUSPENSOS.contains(
						p.m_9236_().m_46472_().m_135782_().toString())) return true;
		if (INSTANCIAS_SUSPENSAS.isEmpty()) return false;
		try {
			String i = com.dragonminez.champions.instance.ChampionsInstanceService
					.instanceId(p);
			return i != null && INSTANCIAS_SUSPENSAS.contains(i);
		} catch (RuntimeException | LinkageError semChampions) {
			return false;
		}
	}

	public static void suspenderJogador(ServerPlayer p, boolean suspensa) {
		if (p == null) return;
		if (suspensa) SUSPENSOS.add(p.m_20148_());
		else SUSPENSOS.remove(p.m_20148_());
		reaplicarSuspensao(p);
	}

	public static void suspenderMundo(String mundo, boolean suspensa,
			net.minecraft.server.MinecraftServer s) {
		if (mundo == null || mundo.isBlank()) return;
		String m = mundo.trim().toLowerCase(Locale.ROOT);
		if (suspensa) MUNDOS_SUSPENSOS.add(m);
		else MUNDOS_SUSPENSOS.remove(m);
		if (s != null) for (ServerPlayer p : s.m_6846_().m_11314_()) reaplicarSuspensao(p);
	}

	public static void suspenderInstancia(String instancia, boolean suspensa,
			net.minecraft.server.MinecraftServer s) {
		if (instancia == null || instancia.isBlank()) return;
		if (suspensa) INSTANCIAS_SUSPENSAS.add(instancia.trim());
		else INSTANCIAS_SUSPENSAS.remove(instancia.trim());
		if (s != null) for (ServerPlayer p : s.m_6846_().m_11314_()) reaplicarSuspensao(p);
	}

	public static boolean jogadorSuspenso(ServerPlayer p) {
		return p != null && SUSPENSOS.contains(p.m_20148_());
	}

	public static boolean mundoSuspenso(String mundo) {
		return mundo != null && MUNDOS_SUSPENSOS.contains(mundo.trim().toLowerCase(Locale.ROOT));
	}

	public static boolean instanciaSuspensa(String instancia) {
		return instancia != null && INSTANCIAS_SUSPENSAS.contains(instancia.trim());
	}

	/**
	 * Rebuilds and syncs only when the suspension state changed or no runtime exists.
	 */
	private static void reaplicarSuspensao(ServerPlayer p) {
		LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
		if (j != null && j.suspensa == suspensa(p)) return;
		atualizar(p, rt(p));
		LinhagemRede.sync(p, dados(p), (byte) 0);
	}

	/**
	 * Returns -1 when the config JSON was invalid and jar defaults were loaded. Otherwise it
	 * returns the count of players refreshed.
	 */
	public static int recarregar(net.minecraft.server.MinecraftServer s) {
		boolean lido = LinhagemConfig.recarregar();
		int n = 0;
		if (s != null) {
			for (ServerPlayer p : s.m_6846_().m_11314_()) {
				try {
					atualizar(p, rt(p));
					LinhagemRede.sync(p, dados(p), (byte) 0);
					n++;
				} catch (RuntimeException e) {
					falhaUmaVez("recarregar", e);
				}
			}
		}
		LOG.info("[Linhagem] config recarregada ({}): {} jogador(es) atualizado(s)",
				lido ? "ok" : "JSON inválido, padrão do jar", n);
		return lido ? n : -1;
	}

	/**
	 * Only phases 0 and 3 post an event, with 3 labelled "salvou". The global id splits as race =
	 * global / 20 and node = global % 20, so 47 gives race 2, node 7.
	 */
	static void eventoAtivou(ServerPlayer p, int global, int fase, LivingEntity alvo) {
		if (p == null || fase != 0 && fase != 3) return;
		try {
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
					new com.dragonminez.champions.api.linhagem.ChampionsLinhagemEvent
							.PassiveActivated(p, LinhagemIds.texto(global / 20,
									global % 20), global,
									fase == 3 ? "salvou" : "ativou",
									alvo == null ? null : alvo.m_20148_()));
		} catch (RuntimeException e) {
			falhaUmaVez("evento ativou", e);
		}
	}

	static void eventoDesbloqueio(ServerPlayer p, int raca, int no, String origem) {
		try {
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
					new com.dragonminez.champions.api.linhagem.ChampionsLinhagemEvent
							.NodeUnlocked(p, LinhagemIds.texto(raca, no),
									LinhagemIds.global(raca, no), LinhagemArvore.custo(no),
									origem));
		} catch (RuntimeException e) {
			falhaUmaVez("evento desbloqueio", e);
		}
	}

	static void eventoRespec(ServerPlayer p, String motivo, long antes, int devolvidos) {
		try {
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
					new com.dragonminez.champions.api.linhagem.ChampionsLinhagemEvent
							.Respec(p, motivo == null ? "" : motivo, antes, devolvidos));
		} catch (RuntimeException e) {
			falhaUmaVez("evento respec", e);
		}
	}

	/**
	 * Never creates a runtime, unlike runtimeOuNovo.
	 */
	public static LinhagemRuntime.Jogador runtime(ServerPlayer p) {
		return p == null ? null : LinhagemRuntime.jogadorSeExiste(p.m_20148_());
	}

	public static LinhagemRuntime.Jogador runtimeOuNovo(ServerPlayer p) {
		return p == null ? null : rt(p);
	}

	/**
	 * Refreshes once, then logs and posts an event for each set bit among nodes 0 to 19 of novos.
	 */
	public static void desbloqueouAdmin(ServerPlayer p, long novos, String origem) {
		if (p == null || novos == 0L) return;
		StatsData d = dados(p);
		int raca = LinhagemIds.racaDe(d);
		atualizar(p, rt(p));
		LinhagemRede.sync(p, d, (byte) 0);
		for (int no = 0; no < 20; no++) {
			if (!LinhagemArvore.tem(novos, no)) continue;
			com.dragonminez.champions.linhagem.LinhagemTelemetria.log(p,
					LinhagemIds.global(raca, no), null, false, "desbloqueou", origem,
					LinhagemServico.agora(p));
			eventoDesbloqueio(p, raca, no, origem);
		}
	}

	/**
	 * Returns null when no server is running or the name is null.
	 */
	public static ServerPlayer porNome(String nome) {
		net.minecraft.server.MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
		return s == null || nome == null ? null : s.m_6846_().m_11255_(nome);
	}
}
