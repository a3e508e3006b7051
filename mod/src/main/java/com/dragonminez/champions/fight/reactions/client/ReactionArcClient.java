/*
 * Runs the client side of knockback reaction arcs sent in fight scene packets. accept() turns each
 * event into per-entity visual state in CORPOS and, for the local player, into the single EU
 * state. The client tick then corrects the local player's velocity while airborne, runs a ground
 * skid after landing and ages every body toward removal. The render hooks read leanDegrees to tilt
 * and flip bodies: players get a pose snapshot, and other living entities get a pose-stack
 * rotation that EMPURRADOS keeps paired with a pop.
 */
package com.dragonminez.champions.fight.reactions.client;

import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.pursuit.client.VanishFollowThroughClient;
import com.dragonminez.champions.fight.reactions.ReactionArc;
import com.dragonminez.client.flight.FlightPoseState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.event.GeoRenderEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ReactionArcClient {

	private ReactionArcClient() {
	}

	/**
	 * True unless the system property is "false" in any case. Turning it off stops the lean and
	 * the dust, but the local velocity correction and skid still run.
	 */
	private static final boolean LOOK = !"false".equalsIgnoreCase(System.getProperty(
			"dragonminez.champions.reactionLook", "true"));

	/**
	 * Arc state for the local player only. deslizaIdade of -1 means no skid. pendura counts the
	 * remaining hang ticks, and idade counts the airborne ticks passed to ReactionArc.correct.
	 */
	private static final class Proprio {
		boolean ativo;
		boolean quicou;
		boolean parede;
		boolean noChaoAntes = true;
		int perfil;
		int idade;
		int pendura;
		double vySet;
		int deslizaIdade = -1;
		double deslizaInicio;
		double dx;
		double dz;

		/**
		 * Leaves perfil, vySet, deslizaInicio, dx and dz as they are. Each of these is written
		 * again when the next arc or skid starts.
		 */
		void limpar() {
			parede = false;
			quicou = false;
			ativo = false;
			noChaoAntes = true;
			pendura = 0;
			idade = 0;
			deslizaIdade = -1;
		}
	}

	private static final Proprio EU = new Proprio();

	/**
	 * The player instance that EU belongs to. When Minecraft hands out a new LocalPlayer, EU is
	 * reset so no arc carries over to it.
	 */
	private static net.minecraft.client.player.LocalPlayer dono;

	/**
	 * Visual state for one entity, timed in FightClock ticks. fimAt stays -1 while the arc is
	 * still open. tiltO and tilt give the previous and current tilt for interpolation, vx/vy/vz
	 * hold the smoothed per-tick displacement, and poeira adds dust ticks to the entity's
	 * lifetime.
	 */
	private static final class Corpo {
		float at;
		int perfil;
		int flipTicks;
		int tiques;
		float fimAt = -1F;
		double vx;
		double vy;
		double vz;
		float tiltO;
		float tilt;
		Vec3 last;
		int poeira;
	}

	private static final Map<Integer, Corpo> CORPOS = new HashMap<>();

	/**
	 * Ticks after fimAt over which the lean shrinks to zero. It is also the base time a finished
	 * body is kept.
	 */
	private static final int FADE = 4;

	/**
	 * Dispatches on the event code. Every case updates the entity's Corpo, and EU only when v is
	 * the current local player.
	 */
	static void accept(FightSceneS2C p, net.minecraft.world.entity.LivingEntity v) {
		net.minecraft.client.player.LocalPlayer me = Minecraft.m_91087_().f_91074_;
		boolean local = v == me && me != null;
		if (local && dono != me) {
			EU.limpar();
			dono = me;
		}
		float now = FightClock.tick();
		switch (p.event()) {
			case 0 -> {
				// hang ticks are packed into bits 5..8 of extra
				int hang = (p.extra() >> 5) & 0xF;
				// A hang replaces only the vertical velocity, through juggleVy, and only during an
				// active local arc.
				if (local && EU.ativo && hang > 0 && me != null) {
					EU.pendura = hang;
					Vec3 m = me.m_20184_();
					me.m_20334_(m.f_82479_, ReactionArc.juggleVy(m.f_82480_, hang), m.f_82481_);
				}
			}
			case 1 -> {
				// without flag 0x10 the reaction is cleared instead of started
				if ((p.value() & 0x10) == 0) {
					CORPOS.remove(v.m_19879_());
					if (local) EU.limpar();
				} else {
					// The low three bits pick the profile.
					int perfil = ReactionArc.profile(p.value() & 0x7);
					Vec3 m = v.m_20184_();
					// A fresh Corpo replaces any earlier one, so the flip timer restarts from now.
					Corpo c = new Corpo();
					c.at = now;
					c.perfil = perfil;
					c.flipTicks = ReactionArc.flipTicks(perfil, m.f_82480_);
					c.last = v.m_20182_();
					c.vx = m.f_82479_;
					c.vy = m.f_82480_;
					c.vz = m.f_82481_;
					// tiltO equals tilt, so the first frame does not interpolate from zero.
					c.tilt = c.tiltO = (float) ReactionArc.tilt(Math.hypot(m.f_82479_, m.f_82481_), m.f_82480_);
					CORPOS.put(v.m_19879_(), c);
					if (local) {
						EU.limpar();
						EU.ativo = true;
						EU.perfil = perfil;
						EU.noChaoAntes = false;
						EU.vySet = m.f_82480_;
						// The camera kick needs a speed of at least 1.4 blocks per tick and bit 8
						// clear.
						if (m.m_82553_() >= 1.4 && (p.value() & 8) == 0) {
							FightCamera.kick(0F, -0.035F, 12F);
						}
					}
				}
			}
			case 2 -> {
				Corpo c = CORPOS.get(v.m_19879_());
				// Only the first end mark counts, so repeated events do not restart the fade.
				if (c != null && c.fimAt < 0F) c.fimAt = now;
				if (local && EU.ativo) {
					EU.parede = true;
					EU.perfil = 4;
					EU.pendura = 0;
				}
			}
			case 3 -> {
				Corpo c = CORPOS.get(v.m_19879_());
				if (c != null) {
					// A bounce reopens the arc: clearing fimAt keeps the body alive and zeroing
					// flipTicks prevents a second flip. Locally, quicou makes the landing check
					// treat the arc as bouncing, and any skid is cancelled.
					c.perfil = 3;
					c.flipTicks = 0;
					c.fimAt = -1F;
				}
				if (local && EU.ativo) {
					EU.perfil = 3;
					EU.quicou = true;
					EU.pendura = 0;
					EU.deslizaIdade = -1;
				}
			}
			case 4 -> {
				Corpo c = CORPOS.get(v.m_19879_());
				if (c != null) {
					// EU.ativo goes false here. With bit 8 set, an already running skid is kept
					// and proprio continues it.
					if (c.fimAt < 0F) c.fimAt = now;
					// flag 8 keeps dust trailing for a few ticks after landing
					c.poeira = (p.value() & 8) != 0 ? 10 : 0;
				}
				if (local && (p.value() & 8) == 0) {
					EU.deslizaIdade = -1;
				}
				if (local) EU.ativo = false;
			}
			case 5, 6, 9 -> {
				Corpo c = CORPOS.get(v.m_19879_());
				if (c != null && c.fimAt < 0F) c.fimAt = now;
				if (local) EU.limpar();
			}
			default -> {
			}
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Work is done only in the END phase, and not while there is no level or the game is
		// paused.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.m_91104_()) return;
		// A failure clears all state, so the same bad entry cannot throw again on every tick.
		try {
			if (mc.f_91074_ != null) proprio(mc.f_91074_);
			if (!CORPOS.isEmpty()) corpos(mc.f_91073_);
		} catch (RuntimeException ex) {
			LogUtils.getLogger().warn("[Champions] reaction arc client tick failed", ex);
			EU.limpar();
			CORPOS.clear();
		}
	}

	private static void proprio(LocalPlayer p) {
		if (dono != p) {
			EU.limpar();
			dono = p;
		}
		if (!EU.ativo && EU.deslizaIdade < 0) return;
		// In any of these states, or while vanish follow-through drives the motion, the arc is
		// dropped entirely.
		if (!p.m_6084_() || p.m_20159_() || p.m_21255_() || p.m_20069_() || p.m_20077_()
				|| VanishFollowThroughClient.ownsMotion(p)) {
			EU.limpar();
			return;
		}
		Vec3 m = p.m_20184_();
		// Skid step. deslizaIdade is incremented before skidSpeed, so the first step uses age 1.
		// Age 1 may be taken off the ground, and later steps need ground contact. Speed is applied
		// along the stored unit direction, vertical speed is kept, and the skid ends once the
		// speed reaches zero.
		if (EU.deslizaIdade >= 0) {
			if (ReactionsClient.reactionActive(p)
					&& (p.m_20096_() || EU.deslizaIdade <= 1)) {
				double s = ReactionArc.skidSpeed(EU.deslizaInicio, ++EU.deslizaIdade);
				p.m_20334_(EU.dx * s, m.f_82480_, EU.dz * s);
				poeira(p, s, new Vec3(EU.dx, 0, EU.dz), EU.deslizaIdade);
				if (s <= 0D) EU.deslizaIdade = -1;
			} else {
				EU.deslizaIdade = -1;
			}
			if (!EU.ativo) return;
		}
		if (!EU.ativo) return;
		// While the reaction reports the player as not airborne, only the ground flag is recorded.
		boolean ar = ReactionsClient.reactionAirborne(p);
		if (!ar) {
			EU.noChaoAntes = p.m_20096_();
			return;
		}
		if (!p.m_20096_()) {
			// No-gravity entities are corrected with zero gravity. A non-finite result is
			// discarded, but idade and the hang countdown still advance.
			double g = p.m_20068_() ? 0D : gravidade(p);
			double[] c = ReactionArc.correct(m.f_82479_, m.f_82480_, m.f_82481_, g, EU.perfil, EU.idade, EU.pendura);
			if (Double.isFinite(c[0]) && Double.isFinite(c[1]) && Double.isFinite(c[2])) {
				p.m_20334_(c[0], c[1], c[2]);
				EU.vySet = c[1];
			}
			EU.idade++;
			if (EU.pendura > 0) EU.pendura--;
			EU.noChaoAntes = false;
			return;
		}
		// first grounded tick after flight: start a skid unless the arc bounces
		if (!EU.noChaoAntes && EU.deslizaIdade < 0
				&& !ReactionArc.bounces(EU.vySet, EU.quicou, EU.parede)) {
			// Example: velocity (0.3, y, 0.4) gives h = 0.5 and a direction of (0.6, 0.8). The
			// skid then starts only if skidStart(0.5) is above 0.03.
			double h = Math.hypot(m.f_82479_, m.f_82481_);
			double s = ReactionArc.skidStart(h);
			if (s > 0.03 && h > 1.0e-6) {
				EU.deslizaInicio = s;
				EU.dx = m.f_82479_ / h;
				EU.dz = m.f_82481_ / h;
				EU.deslizaIdade = 0;
				p.m_20334_(EU.dx * s, m.f_82480_, EU.dz * s);
				poeira(p, s, new Vec3(EU.dx, 0, EU.dz), 0);
			}
		}
		// Marking the player grounded keeps later grounded ticks from starting another skid.
		EU.noChaoAntes = true;
	}

	/**
	 * Reads the Forge gravity attribute. It falls back to 0.08 when the attribute is absent,
	 * non-finite or negative, or when the lookup throws.
	 */
	private static double gravidade(LivingEntity e) {
		try {
			AttributeInstance a = e.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
			double g = a == null ? 0.08 : a.m_22135_();
			return Double.isFinite(g) && g >= 0 ? g : 0.08;
		} catch (RuntimeException ex) {
			return 0.08;
		}
	}

	/**
	 * A body is removed when its entity is gone or dead, after 200 ticks, or once FADE + poeira
	 * ticks have passed since fimAt. Example: fimAt 100 and poeira 10 remove it when now passes
	 * 114.
	 */
	private static void corpos(ClientLevel level) {
		float now = FightClock.tick();
		Iterator<Map.Entry<Integer, Corpo>> it = CORPOS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Corpo> en = it.next();
			Corpo c = en.getValue();
			Entity e = level.m_6815_(en.getKey());
			if (!(e instanceof LivingEntity body) || !body.m_6084_()
					|| now - c.at > 200F
					|| (c.fimAt >= 0F && now - c.fimAt > FADE + c.poeira)) {
				it.remove();
				continue;
			}
			c.tiques++;
			Vec3 pos = body.m_20182_();
			Vec3 d = c.last == null ? Vec3.f_82478_ : pos.m_82546_(c.last);
			c.last = pos;
			// A jump of more than 4 blocks in one tick counts as a teleport, not motion.
			if (d.m_82556_() > 16.0) d = Vec3.f_82478_;
			// smoothed velocity from observed movement; the local player reacts faster
			double k = body == Minecraft.m_91087_().f_91074_ ? 0.75 : 0.5;
			// Exponential smoothing: each tick closes k of the gap to the observed displacement.
			c.vx += (d.f_82479_ - c.vx) * k;
			c.vy += (d.f_82480_ - c.vy) * k;
			c.vz += (d.f_82481_ - c.vz) * k;
			c.tiltO = c.tilt;
			// The tilt target drops to zero once the arc has ended or the body is on the ground.
			// tilt moves 45% of the way toward the target each tick.
			double alvo = (c.fimAt >= 0F || body.m_20096_())
					? 0 : ReactionArc.tilt(Math.hypot(c.vx, c.vz), c.vy);
			c.tilt += (float) ((alvo - c.tilt) * 0.45);
			// Only non-local bodies leave dust here, within poeira ticks of the end. The local
			// player's dust comes from the skid in proprio.
			if (c.poeira > 0 && c.fimAt >= 0F && now - c.fimAt <= c.poeira
					&& body != Minecraft.m_91087_().f_91074_) {
				poeira(body, Math.hypot(c.vx, c.vz), new Vec3(c.vx, 0, c.vz), (int) (now - c.fimAt));
			}
		}
	}

	private static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");
	private static final int TRILHA_PASSO = 3;

	private static void poeira(net.minecraft.world.entity.LivingEntity body, double speed,
			Vec3 dir, int idade) {
		// Dust spawns only on the ground, at speed 0.08 or more, and on ages that are positive
		// multiples of TRILHA_PASSO.
		if (!LOOK || idade <= 0 || speed < 0.08 || !body.m_20096_()) return;
		if (idade % TRILHA_PASSO != 0) return;
		if (FightEffects.reducedParticles()) return;
		double h = dir == null ? 0 : Math.hypot(dir.f_82479_, dir.f_82481_);
		// The direction is flattened and normalised, and defaults to +Z when it has no horizontal
		// length.
		Vec3 d = h < 1.0e-6 ? new Vec3(0, 0, 1) : new Vec3(dir.f_82479_ / h, 0, dir.f_82481_ / h);
		// Example: a body 1.8 tall moving at 0.3 gives max(0.6, 1.0) * clamp(0.75, 0.5, 0.95) =
		// 0.75.
		double k = Math.max(0.6, body.m_20206_() / 1.8) * Mth.m_14008_(0.45 + speed, 0.5, 0.95);
		FightEffects.spawn(FightClock.tick(), TERRA, "reacoes_terra.chao_leve",
				10F, k, FightEffects.fixed(body.m_20182_(), d));
	}

	/**
	 * Adds the interpolated tilt to a full 360-degree flip eased over flipTicks from the start.
	 * Example: with flipTicks 10, five ticks in gives 360 * easeOut(0.5).
	 */
	static float leanDegrees(Entity e, float partialTick) {
		if (!LOOK || e == null) return 0F;
		Corpo c = CORPOS.get(e.m_19879_());
		if (c == null) return 0F;
		float t = FightClock.tick() + partialTick;
		float lean = Mth.m_14179_(partialTick, c.tiltO, c.tilt);
		if (c.flipTicks > 0) {
			float u = (t - c.at) / c.flipTicks;
			if (u > 0F && u < 1F) lean += (float) (360 * ReactionArc.easeOut(u));
		}
		// Example: two ticks after fimAt with FADE 4, the lean is halved. Values below 0.05 become
		// exactly 0, which callers test to skip rotating.
		if (c.fimAt >= 0F) lean *= Mth.m_14036_(1F - (t - c.fimAt) / FADE, 0F, 1F);
		return Math.abs(lean) < 0.05F ? 0F : lean;
	}

	/**
	 * The axis (cos yaw, 0, sin yaw) is horizontal and perpendicular to the body's facing, so the
	 * lean pitches the body forward or back.
	 */
	private static org.joml.Quaternionf rotacao(float bodyYaw, float degrees) {
		float yaw = (float) Math.toRadians(bodyYaw);
		return new org.joml.Quaternionf().rotateAxis((float) Math.toRadians(-degrees),
				Mth.m_14089_(yaw), 0F, Mth.m_14031_(yaw));
	}

	/**
	 * Returns null for the local player in first person, or when there is no lean. Otherwise the
	 * rotation pivots at half the player's height.
	 */
	public static FlightPoseState.Snapshot pose(Player player, float partialTick, float bodyYaw) {
		Minecraft mc = Minecraft.m_91087_();
		if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return null;
		float lean = leanDegrees(player, partialTick);
		if (lean == 0F) return null;
		return new FlightPoseState.Snapshot(false, bodyYaw, 0F, 0F, player.m_20206_() / 2F,
				rotacao(bodyYaw, lean), false);
	}

	/**
	 * Translating to the pivot, rotating and translating back turns the body about its middle
	 * instead of its feet.
	 */
	private static void girar(PoseStack pose, LivingEntity e, float partialTick, float pivotY) {
		float lean = leanDegrees(e, partialTick);
		if (lean == 0F) return;
		float yaw = Mth.m_14189_(partialTick, e.f_20884_, e.f_20883_);
		pose.m_252880_(0F, pivotY, 0F);
		pose.m_252781_(rotacao(yaw, lean));
		pose.m_252880_(0F, -pivotY, 0F);
	}

	/**
	 * Handles non-player GeckoLib entities. It rotates without pushing the pose stack, so no pop
	 * is paired with it.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onGeoPre(GeoRenderEvent.Entity.Pre event) {
		if (!(event.getEntity() instanceof LivingEntity e) || e instanceof Player) return;
		if (CORPOS.isEmpty()) return;
		// pivot height is given in model space, so undo the pose's vertical scale
		Vector3f scale = event.getPoseStack().m_85850_().m_252922_().getScale(new Vector3f());
		// Guards against dividing by a near-zero scale.
		float sy = scale.y() > 1.0e-4F ? scale.y() : 1F;
		girar(event.getPoseStack(), e, event.getPartialTick(), e.m_20206_() / 2F / sy);
	}

	/**
	 * Ids whose pose stack onLivingPre pushed, so onLivingPost pops exactly those and keeps the
	 * stack balanced.
	 */
	private static final Set<Integer> EMPURRADOS = new HashSet<>();

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingPre(RenderLivingEvent.Pre<?, ?> event) {
		LivingEntity e = event.getEntity();
		if (e instanceof Player || CORPOS.isEmpty()) return;
		if (leanDegrees(e, event.getPartialTick()) == 0F) return;
		// The push comes before the rotation, so the matching pop in onLivingPost removes it.
		event.getPoseStack().m_85836_();
		EMPURRADOS.add(e.m_19879_());
		girar(event.getPoseStack(), e, event.getPartialTick(), e.m_20206_() / 2F);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingPost(RenderLivingEvent.Post<?, ?> event) {
		if (EMPURRADOS.remove(event.getEntity().m_19879_())) {
			event.getPoseStack().m_85849_();
		}
	}

	/**
	 * Logging out drops every arc, body and pending pop, and forgets the owner.
	 */
	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		EU.limpar();
		CORPOS.clear();
		EMPURRADOS.clear();
		dono = null;
	}
}
