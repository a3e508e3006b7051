/*
 * Drives a client-side melee "engage" assist for the local player. It picks a target, then keeps
 * tick-based windows for impact, stick, combo and rush. It uses them to bend the player's motion
 * vector, turn the camera each render frame, and blend body facing toward locked targets in
 * flight. Client ticks advance `tick` and a per-tick target displacement estimate. Render ticks
 * advance `quadro` and `dtQuadro`, which drive the facing smoothing. Attack start and hit events
 * set the windows, server messages 1 and 6 arrive through `reacao` and `lockRemoto`, and all
 * static state is wiped by `limpar` on logout or when no local player exists.
 */
package com.dragonminez.champions.fight.engage.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.ChampionsCorpseRender;
import com.dragonminez.champions.client.DashClashAnimationClient;
import com.dragonminez.champions.client.FlowAnimationClient;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.it.client.CombatITClient;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.fight.engage.EngageMath;
import com.dragonminez.champions.fight.engage.EngageTimelines;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EngageClient {

	/**
	 * Current engage target. The impact, stick, rush and combo windows below only apply while they
	 * refer to this entity.
	 */
	private static LivingEntity alvo;
	/**
	 * Set by escolher when the lock-on target was taken. It widens step reach from 3.4 to 4.6 and
	 * the step speed cap from 1.25 to 1.8.
	 */
	private static boolean travado;
	/**
	 * Distance to stop short of the target, from EngageMath.engage or weaponStep's clamped stroke
	 * distance.
	 */
	private static double eng = 1.25;
	/**
	 * Client tick counter. Every "...Ate" deadline and impacto are compared against it.
	 */
	private static int tick;
	/**
	 * Tick at which the current attack is expected to land, or -1 for none. Step steering and
	 * camera turning run until it passes.
	 */
	private static int impacto = -1;
	private static boolean passo;
	/**
	 * Rush deadline tick. Any value of 0 or more means a rush is in progress.
	 */
	private static int rushAte = -1;
	/**
	 * One-shot flag set when a rush ends close enough. It is read and cleared by rushArrived.
	 */
	private static boolean rushPronto;
	private static int grudaAte = -1;
	/**
	 * Entity id and deadline of the combo window. Escolher passes a combo flag to the score while
	 * the window is open for that id.
	 */
	private static int comboAlvo = -1;
	private static int comboAte = -1;
	/**
	 * Id of the entity whose per-tick displacement is tracked. A change of id resets both velocity
	 * samples to zero.
	 */
	private static int rastreado = -1;
	private static Vec3 ultimoCentro;
	/**
	 * Latest per-tick displacement of the followed target. vAlvoAnt holds the previous one, so
	 * EngageMath.predict can extrapolate.
	 */
	private static Vec3 vAlvo    = Vec3.f_82478_;
	private static Vec3 vAlvoAnt = Vec3.f_82478_;
	/**
	 * System.nanoTime of the previous render frame. Zero means no frame yet, which gives a dt of
	 * 0.
	 */
	private static long ultimoQuadro;
	private static int lockEnviado = -1;
	/**
	 * Starts at -100 so the first lock update is sent on the very first tick instead of waiting
	 * for the 2-tick throttle.
	 */
	private static int lockEnviadoEm = -100;
	/**
	 * Remote player id mapped to the entity id that player has locked, as reported by server
	 * message 6.
	 */
	private static final Map<Integer, Integer> REMOTO = new HashMap<>();
	private static final Map<Integer, Encara> ENCARA = new HashMap<>();
	/**
	 * Render frame counter. Encara caches by it so each player's facing state advances at most
	 * once per frame.
	 */
	private static long quadro;
	/**
	 * Seconds since the previous frame, capped at 0.1 so a stall cannot overshoot the exponential
	 * smoothing.
	 */
	private static double dtQuadro;
	private static final Map<Integer, Supplier<Vec3>> FORCADO = new HashMap<>();
	/**
	 * Frame in which a forced direction was last applied. facingWeight returns 1.0 only for that
	 * same frame.
	 */
	private static final Map<Integer, Long> FORCADO_USADO = new HashMap<>();

	/**
	 * Per-player facing state. dir is the smoothed unit direction, w the blend weight toward it,
	 * quadro the frame of the last update and usado the frame facing last returned it. The -100
	 * start makes the first update count as a return after a gap.
	 */
	private static final class Encara {
		Vec3 dir;
		float w;
		long quadro = -100, usado = -100;
	}

	/**
	 * One-shot extra step reach and speed cap from nextStep. They are zeroed as soon as
	 * onAttackStart reads them.
	 */
	private static double proximoAlcance;
	private static double proximoTeto;
	private static double passoTeto;

	private EngageClient() {}

	/**
	 * Decides whether the assist may act on the player. Any RuntimeException from the state
	 * queries counts as not free, while missing stats count as free.
	 */
	private static boolean livre(LocalPlayer p) {
		if (p == null || !p.m_6084_() || p.m_5833_() || p.m_20159_()) return false;
		if (p.m_5803_()) return false;
		if (ChampionsCombatEligibility.blocksDownedOffense(p)) return false;
		try {
			if (ChampionsCinematicClientState.isLocalMotionLocked() || SuperDashClientState.isActive(p.m_19879_())
					|| ChampionsCombatApproachClientState.isActive(p.m_19879_())
					|| ChampionsCombatClientState.isLocalMovementLocked()
					|| FightAnimator.ownsPoseFrom(p, 10) || PlayerAttackHelper.isChargingTechnique(p)) return false;
		} catch (RuntimeException e) {
			return false;
		}
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		return data == null || !(data.getStatus().isStunned() || data.getStatus().isBlocking()
				|| data.getStatus().isActionCharging());
	}

	/**
	 * Reads the "fly" skill from the stats capability. A player without the capability is treated
	 * as not flying.
	 */
	private static boolean voando(Player p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p)
				.map(data -> data.getSkills().isSkillActive("fly"))
				.orElse(false);
	}

	/**
	 * The distance test takes the square root of m_20280_ and allows alcance + 2.0. For example,
	 * with alcance 9.5 anything beyond 11.5 is rejected before the costlier hostility, attack and
	 * line-of-sight checks.
	 */
	private static boolean valido(LocalPlayer p, LivingEntity e, double alcance) {
		if (e == null || e == p || !e.m_6084_() || e.m_213877_() || e.m_9236_() != p.m_9236_()
				|| e.m_5833_() || e.m_20177_(p)) return false;
		if ((float) Math.sqrt(p.m_20280_(e)) > alcance + 2.0) return false;
		try {
			return TargetHelper.getRelation(p, e) == TargetHelper.Relation.HOSTILE
					&& TargetHelper.canAttack(p, e, alcance)
					&& CombatGeometry.hasLineOfSight(p, e);
		} catch (RuntimeException ex) {
			return false;
		}
	}

	private static Vec3 centro(Entity e) {
		return e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
	}

	private static Vec3 centro(Entity e, float pt) {
		return e.m_20318_(pt).m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
	}

	/**
	 * A valid lock-on target wins whenever it is valid at 9.5, even if alcance is smaller.
	 * Otherwise every valid entity in the inflated box is scored, the lowest finite score wins,
	 * NaN scores are skipped, and ties keep the earlier entity.
	 */
	private static LivingEntity escolher(LocalPlayer p, double alcance) {
		LivingEntity lock = LockOnEvent.validLockedTarget();
		if (lock != null && valido(p, lock, 9.5)) {
			travado = true;
			return lock;
		}
		travado = false;
		Vec3 olhar = p.m_20252_(1.0F);
		Vec3 c = centro(p);
		LivingEntity melhor = null;
		double nota = Double.MAX_VALUE;
		for (LivingEntity e : p.m_9236_().m_45976_(LivingEntity.class,
				p.m_20191_().m_82400_(alcance + 1.0))) {
			if (!valido(p, e, alcance)) continue;
			// Distance and angle are measured to the centre of the nearest box from
			// CosmosEntityGeometry, not to the raw entity position.
			Vec3 rel = CosmosEntityGeometry.nearestBox(p, e).m_82399_().m_82546_(c);
			boolean combo = e.m_19879_() == comboAlvo && tick <= comboAte;
			double n = EngageMath.score(rel.m_82553_(), EngageMath.angle(olhar, rel), alcance, combo);
			if (!Double.isNaN(n) && n < nota) {
				nota = n;
				melhor = e;
			}
		}
		return melhor;
	}

	/**
	 * Keeps alvo while a rush, impact or stick window is open and it is valid at 9.5. Otherwise it
	 * falls back to the lock-on target within the looser 12.0.
	 */
	private static LivingEntity seguido(LocalPlayer p) {
		if (alvo != null && (rushAte >= 0 || impacto >= tick || grudaAte >= tick)
				&& valido(p, alvo, 9.5)) return alvo;
		LivingEntity lock = LockOnEvent.validLockedTarget();
		return lock != null && valido(p, lock, 12.0) ? lock : null;
	}
	/**
	 * Values are consumed by the next onAttackStart only. Downed state and limpar also zero them.
	 */
	public static void nextStep(double reach, double cap) {
		proximoAlcance = reach; proximoTeto = cap;
	}

	/**
	 * Unlike seguido, this also reports alvo during the combo window, and it does no validity
	 * check.
	 */
	public static LivingEntity currentTarget() {
		return alvo != null && (rushAte >= 0 || impacto >= tick || grudaAte >= tick || comboAte >= tick)
				? alvo : null;
	}
	/**
	 * Runs only while flying and free. The stroke distance is clamped to [1.2, 2.2], so distancia
	 * 3.0 gives 2.2. An unlocked target must then lie within 3.4 + 2.2 = 5.6, and a locked one
	 * within 4.6 + 2.2 = 6.8.
	 */
	public static void weaponStep(LocalPlayer p, double distancia, int ticks) {
		if (p == null || !voando(p) || !livre(p)) return;
		LivingEntity e = escolher(p, 3.4);
		if (e == null) return;
		double d = CosmosEntityGeometry.nearestBox(p, e).m_82399_().m_82546_(centro(p)).m_82553_();
		double alcancePasso = travado ? 4.6 : 3.4;
		double distanciaGolpe = Math.max(1.2, Math.min(2.2, distancia));
		if (d > alcancePasso + distanciaGolpe) return;
		alvo = e;
		eng = distanciaGolpe;
		// Impact is at least one tick away, so the step branch in steer (impacto > tick) gets at
		// least one tick to act.
		impacto = tick + Math.max(1, ticks);
		passoTeto = travado ? 1.8 : 1.25;
		passo = true;
		grudaAte = impacto + 10;
		comboAlvo = e.m_19879_();
		comboAte = tick + 40;
		// The long-step sound plays only when the gap beyond the stroke distance exceeds 2.0.
		if (d - distanciaGolpe > 2.0) sons(FightClock.tick(), "PASSO_LONGO", p.m_20182_());
	}

	/**
	 * Passing a null supplier removes both the override and its last-used frame.
	 */
	public static void overrideFacing(int entityId, Supplier<Vec3> dir) {
		if (dir == null) {
			FORCADO.remove(entityId);
			FORCADO_USADO.remove(entityId);
		} else {
			FORCADO.put(entityId, dir);
		}
	}

	/**
	 * Returns true while a rush is already running, so callers keep deferring the attack until
	 * rushArrived. A new rush needs a locked target between 4.6 and 9.5. For example, d = 7.0
	 * starts a 6-tick rush, while d = 4.0 is left to the normal step.
	 */
	public static boolean rushBeforeAttack(LocalPlayer p) {
		if (rushAte >= 0) return true;
		if (!livre(p)) return false;
		try {
			if (ChampionsCombatClientState.isLocalParticipant() || FightCamera.claimsControl()
					|| CombatITClient.travaDaChegada()) {
				return false;
			}
		} catch (RuntimeException e) {
			return false;
		}
		LivingEntity lock = LockOnEvent.validLockedTarget();
		if (lock == null || !valido(p, lock, 9.5)) return false;
		double d = CosmosEntityGeometry.nearestBox(p, lock).m_82399_().m_82546_(centro(p)).m_82553_();
		// Rush only when the locked target is beyond step reach but still within rush range
		if (d <= 4.6 || d > 9.5) return false;
		alvo = lock;
		travado = true;
		rushAte = tick + 6;
		rushPronto = false;
		float at = FightClock.tick();
		FightAfterimages.vanish(at, p.m_20182_(), p.m_146908_(), "combat.per_eco", 0.0, p.m_20206_() / 1.8F);
		sons(at, "RUSH", p.m_20182_());
		return true;
	}

	/**
	 * The flag is cleared before the livre check, so a rush that ends while the player is busy is
	 * dropped rather than kept for later.
	 */
	public static boolean rushArrived(LocalPlayer p) {
		if (!rushPronto) return false;
		rushPronto = false;
		return p != null && livre(p);
	}
	@SubscribeEvent
	public static void onAttackStart(DMZClientEvent.PlayerAttackStart event) {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer p = mc.f_91074_;
		passo = false;
		impacto = -1;
		// The one-shot extras are read and zeroed before any early return, so they never carry
		// over to a later swing.
		double maisAlcance = proximoAlcance; double maisTeto = proximoTeto; proximoTeto = 0.0; proximoAlcance = 0.0;
		if (p == null || !livre(p)) return;
		LivingEntity e = escolher(p, Math.max(3.4, maisAlcance));
		if (e == null) return;
		alvo = e;
		AttackHand hand = PlayerAttackHelper.getCurrentAttack(p, ((Minecraft_DMZ) mc).getComboCount());
		// Without a current attack hand the weapon range defaults to 2.0.
		double alcanceArma = hand == null
				? 2.0
				: PlayerAttackHelper.getEffectiveAttackRange(p, hand.attributes().attackRange());
		eng = EngageMath.engage(alcanceArma);
		// Impact is planned one tick after the upswing ends.
		impacto = tick + ((Minecraft_DMZ) mc).getUpswingTicks() + 1;
		double alcancePasso = Math.max(travado ? 4.6 : 3.4, maisAlcance);
		passoTeto = Math.max(travado ? 1.8 : 1.25, maisTeto);
		boolean flat = !voando(p);
		Vec3 ponto = EngageMath.stepPoint(p.m_20182_(), p.m_20206_() * 0.5,
				CosmosEntityGeometry.nearestBox(p, e).m_82399_(), eng, flat);
		double falta = ponto.m_82546_(p.m_20182_()).m_82553_();
		double d = CosmosEntityGeometry.nearestBox(p, e).m_82399_().m_82546_(centro(p)).m_82553_();
		// Stepping needs the target within step reach plus 0.5. For example, an unlocked target
		// 3.8 away steps, since 3.8 <= 3.9.
		passo = d <= alcancePasso + 0.5;
		if (passo && falta > 2.0) sons(FightClock.tick(), "PASSO_LONGO", p.m_20182_());
	}

	@SubscribeEvent
	public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {
		LocalPlayer p = event.getPlayer();
		passo = false;
		impacto = -1;
		if (p == null || alvo == null || !valido(p, alvo, 9.5)) return;
		List<Entity> alvos = event.getTargets();
		if (alvos == null) return;
		if (!alvos.contains(alvo)) {
			double alcance = PlayerAttackHelper.getEffectiveAttackRange(p,
					event.getAttackHand().attributes().attackRange());
			Vec3 rel = CosmosEntityGeometry.nearestBox(p, alvo).m_82399_().m_82546_(centro(p));
			if (rel.m_82553_() > alcance + 1.0 + EngageMath.tolerance(vAlvo.m_82553_(), 0.0)
					|| EngageMath.angle(p.m_20252_(1.0F), rel) > 80.0) return;
			try {
				alvos.add(0, alvo);
			} catch (UnsupportedOperationException ex) {
				return;
			}
		}
		// Input 5 carries alvo's id to the server. A stick window of 11 ticks and a 40-tick combo
		// window then open for alvo.
		NetworkHandler.sendToServer(new FightInputC2S(5, alvo.m_19879_()));
		grudaAte = tick + 10 + 1;
		comboAlvo = alvo.m_19879_();
		comboAte = tick + 40;
	}

	/**
	 * Server event 1 naming the local player as a and alvo as b closes the stick window early.
	 */
	public static void reacao(FightSceneS2C p) {
		LocalPlayer me = Minecraft.m_91087_().f_91074_;
		if (me == null || p.event() != 1 || p.a() != me.m_19879_()
				|| alvo == null || p.b() != alvo.m_19879_()) return;
		grudaAte = -1;
	}

	/**
	 * Priority is rush first, then the pre-impact step, then lock or stick steering. When no
	 * branch applies, the same v instance is returned, which onLivingTick relies on.
	 */
	public static Vec3 steer(LocalPlayer p, Vec3 v) {
		if (p == null || v == null || !livre(p)) return v;
		LivingEntity e = seguido(p);
		if (e == null) return v;
		boolean flat = !voando(p);
		double meia = p.m_20206_() * 0.5;
		Vec3 c = CosmosEntityGeometry.nearestBox(p, e).m_82399_();
		// One-tick prediction of the target's displacement, used by every branch for steering.
		Vec3 vaN = EngageMath.predict(vAlvo, vAlvoAnt, 1);
		if (rushAte >= 0 && e == alvo) {
			Vec3 r = EngageMath.rush(p.m_20182_(), meia, c, eng, flat, Math.max(2.2, v.m_82553_()));
			// On foot the rush keeps the player's own vertical velocity and only replaces the
			// horizontal part.
			if (flat) r = new Vec3(r.f_82479_, v.f_82480_, r.f_82481_);
			return borda(p, EngageMath.steer(p.m_20182_(), meia, r, c, vaN, true, false,
					0.0, 0.0, 0.0, flat), flat);
		}
		if (passo && impacto > tick && e == alvo) {
			// The cap never falls below the current speed, so stepping does not brake a player who
			// is already moving faster.
			double teto = Math.max(passoTeto, v.m_82553_());
			Vec3 s = EngageMath.step(p.m_20182_(), meia, c,
					EngageMath.predict(vAlvo, vAlvoAnt, impacto - tick), eng, flat,
					impacto - tick, teto);
			if (flat) s = new Vec3(s.f_82479_, v.f_82480_, s.f_82481_);
			return borda(p, EngageMath.steer(p.m_20182_(), meia, s, c, vaN, true, false,
					0.0, 0.0, 0.0, flat), flat);
		}
		boolean lock = e == LockOnEvent.validLockedTarget();
		boolean gruda = grudaAte >= tick && e == alvo;
		if (!lock && !gruda) return v;
		Minecraft mc = Minecraft.m_91087_();
		// Each input axis is the difference of two key states, giving -1, 0 or 1.
		double frente = (mc.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92087_.m_90857_() ? 1 : 0);
		double lado = (mc.f_91066_.f_92088_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92086_.m_90857_() ? 1 : 0);
		double vertical = (mc.f_91066_.f_92089_.m_90857_() ? 1 : 0)
				- (mc.f_91066_.f_92090_.m_90857_() ? 1 : 0);
		return EngageMath.steer(p.m_20182_(), meia, v, c, vaN, lock, gruda,
				frente, lado, vertical, flat);
	}

	// On the ground, cancels horizontal motion that would carry the player over a ledge
	private static Vec3 borda(LocalPlayer p, Vec3 v, boolean flat) {
		if (!flat || !p.m_20096_()) return v;
		// The probe box is shifted by the horizontal motion and 1.25 down. Vertical velocity is
		// kept either way.
		boolean semChao = p.m_9236_().m_45756_(p, p.m_20191_()
				.m_82386_(v.f_82479_, -1.25, v.f_82481_));
		return semChao ? new Vec3(0.0, v.f_82480_, 0.0) : v;
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		// Only the local player's own motion is steered here, and only when not flying.
		if (!(event.getEntity() instanceof LocalPlayer p) || p != Minecraft.m_91087_().f_91074_
				|| voando(p)) return;
		Vec3 v = p.m_20184_();
		Vec3 s = steer(p, v);
		// Reference comparison: steer returns the very same vector when it leaves motion alone, so
		// velocity is only written when changed.
		if (s != v) p.m_20256_(s);
	}

	/**
	 * Gives a lock only while alive, unmounted by the m_20159_ test, off the ground and flying.
	 */
	private static LivingEntity travadoNoVoo(LocalPlayer p) {
		if (p == null || !p.m_6084_() || p.m_20159_() || p.m_20096_() || !voando(p)) return null;
		return LockOnEvent.validLockedTarget();
	}

	public static Vec3 flightForward(LocalPlayer p, Vec3 forward) {
		LivingEntity lock = travadoNoVoo(p);
		if (lock == null) return forward;
		// If lockedForward yields null, the caller's forward vector is used unchanged.
		Vec3 f = EngageMath.lockedForward(centro(p), CosmosEntityGeometry.nearestBox(p, lock).m_82399_());
		return f == null ? forward : f;
	}

	/**
	 * Without a lock, the vertical component is replaced by y. With a lock, y is added only for
	 * vertical input or near-zero horizontal motion (squared length below 1.0E-6), so locked
	 * flight does not drift vertically while moving sideways.
	 */
	public static Vec3 flightTarget(LocalPlayer p, Vec3 horizontal, double y, boolean vertical) {
		if (travadoNoVoo(p) == null) return new Vec3(horizontal.f_82479_, y, horizontal.f_82481_);
		return new Vec3(horizontal.f_82479_, horizontal.f_82480_
				+ (vertical || horizontal.m_82556_() < 1.0E-6 ? y : 0.0), horizontal.f_82481_);
	}

	/**
	 * The local player uses their own flight lock. Remote players use the id the server reported
	 * in REMOTO, if that entity is still loaded, living and alive.
	 */
	private static LivingEntity alvoEncarado(Player p) {
		if (p == null || !p.m_6084_() || p.m_5833_() || p.m_20159_()
				|| p.m_5803_() || p.m_20096_()) return null;
		try {
			if (FightAnimator.ownsPoseFrom(p, 10) || ChampionsCinematicClientState.ownsPose(p)
					|| FlowAnimationClient.ownsPose(p)
					|| DashClashAnimationClient.ownsPose(p)
					|| ChampionsCorpseRender.isMannequin(p)) return null;
		} catch (RuntimeException e) {
			return null;
		}
		if (p == Minecraft.m_91087_().f_91074_) {
			return p instanceof LocalPlayer lp ? travadoNoVoo(lp) : null;
		}
		Integer id = REMOTO.get(p.m_19879_());
		if (id == null) return null;
		Entity e = p.m_9236_().m_6815_(id);
		return e instanceof LivingEntity le && le != p && le.m_6084_() ? le : null;
	}

	/**
	 * State is cached per frame. A gap of more than 5 frames snaps dir and w instead of easing. At
	 * dt = 1/60 the direction moves 1 - e^-0.2 ≈ 18% of the way per frame and the weight about
	 * 9.5%.
	 */
	private static Encara encara(Player p, float pt) {
		Encara s = ENCARA.get(p.m_19879_());
		if (s != null && s.quadro == quadro) return s;
		LivingEntity a = alvoEncarado(p);
		if (s == null) {
			if (a == null) return null;
			ENCARA.put(p.m_19879_(), s = new Encara());
		}
		boolean voltou = quadro - s.quadro > 5;
		s.quadro = quadro;
		Vec3 fr = a == null ? null : EngageMath.lockedForward(centro(p, pt),
				CosmosEntityGeometry.nearestPosition(p.m_9236_(), centro(p, pt), centro(a, pt)));
		if (fr != null) {
			// Snaps when there is no previous direction, after a gap, or when the weight has faded
			// near zero, so a stale direction is never eased from.
			if (s.dir == null || voltou || s.w < 0.01F) {
				s.dir = fr;
			} else {
				// The lerped vector is renormalised because a straight blend of two unit vectors
				// is shorter than unit length.
				s.dir = s.dir.m_82549_(fr.m_82546_(s.dir)
						.m_82490_(1.0 - Math.exp(-12.0 * dtQuadro))).m_82541_();
			}
		}
		float quer = fr != null ? 1.0F : 0.0F;
		s.w = voltou ? quer :
				(float) (s.w + (quer - s.w) * (1.0 - Math.exp(-6.0 * dtQuadro)));
		// State is discarded once no target remains and the weight has faded below 0.01.
		if (quer == 0.0F && s.w < 0.01F) {
			ENCARA.remove(p.m_19879_());
			return null;
		}
		return s;
	}

	private static boolean cenaDona(Player p) {
		try {
			return ChampionsCinematicClientState.ownsPose(p);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Returns null when no facing override applies. A cinematic pose zeroes the state so facing
	 * ramps in from 0 afterwards. A forced supplier bypasses smoothing and records the frame for
	 * facingWeight.
	 */
	public static Vec3 facing(Player p, float partialTick) {
		if (p == null) return null;
		if (cenaDona(p)) {
			Encara zerado = ENCARA.computeIfAbsent(p.m_19879_(), k -> new Encara());
			zerado.dir = null;
			zerado.w = 0.0F;
			zerado.quadro = quadro;
			return null;
		}
		Supplier<Vec3> forcado = FORCADO.get(p.m_19879_());
		if (forcado != null) {
			Vec3 d = forcado.get();
			if (d != null && d.m_82556_() > 1.0E-6) {
				// With Vec3.f_82478_ as the origin, d itself is treated as the target point. A
				// null result falls back to normalising d.
				Vec3 f = EngageMath.lockedForward(Vec3.f_82478_, d);
				FORCADO_USADO.put(p.m_19879_(), quadro);
				return f == null ? d.m_82541_() : f;
			}
		}
		Encara s = encara(p, partialTick);
		if (s == null || s.dir == null || s.w < 0.01F) return null;
		// Interpolated body yaw converted from degrees to radians; the body direction is (-sin, 0,
		// cos) of it.
		float by = Mth.m_14189_(partialTick, p.f_20884_, p.f_20883_) * 0.017453292F;
		// Blend the body facing toward the target direction by the current weight
		Vec3 d = new Vec3(-Mth.m_14031_(by), 0.0, Mth.m_14089_(by)).m_82490_(1.0 - s.w)
				.m_82549_(s.dir.m_82490_(s.w));
		// The two vectors can cancel, for example opposite directions at w = 0.5, so no direction
		// is returned then.
		if (d.m_82556_() < 1.0E-6) return null;
		s.usado = quadro;
		return d.m_82541_();
	}

	/**
	 * A weight is reported only if facing used that state in this same frame. Otherwise it is 0.
	 */
	public static float facingWeight(Entity e, float partialTick) {
		if (e != null && FORCADO_USADO.getOrDefault(e.m_19879_(), -1L) == quadro) return 1.0F;
		Encara s = e == null ? null : ENCARA.get(e.m_19879_());
		return s == null || s.usado != quadro ? 0.0F : s.w;
	}

	/**
	 * A negative target id clears the remote player's lock.
	 */
	public static void lockRemoto(FightSceneS2C p) {
		if (p.b() < 0) REMOTO.remove(p.a());
		else REMOTO.put(p.a(), p.b());
	}
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START) return;
		tick++;
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		if (p == null) {
			limpar();
			return;
		}
		if (ChampionsCombatEligibility.blocksDownedOffense(p)) {
			passo = false;
			rushPronto = false;
			comboAte = comboAlvo = grudaAte = rushAte = impacto = -1;
			proximoAlcance = proximoTeto = 0.0;
		}
		LivingEntity e = seguido(p);
		if (e == null) {
			rastreado = -1;
			ultimoCentro = null;
			vAlvoAnt = vAlvo = Vec3.f_82478_;
		} else {
			Vec3 c = centro(e);
			if (e.m_19879_() != rastreado || ultimoCentro == null) {
				rastreado = e.m_19879_();
				vAlvoAnt = vAlvo = Vec3.f_82478_;
			} else {
				vAlvoAnt = vAlvo;
				// The displacement is measured through nearestPosition, so it is taken from the
				// copy of the target closest to the last centre.
				vAlvo = CosmosEntityGeometry.nearestPosition(p.m_9236_(), ultimoCentro, c).m_82546_(ultimoCentro);
			}
			ultimoCentro = c;
		}
		if (rushAte >= 0) {
			if (alvo == null || !valido(p, alvo, 9.5) || !livre(p)) rushAte = -1;
			else {
				double d = CosmosEntityGeometry.nearestBox(p, alvo).m_82399_().m_82546_(centro(p)).m_82553_();
				// Within 2.6 the rush ends as arrived. On timeout (rushAte = start + 6) it only
				// counts as arrived if within the 4.6 locked step reach.
				if (d <= 2.6) {
					rushAte = -1;
					rushPronto = true;
				} else if (tick >= rushAte) {
					rushAte = -1;
					rushPronto = d <= 4.6;
				}
			}
		}
		LivingEntity lock = travadoNoVoo(p);
		int quero = lock == null ? -1 : lock.m_19879_();
		// Lock changes are sent at most once every 2 ticks. A change inside that gap goes out on
		// the next eligible tick.
		if (quero != lockEnviado && tick - lockEnviadoEm >= 2) {
			NetworkHandler.sendToServer(new FightInputC2S(6, quero));
			lockEnviado = quero;
			lockEnviadoEm = tick;
		}
		// Every 100 ticks, entries whose remote player is no longer found in the level are pruned.
		if (tick % 100 == 0) REMOTO.keySet().removeIf(id -> p.m_9236_().m_6815_(id) == null);
	}

	/**
	 * Frame counters update before any early return, so facing smoothing gets valid dt even with
	 * no engage target.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START) return;
		long agora = System.nanoTime();
		double dt = ultimoQuadro == 0 ? 0.0 : Math.min(0.1, (agora - ultimoQuadro) / 1_000_000_000.0);
		ultimoQuadro = agora;
		quadro++;
		dtQuadro = dt;
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer p = mc.f_91074_;
		// The camera turns only during a rush or until impact, and only while mc.f_91080_ is null.
		if (p == null || alvo == null || mc.f_91080_ != null || !(rushAte >= 0 || impacto >= tick)
				|| !livre(p)) return;
		float pt = event.renderTickTime;
		Vec3 olho = p.m_20299_(pt);
		Vec3 c = CosmosEntityGeometry.nearestPosition(p.m_9236_(), olho, centro(alvo, pt));
		double dx = c.f_82479_ - olho.f_82479_;
		double dy = c.f_82480_ - olho.f_82480_;
		double dz = c.f_82481_ - olho.f_82481_;
		double h = Math.sqrt(dx * dx + dz * dz);
		float yaw = (float) Math.toDegrees(Mth.m_14136_(dz, dx)) - 90.0F;
		float pitch = (float) -Math.toDegrees(Mth.m_14136_(dy, h));
		// Exponential ease with factor 1 - e^(-18 dt). At 60 fps that is about 0.26 per frame, and
		// the 0.1 cap on dt limits it to about 0.83.
		float a = (float) (1.0 - Math.exp(-18.0 * dt));
		p.m_146922_(p.m_146908_() + Mth.m_14177_(yaw - p.m_146908_()) * a);
		// Pitch is clamped to [-90, 90] after easing.
		p.m_146926_(Mth.m_14036_(p.m_146909_() + (pitch - p.m_146909_()) * a, -90.0F, 90.0F));
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		limpar();
	}

	/**
	 * tick, quadro, eng, passoTeto and lockEnviadoEm are kept. Only target windows, tracking, maps
	 * and one-shot values are reset.
	 */
	private static void limpar() {
		alvo = null;
		rastreado = -1;
		comboAlvo = comboAte = grudaAte = rushAte = impacto = -1;
		travado = rushPronto = passo = false;
		ultimoCentro = null;
		vAlvoAnt = vAlvo = Vec3.f_82478_;
		lockEnviado = -1;
		REMOTO.clear();
		ENCARA.clear();
		FORCADO.clear();
		FORCADO_USADO.clear();
		proximoAlcance = proximoTeto = 0.0;
	}

	/**
	 * An unknown key plays nothing. Otherwise every timeline entry becomes a cue scheduled
	 * relative to time at and placed at ponto.
	 */
	private static void sons(float at, String chave, Vec3 ponto) {
		EngageTimelines.Som[] l = EngageTimelines.SONS.get(chave);
		if (l == null) return;
		FightSounds.Cue[] cues = new FightSounds.Cue[l.length];
		for (int i = 0; i < l.length; i++) {
			cues[i] = new FightSounds.Cue(l[i].t(), l[i].id(), l[i].volume(), l[i].tom());
		}
		FightSounds.schedule(at, cues, ponto);
	}

	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Setup {
		private Setup() {}

		@SubscribeEvent
		public static void onClientSetup(FMLClientSetupEvent event) {
			event.enqueueWork(() -> {
				FightClientNet.register(1, EngageClient::reacao);
				FightClientNet.register(6, EngageClient::lockRemoto);
			});
		}
	}
}
