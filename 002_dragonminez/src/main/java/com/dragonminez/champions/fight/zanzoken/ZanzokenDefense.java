package com.dragonminez.champions.fight.zanzoken;

import com.dragonminez.champions.api.event.ChampionsCombatImpactEvent;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zanzoken defense: the defender blinks away from a committed strike.
 * With a pursuit timing it either escapes early or counters from the
 * attacker's back; otherwise it opens a short dodge window that turns
 * the attacker's next hit into a whiff and a counter.
 *
 * Relocation goes through {@link CombatTeleport#move}, only to spots
 * that are open space and in clear sight of the attacker.
 *
 * While a counter or escape is live the defender cannot be hit by its
 * attacker.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ZanzokenDefense {

	private ZanzokenDefense() {
	}

	public static boolean active(LivingEntity entity) {
		return entity != null
				&& (CONTRAS.containsKey(entity.m_20148_()) || CEDOS.containsKey(entity.m_20148_()));
	}

	// ==================== Constants ====================

	public static final int E_SOME = 0;
	public static final int E_VAZIO = 1;
	public static final int E_APARECE = 2;
	public static final int E_CONTRA = 3;
	public static final int E_SOLTA = 4;
	public static final int E_FIM = 5;
	public static final int E_ESQUIVA = 6;
	public static final int E_AVISO = 7;

	public static final int CEDO = 1;
	public static final int SEM_CONTRA = 2;

	public static final int CLASSICO = 4;
	public static final int GOLPE_COMUM = 3;

	public static final int AVISO_TARDE = 0;
	public static final int AVISO_FALHOU = 1;

	public static final int R_TARDE = 0;
	public static final int R_CEDO = 1;
	public static final int R_PERFEITO = 2;

	/** Outside [0, contact) is too late; from tick 2 on it is perfect, before that early. */
	public static int classify(int u, int contact) {
		if (u >= 0 && u < contact) {
			// Example with contact = 5: u of 0 or 1 is early, 2 to 4 is perfect, and -1 or 5 and
			// above is late. With contact of 2 or less no perfect result is possible.
			return u >= 2 ? R_PERFEITO : R_CEDO;
		}
		return R_TARDE;
	}

	// ==================== Counter ====================

	private static final Map<UUID, Contra> CONTRAS = new HashMap<>();
	private static final Map<UUID, Cedo> CEDOS = new HashMap<>();
	private static final Map<UUID, Esquiva> ESQUIVAS = new HashMap<>();

	private static final class Contra {
		final FightNet.Session net;
		final ServerPlayer def;
		final LivingEntity atk;
		final long t0;
		final Vec3 deOnde;
		final Vec3 atras; // null => whiff only, no counter
		final Vec3 frente;
		final float atkYaw;
		final int variant;
		final boolean defGrav;
		final boolean atkGrav;
		boolean apareceu;
		boolean contato;
		boolean solta;
		boolean devolvido;

		Contra(FightNet.Session net, ServerPlayer def, LivingEntity atk, long t0, Vec3 deOnde, Vec3 atras,
			   float atkYaw, int variant) {
			this.net = net;
			this.def = def;
			this.atk = atk;
			this.t0 = t0;
			this.deOnde = deOnde;
			this.atras = atras;
			this.atkYaw = atkYaw;
			this.variant = variant;
			this.frente = frente(atkYaw);
			this.defGrav = def.m_20068_();
			this.atkGrav = atk.m_20068_();
		}
	}

	private static final class Cedo {
		final FightNet.Session net;
		final ServerPlayer def;
		final LivingEntity atk;
		final long t0;
		final long segura;
		final long fim;
		final Vec3 fuga;
		final float yaw;
		/**
		 * Taken from the pursuit timing, not read from the defender at construction.
		 */
		final boolean defGrav;
		boolean apareceu;
		boolean devolvido;

		Cedo(ServerPlayer def, LivingEntity atk, long t0, long segura, long fim, Vec3 fuga, float yaw,
			 boolean defGrav) {
			// Each escape gets its own session with a fresh id.
			this.net = new FightNet.Session(3, UUID.randomUUID(), def.m_19879_(), atk.m_19879_());
			this.def = def;
			this.atk = atk;
			this.t0 = t0;
			this.segura = segura;
			this.fim = fim;
			this.fuga = fuga;
			this.yaw = yaw;
			this.defGrav = defGrav;
		}
	}

	private record Esquiva(ServerPlayer def, LivingEntity atk, long ate, UUID windowId, FightNet.Session net) {}

	/**
	 * Accepts a Zanzoken window for the victim. With a pursuit timing the
	 * dodge is classified (late, early or perfect); without one a short
	 * dodge window opens that catches the attacker's next hit.
	 *
	 * @return {@code true} if the dodge was committed
	 */
	public static boolean defend(ServerPlayer victim, LivingEntity attacker, UUID windowId) {
		// A grounded defender has nowhere to blink
		if (ChampionsCombatEligibility.blocksGroundedActions(victim)) return false;
		// A defender has at most one scene at a time, whether a counter, an escape or a dodge
		// window.
		if (victim == null || attacker == null || !victim.m_6084_() || !attacker.m_6084_()
				|| victim.m_9236_() != attacker.m_9236_() || active(victim)
				|| ESQUIVAS.containsKey(victim.m_20148_())) return false;
		PursuitIntercept.Timing tm = PursuitIntercept.timing(victim);
		if (tm != null) {
			int r = classify(tm.u(), tm.contact());
			if (r == R_TARDE) {
				LinhagemServico.erro(victim, attacker, ErroCombate.ZANZOKEN);
				aviso(victim, attacker, AVISO_TARDE);
				return false;
			}
			// A late press returns above, before the window is accepted.
			if (!ChampionsCombatService.zanzokenAccept(victim, windowId)) return false;
			if (r == R_CEDO) {
				LinhagemServico.erro(victim, attacker, ErroCombate.ZANZOKEN);
				cedo(victim, tm);
			} else {
				LinhagemServico.defesaPerfeita(victim, tm.attacker(), TipoDefesa.ZANZOKEN);
				ArtefatosCombate.defesa(victim, tm.attacker());
				PursuitIntercept.Plan p = tm.plan();
				PursuitIntercept.dodge(victim, false, () -> contra(victim, tm.attacker(),
						tm.attacker().m_20182_(), p.yaw(), p.variant(), p.contact(), true, null));
			}
			return true;
		}

		// No pursuit timing: open a short dodge window for the attacker's next hit
		if (!ChampionsCombatService.zanzokenAccept(victim, windowId)) return false;
		FightNet.Session session = new FightNet.Session(3, UUID.randomUUID(), victim.m_19879_(), attacker.m_19879_());
		// The dodge window stays open for 6 ticks after acceptance.
		ESQUIVAS.put(victim.m_20148_(), new Esquiva(victim, attacker, agora(victim) + 6L, windowId, session));
		session.open(victim, attacker, E_ESQUIVA, 0, 0, victim.m_20182_(), victim.f_20883_);
		return true;
	}

	/** Escape from a hit: the vanish at {@code origin} and the reappearance at {@code point}. */
	public static void escaped(ServerPlayer victim, LivingEntity attacker, Vec3 origin, Vec3 point) {
		if (victim == null || origin == null || point == null) return;
		HitReactions.release(victim);
		ArtefatosCombate.defesa(victim, attacker);
		com.dragonminez.champions.combat.ChampionsStagger.escaped(victim);
		FightNet.Session s = new FightNet.Session(3, UUID.randomUUID(), victim.m_19879_(),
				attacker == null ? -1 : attacker.m_19879_());
		float yaw = attacker != null ? attacker.m_146908_() : victim.m_146908_();
		// The vanish faces away from the attacker and the reappearance faces along its yaw.
		s.open(victim, attacker, E_SOME, GOLPE_COMUM, 6, origin, yaw + 180.0F);
		s.next(victim, attacker, E_APARECE, GOLPE_COMUM, 6, point, yaw);
	}

	/** Starts a counter (or a whiff, when it cannot counter) against a melee threat. */
	public static void contraAmeaca(ServerPlayer def, LivingEntity atk, Vec3 deOnde, boolean podeContra) {
		if (def == null || atk == null || !def.m_6084_() || !atk.m_6084_() || active(def)) return;
		// A melee threat counter supersedes any pending dodge window.
		ESQUIVAS.remove(def.m_20148_());
		contra(def, atk, atk.m_20182_(), atk.m_146908_(), GOLPE_COMUM,
				deOnde == null ? def.m_20182_() : deOnde, podeContra, null);
	}

	/** One-shot warning tell for the victim. */
	private static void aviso(ServerPlayer victim, LivingEntity attacker, int kind) {
		new FightNet.Session(3, UUID.randomUUID(), victim.m_19879_(), attacker.m_19879_())
				.open(victim, attacker, E_AVISO, kind, 0, victim.m_20182_(), victim.f_20883_);
	}

	/**
	 * While a counter or escape is live, its defender cannot be touched by
	 * the attacker. Both the vanilla attack hook and the Champions impact
	 * hook go through here.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event) {
		LivingEntity alvo = event.getEntity();
		// Scene state exists only on the server.
		if (alvo.m_9236_().m_5776_()) return;
		if (bloqueia(alvo, event.getSource().m_7639_())) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onImpact(ChampionsCombatImpactEvent event) {
		LivingEntity alvo = event.target();
		if (alvo == null || alvo.m_9236_().m_5776_()) return;
		if (bloqueia(alvo, event.attacker())) event.setCanceled(true);
	}

	private static boolean bloqueia(LivingEntity alvo, Entity fonte) {
		// Self-inflicted and non-living sources are never blocked.
		if (!(fonte instanceof LivingEntity atk) || atk == alvo) return false;
		Contra c = CONTRAS.get(alvo.m_20148_());
		// Once the attacker is released at u = 7, the shield drops even though the scene runs
		// until u = 13.
		if (c != null && c.atk == atk && !c.solta) return true;
		Cedo cd = CEDOS.get(alvo.m_20148_());
		if (cd != null && cd.atk == atk) return true;
		Esquiva e = ESQUIVAS.get(alvo.m_20148_());
		// The window is inclusive, so with ate = t + 6 a hit at ticks t through t+6 is caught. It
		// is removed before contra() runs so it fires once and cannot be re-entered.
		if (e != null && e.atk() == atk && agora(alvo) <= e.ate()) {
			ESQUIVAS.remove(alvo.m_20148_());
			ChampionsCombatService.zanzokenWhiff(atk, e.windowId());
			// The hit whiffs; the counter lands only while the attacker is near
			ArtefatosCombate.defesa(e.def(), atk);
			// Beyond 6 blocks the hit still whiffs, but only as an evade with no counter.
			boolean perto = atk.m_20270_(alvo) <= 6.0;
			contra(e.def(), atk, atk.m_20182_(), atk.m_146908_(), GOLPE_COMUM, alvo.m_20182_(), perto, e.net());
			return true; // defender untouchable
		}
		return false;
	}

	private static void contra(ServerPlayer def, LivingEntity atk, Vec3 atkPos, float atkYaw, int variant,
							   Vec3 deOnde, boolean podeContra, FightNet.Session session) {
		if (!def.m_6084_() || !atk.m_6084_() || def.m_9236_() != atk.m_9236_()) return;
		long now = agora(def);
		// With no free spot behind the attacker this becomes a whiff. The attacker is then neither
		// held nor stunned.
		Vec3 atras = podeContra ? atras(def, atk, atkPos, frente(atkYaw)) : null;
		boolean nova = session == null;
		if (nova) session = new FightNet.Session(3, UUID.randomUUID(), def.m_19879_(), atk.m_19879_());
		// Cancel airborne stun and hit reactions on whoever takes part
		com.dragonminez.common.numeric.ChampionsAirborneStun.cancel(def);
		HitReactions.release(def);
		if (atras != null) {
			com.dragonminez.common.numeric.ChampionsAirborneStun.cancel(atk);
			HitReactions.release(atk);
		}
		com.dragonminez.champions.combat.ChampionsStagger.escaped(def);
		// The Contra is built before segura() so that it captures each side's no-gravity flag
		// before segura forces it on. devolver() restores exactly those captured values.
		Contra c = new Contra(session, def, atk, now, deOnde, atras, atkYaw, variant);
		CONTRAS.put(def.m_20148_(), c);
		// 15 ticks covers the longest counter, which ends at u = 13.
		HitReactions.suppress(def, 15);
		segura(def);
		if (atras != null) {
			segura(atk);
			// The attacker is stunned for the counter
			atk.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
					com.dragonminez.common.init.MainEffects.STUN.get(),
					7, 0, false, false, true));
		}
		// SEM_CONTRA tells the receivers that this scene is a whiff with no counter.
		int flags = atras == null ? SEM_CONTRA : 0;
		if (nova) session.open(def, atk, E_SOME, variant, flags, deOnde, def.f_20883_);
		else session.next(def, atk, E_SOME, variant, flags, deOnde, def.f_20883_);
		// The vanish marker is raised 1.0 for a common strike and 0.4 for other variants.
		session.next(def, atk, E_VAZIO, variant, flags, deOnde.m_82520_(0.0, variant == GOLPE_COMUM ? 1.0 : 0.4, 0.0), atkYaw);
	}

	/**
	 * Early trigger: the defender escapes past the contact point and is
	 * held until the attacker's strike would have landed.
	 */
	private static void cedo(ServerPlayer def, PursuitIntercept.Timing tm) {
		long now = agora(def);
		PursuitIntercept.Plan p = tm.plan();
		// 1.6 blocks past the contact point along the facing, if free
		Vec3 alvo = p.contact().m_82549_(p.facing().m_82490_(1.6));
		// The escape spot must be open and visible from 0.9 above the contact point. Otherwise the
		// defender stays where it is.
		Vec3 fuga = livre(def, alvo, p.contact().m_82520_(0.0, 0.9, 0.0)) ? alvo : def.m_20182_();
		int faltam = com.dragonminez.champions.fight.FightRealTime.serverTicks(
				com.dragonminez.champions.fight.FightRealTime.Scene.PURSUIT.realTime(),
				Math.max(0, tm.contact() - tm.u()));
		// The hold ends 2 ticks after the strike would land and the scene 10 ticks after it. For
		// example, with now = 100 and faltam = 4, the defender is held through tick 106 and the
		// scene ends at 114.
		final Cedo c = new Cedo(def, tm.attacker(), now, now + faltam + 2L, now + faltam + 10L,
				fuga, p.yaw() + 180.0F, tm.victimNoGravity());
		CEDOS.put(def.m_20148_(), c);
		HitReactions.release(def);
		// This covers the whole scene (faltam + 10) plus 2 ticks.
		HitReactions.suppress(def, faltam + 10 + 2);
		segura(def);
		c.net.open(def, c.atk, E_SOME, p.variant(), CEDO, def.m_20182_(), def.f_20883_);
		PursuitIntercept.dodge(def, true, () -> {
			// This can run after the scene ended or was replaced. The identity check keeps the
			// vanish step off a stale session.
			if (CEDOS.get(def.m_20148_()) == c) c.net.next(def, c.atk, E_VAZIO, p.variant(), CEDO,
					p.contact().m_82520_(0.0, 0.4, 0.0), p.yaw());
		});
	}

	// ==================== Tick ====================

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (!CONTRAS.isEmpty()) {
			// This iterates over a copy because tick() and fim() remove entries from the map.
			for (Contra c : new ArrayList<>(CONTRAS.values())) {
				try {
					tick(c);
				} catch (RuntimeException error) {
					// A failing counter must not leave its participants frozen in the air
					com.mojang.logging.LogUtils.getLogger().warn(
							"[Champions] zanzoken counter failed: {}", error.toString());
					try {
						fim(c);
					} catch (RuntimeException again) {
						// If fim() itself throws, the entry is still dropped and gravity restored
						// so nobody stays frozen.
						CONTRAS.remove(c.def.m_20148_(), c);
						devolver(c);
					}
				}
			}
		}
		if (!CEDOS.isEmpty()) {
			for (Cedo c : new ArrayList<>(CEDOS.values())) {
				try {
					tick(c);
				} catch (RuntimeException error) {
					com.mojang.logging.LogUtils.getLogger().warn(
							"[Champions] zanzoken escape failed: {}", error.toString());
					try {
						fim(c);
					} catch (RuntimeException again) {
						CEDOS.remove(c.def.m_20148_(), c);
						c.def.m_20242_(c.defGrav);
					}
				}
			}
		}
		if (!ESQUIVAS.isEmpty()) {
			for (Esquiva e : new ArrayList<>(ESQUIVAS.values())) {
				// The AVISO_FALLOU tell is sent on the window's own session, and only while the
				// defender is alive.
				if (!e.def().m_6084_() || e.def().m_9232_() || agora(e.def()) > e.ate()) {
					ESQUIVAS.remove(e.def().m_20148_(), e);
					// The window expired without a hit
					if (e.def().m_6084_()) e.net().next(e.def(), e.atk(), E_AVISO, AVISO_FALHOU, 0, e.def().m_20182_(), e.def().f_20883_);
				}
			}
		}
	}

	/**
	 * Timeline in ticks since t0: at 1 the defender appears behind the attacker, both are held
	 * while u < 7, the counter hit lands at 5, the release and launch happen at 7, and the scene
	 * ends at 13. A whiff appears at 1, is held until 3 and ends at 6.
	 */
	private static void tick(Contra c) {
		long u = agora(c.def) - c.t0;
		if (!c.def.m_6084_() || c.def.m_9232_() || !c.atk.m_6084_() || c.atk.m_9236_() != c.def.m_9236_()) {
			fim(c);
			return;
		}
		// Whiff only (no counter): hold briefly, then end
		if (c.atras == null) {
			if (u >= 1 && !c.apareceu) {
				c.apareceu = true;
				c.net.next(c.def, c.atk, E_APARECE, c.variant, SEM_CONTRA, c.def.m_20182_(), c.def.f_20883_);
			}
			if (u < 3L) segura(c.def);
			else devolver(c);
			if (u >= 6L) fim(c);
			return;
		}
		if (u >= 1 && !c.apareceu) {
			c.apareceu = true;
			CombatTeleport.move(c.def, c.atras.f_82479_, c.atras.f_82480_, c.atras.f_82481_);
			// Face along the attacker's heading, at its back
			c.def.m_146922_(c.atkYaw);
			c.def.m_5616_(c.atkYaw);
			c.def.f_20883_ = c.atkYaw;
			c.def.m_183634_();
			c.net.next(c.def, c.atk, E_APARECE, c.variant, 0, c.atras, c.atkYaw);
		}
		if (u < 7L) {
			segura(c.def);
			segura(c.atk);
		}
		if (u >= 5L && !c.contato) {
			c.contato = true;
			HitReactions.suppress(c.atk, 4);
			ChampionsCombatService.zanzokenCounterHit(c.def, c.atk, 1.0);
			// The counter hit can kill the attacker, so the scene ends before the impact and
			// launch are applied to a dead entity.
			if (!c.atk.m_6084_()) { fim(c); return; }
			HitReactions.impact(c.atk, c.def, 0);
			Vec3 costas = c.atk.m_20182_().m_82520_(0.0,
					c.atk.m_20206_() / 1.8, 0.0);
			c.net.next(c.def, c.atk, E_CONTRA, c.variant, 0, costas, c.atkYaw);
		}
		if (u >= 7L && !c.solta) {
			c.solta = true;
			devolver(c); // gravity back before the launch
			HitReactions.launch(c.atk, c.def, c.frente.m_82490_(ZanzokenTimelines.CONTRA_LANCA[0])
					.m_82520_(0.0, ZanzokenTimelines.CONTRA_LANCA[1], 0.0));
			c.net.next(c.def, c.atk, E_SOLTA, c.variant, 0, c.atk.m_20182_(), c.atkYaw);
			// Follow-up pursuit window for the defender
			ChampionsCombatService.openPursuitWindow(c.def, c.atk, ChampionsCombatStateS2C.Kind.FOLLOW_UP);
		}
		if (u >= 13L) fim(c);
	}

	/** Early escape: appear at the escape spot, hold, then release gravity. */
	private static void tick(Cedo c) {
		long now = agora(c.def);
		if (!c.def.m_6084_() || c.def.m_9232_()) { fim(c); return; }
		if (now - c.t0 >= 1 && !c.apareceu) {
			c.apareceu = true;
			CombatTeleport.move(c.def, c.fuga.f_82479_, c.fuga.f_82480_, c.fuga.f_82481_);
			c.def.m_146922_(c.yaw);
			c.def.m_5616_(c.yaw);
			c.def.f_20883_ = c.yaw;
			c.def.m_183634_();
			c.net.next(c.def, c.atk, E_APARECE, 0, CEDO, c.fuga, c.yaw);
		}
		if (now <= c.segura) segura(c.def);
		else if (!c.devolvido) { c.devolvido = true; c.def.m_20242_(c.defGrav); }
		if (now >= c.fim) fim(c);
	}

	private static void devolver(Contra c) {
		if (c.devolvido) return;
		c.devolvido = true;
		c.def.m_20242_(c.defGrav);
		if (c.atras != null) {
			c.atk.m_20242_(c.atkGrav);
		}
	}

	private static void fim(Contra c) {
		// The two-argument remove() succeeds only for this exact scene, so repeated calls do
		// nothing, E_FIM is sent once, and a newer scene under the same defender is left alone.
		if (!CONTRAS.remove(c.def.m_20148_(), c)) return;
		devolver(c);
		// If the hit landed but the launch never came, the attacker would otherwise be left inside
		// its hit reaction.
		if (c.contato && !c.solta) HitReactions.release(c.atk);
		c.net.next(c.def, c.atk, E_FIM, c.variant, 0, c.def.m_20182_(), c.def.f_20883_);
	}

	private static void fim(Cedo c) {
		if (!CEDOS.remove(c.def.m_20148_(), c)) return;
		if (!c.devolvido) { c.devolvido = true; c.def.m_20242_(c.defGrav); }
		c.net.next(c.def, c.atk, E_FIM, 0, CEDO, c.def.m_20182_(), c.def.f_20883_);
	}

	// ==================== Plumbing ====================

	private static long agora(LivingEntity e) {
		net.minecraft.server.MinecraftServer server = e.m_20194_();
		// Falls back to the level's clock when no server is reachable.
		return server != null ? server.m_129921_() : e.m_9236_().m_46467_();
	}

	/**
	 * This has to be repeated every tick for as long as the hold lasts, since it only zeroes the
	 * motion of the current tick.
	 */
	private static void segura(LivingEntity e) {
		e.m_20242_(true);
		e.m_20256_(Vec3.f_82478_);
		e.f_19864_ = true; // sync the zeroed motion to clients
		e.m_183634_();
	}

	static Vec3 frente(float yaw) {
		double r = Math.toRadians(yaw);
		// Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). The vector is horizontal and unit
		// length.
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	/**
	 * The attacker's back: a spot behind it, optionally offset to the side,
	 * that is open space and in clear sight of the attacker's center.
	 */
	static Vec3 atras(LivingEntity def, LivingEntity atk, Vec3 atkPos, Vec3 facing) {
		// This is the horizontal perpendicular to facing. Facing (0, 0, 1) gives (-1, 0, 0).
		Vec3 lado = new Vec3(-facing.f_82481_, 0.0, facing.f_82479_);
		Vec3 centro = atk.m_20191_().m_82399_();
		// Nearest distance first, then straight behind before the flanks
		for (double tras : new double[] { 1.35, 1.7000000000000002, 2.1 }) {
			for (double desv : new double[] { 0.0, 0.6, -0.6, 1.1, -1.1 }) {
				Vec3 p = atkPos.m_82546_(facing.m_82490_(tras)).m_82549_(lado.m_82490_(desv));
				if (livre(def, p, centro)) return p;
			}
		}
		// No free spot: no counter
		return null;
	}

	/** Open space AND clear sight from {@code de} to the body's middle. */
	private static boolean livre(LivingEntity e, Vec3 pes, Vec3 de) {
		// Off the server level no spot is ever free, so no counter or escape can be placed.
		if (!(e.m_9236_() instanceof ServerLevel level)) return false;
		// The entity's current box is shifted so its feet sit at pes. The spot must be free of
		// collisions as well as in sight.
		if (!level.m_45756_(e, e.m_20191_().m_82383_(pes.m_82546_(e.m_20182_())))) return false;
		Vec3 meio = pes.m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
		return level.m_45547_(new ClipContext(de, meio, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, e)).m_6662_() == HitResult.Type.MISS;
	}

	public static void interrupt(LivingEntity entity) {
		for (Contra c : new ArrayList<>(CONTRAS.values())) {
			if (c.def == entity || c.atk == entity) fim(c);
		}
		for (Cedo c : new ArrayList<>(CEDOS.values())) {
			if (c.def == entity || c.atk == entity) fim(c);
		}
		ESQUIVAS.values().removeIf(x -> x.def() == entity || x.atk() == entity);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity e = event.getEntity();
		if (e.m_9236_().m_5776_()) return;
		for (Contra c : new ArrayList<>(CONTRAS.values())) {
			if (c.def == e || c.atk == e) fim(c);
		}
		Cedo cd = CEDOS.get(e.m_20148_());
		if (cd != null) fim(cd);
		ESQUIVAS.values().removeIf(x -> x.def() == e || x.atk() == e);
	}

	@SubscribeEvent
	public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		for (Contra c : new ArrayList<>(CONTRAS.values())) {
			if (c.def == event.getEntity() || c.atk == event.getEntity()) fim(c);
		}
		Cedo cd = CEDOS.get(event.getEntity().m_20148_());
		if (cd != null) fim(cd);
		ESQUIVAS.values().removeIf(x -> x.def() == event.getEntity() || x.atk() == event.getEntity());
	}

	@SubscribeEvent
	public static void onChangedDimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
		for (Contra c : new ArrayList<>(CONTRAS.values())) {
			if (c.def == event.getEntity() || c.atk == event.getEntity()) fim(c);
		}
		Cedo cd = CEDOS.get(event.getEntity().m_20148_());
		if (cd != null) fim(cd);
		ESQUIVAS.values().removeIf(x -> x.def() == event.getEntity() || x.atk() == event.getEntity());
	}

	@SubscribeEvent
	public static void onStopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
		// Each scene is cleaned on its own, so one failure does not leave
		// another with gravity still disabled
		for (Contra c : new ArrayList<>(CONTRAS.values())) {
			try {
				fim(c);
			} catch (RuntimeException error) {
				// If fim() throws, at least the gravity flags are put back.
				devolver(c);
			}
		}
		for (Cedo c : new ArrayList<>(CEDOS.values())) {
			try {
				fim(c);
			} catch (RuntimeException error) {
				c.def.m_20242_(c.defGrav);
			}
		}
		// The maps are cleared last because a throwing fim() may not have removed its entry.
		CONTRAS.clear();
		CEDOS.clear();
		ESQUIVAS.clear();
	}
}
