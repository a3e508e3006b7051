/*
 * Tracks the grab presentation on the client from server messages and picks the animation clip
 * each holder, victim or thrown body should play. accept() turns each GrabPresentationS2C event
 * into a Grip, indexed by both holder and victim entity id, or into a Flight, indexed by the
 * thrown entity id. clipFor() then chooses a clip from the current mode and the ticks since that
 * mode began. A counter advanced once per client tick is the shared clock: onClientTick expires
 * finished grips and flights, and onRenderTick pins spun victims to the swing path every frame.
 * Logging out or losing the level clears all three maps.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.combat.GrabAnimationTimelines;
import com.dragonminez.champions.combat.GrabThrowSpin;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.client.animation.AnimationCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.RawAnimation;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GrabAnimationClient {
	/**
	 * The transition is passed to the controller's transitionLength when the clip starts.
	 */
	public record Clip(RawAnimation animation, int transition) {}

	enum Mode { REACH, HOLD, CHARGE, SPIN, TOSS, BROKEN }

	/**
	 * One grab session. The holder and session never change, but CATCH may replace the victim id.
	 * The strikeAt and struggleAt fields start at -1000 so that "now - strikeAt < 7" stays false
	 * until a real strike arrives.
	 */
	private static final class Grip {
		final int holder;
		int victim;
		final UUID session;
		Mode mode = Mode.REACH;
		float modeAt;
		boolean skipCatch;
		int strike, strikeSerial; float strikeAt = -1_000;
		int struggleSerial; float struggleAt = -1_000;
		float spinYaw;
		boolean released;
		final Map<String, Clip> clips = new HashMap<>();

		Grip(int holder, int victim, UUID session) {
			this.holder = holder;
			this.victim = victim;
			this.session = session;
		}

		/**
		 * Cached per key, so repeated frames return the same Clip instance. Keys that include a
		 * serial, such as "strike3", give each new strike its own instance, and a controller
		 * comparing instances sees that as a new clip and restarts it.
		 */
		Clip clip(String key, String name, boolean loop, int transition) {
			return clips.computeIfAbsent(key, k -> new Clip(
					loop ? AnimationCache.getLoop(name) : AnimationCache.getPlayAndHold(name), transition));
		}
	}

	/**
	 * Pose state for a body after RELEASE. An impactKind of 0 selects the ground impact clip, and
	 * any other value selects the wall clip.
	 */
	private static final class Flight {
		final GrabThrowPoseLifetime lifetime;
		final float yaw;
		int impactKind;
		final Map<String, Clip> clips = new HashMap<>();

		Flight(UUID session, float startedAt, float yaw) {
			lifetime = new GrabThrowPoseLifetime(session, startedAt);
			this.yaw = yaw;
		}

		Clip clip(String key, String name, boolean loop, int transition) {
			return clips.computeIfAbsent(key, k -> new Clip(
					loop ? AnimationCache.getLoop(name) : AnimationCache.getPlayAndHold(name), transition));
		}
	}

	private static final Map<Integer, Grip> BY_HOLDER = new HashMap<>();
	/**
	 * Entries are always removed with remove(key, value), so a newer grip that maps to the same
	 * victim is never dropped by an old one.
	 */
	private static final Map<Integer, Grip> BY_VICTIM = new HashMap<>();
	private static final Map<Integer, Flight> FLIGHTS = new HashMap<>();
	/**
	 * Counted in the END phase of each client tick and never reset, not even by clear().
	 */
	private static long ticks;

	private GrabAnimationClient() {}

	/**
	 * Adds the partial tick so clip timing is smooth between ticks, whereas accept() stamps events
	 * with whole ticks only.
	 */
	private static float now() { return ticks + Minecraft.m_91087_().m_91296_(); }

	public static void accept(GrabPresentationS2C m) {
		if (m == null || m.event() == null) { return; }
		float now = ticks;
		Grip g = BY_HOLDER.get(m.holderId());
		// A message from another session: a new grab replaces the old one, END/IMPACT ignore the stale grip.
		if (g != null && m.sessionId() != null && !g.session.equals(m.sessionId())) {
			// Only a new START or CATCH discards the other session's grip. END and IMPACT carry on
			// with g set to null so they can still act on flights, and every other event is
			// dropped.
			if (m.event() == GrabPresentationS2C.Event.START || m.event() == GrabPresentationS2C.Event.CATCH) {
				remove(g);
			} else if (m.event() != GrabPresentationS2C.Event.END && m.event() != GrabPresentationS2C.Event.IMPACT) {
				return;
			}
			g = null;
		}

		switch (m.event()) {
			case START -> {
				g = new Grip(m.holderId(), m.victimId(), m.sessionId());
				// put() indexes the victim only when its id is 0 or more.
				g.mode = Mode.REACH; g.modeAt = now; put(g);
			}
			case CATCH -> {
				if (g == null) { g = new Grip(m.holderId(), m.victimId(), m.sessionId()); }
				// The old victim is unindexed before the id changes, otherwise it would keep
				// resolving to this grip.
				BY_VICTIM.remove(g.victim, g); g.victim = m.victimId();
				// A negative value skips the catch clip and goes straight to the hold loop.
				g.mode = Mode.HOLD; g.modeAt = now; g.skipCatch = m.value() < 0;
				// A body caught again while still flying loses its throw state.
				FLIGHTS.remove(g.victim); put(g);
			}
			case STRIKE -> {
				if (g == null) { return; }
				// Clamps the strike to 1..4, so a value of 0 becomes 1 and 9 becomes 4; the clip
				// code then indexes the table with (strike - 1) & 3.
				g.strike = Math.max(1, Math.min(4, m.value()));
				g.strikeSerial++; g.strikeAt = now;
				ClientLevel level = Minecraft.m_91087_().f_91073_;
				if (level != null && level.m_6815_(m.holderId()) instanceof Player p) {
					ChampionsAuraState.strike(p, 1.5D);
				}
			}
			case STRUGGLE -> {
				if (g == null) { return; }
				g.struggleSerial++; g.struggleAt = now;
			}
			case CHARGE -> {
				if (g == null) { return; }
				g.mode = Mode.CHARGE; g.modeAt = now;
			}
			case SPIN -> {
				if (g == null) { return; }
				g.mode = Mode.SPIN; g.modeAt = now; g.spinYaw = m.yaw();
			}
			case TOSS -> {
				if (g == null) { return; }
				g.mode = Mode.TOSS; g.modeAt = now;
			}
			case RELEASE -> {
				// The grip stays under its holder so the spin or toss clip can finish. Unindexing
				// the victim lets clipFor fall through to the new Flight, which replaces any
				// earlier flight for that entity.
				if (g != null) { g.released = true; BY_VICTIM.remove(g.victim, g); }
				FLIGHTS.put(m.victimId(), new Flight(m.sessionId(), now, m.yaw()));
			}
			case BREAKOUT -> {
				if (g == null) { return; }
				g.mode = Mode.BROKEN; g.modeAt = now;
			}
			case IMPACT -> {
				Flight flight = FLIGHTS.get(m.victimId());
				// Only the first impact of the matching session is recorded.
				if (flight != null && flight.lifetime.matches(m.sessionId()) && flight.lifetime.impactAt < 0) {
					flight.lifetime.impactAt = now;
					flight.impactKind = m.value();
				}
			}
			case END -> {
				// A broken grip, or a released one in SPIN or TOSS, is kept so its closing clip
				// can play out. onClientTick removes it once its time is up.
				if (g != null && g.mode != Mode.BROKEN && !(g.released
						&& (g.mode == Mode.SPIN || g.mode == Mode.TOSS))) { remove(g); }
				Flight flight = FLIGHTS.get(m.victimId());
				if (flight != null && flight.lifetime.matches(m.sessionId())) {
					FLIGHTS.remove(m.victimId());
				}
			}
		}
	}

	/**
	 * A grip that replaces the holder's earlier one also takes that grip's victim out of the
	 * index.
	 */
	private static void put(Grip g) {
		Grip old = BY_HOLDER.put(g.holder, g);
		if (old != null && old != g) { BY_VICTIM.remove(old.victim, old); }
		if (g.victim >= 0) { BY_VICTIM.put(g.victim, g); }
	}

	private static void remove(Grip g) {
		BY_HOLDER.remove(g.holder, g);
		BY_VICTIM.remove(g.victim, g);
	}

	/**
	 * Holder role wins over victim role, which wins over flight. Returns null when the entity is
	 * in none of them.
	 */
	public static Clip clipFor(Entity e) {
		if (e == null) { return null; }
		float now = now();
		int id = e.m_19879_();
		Grip g = BY_HOLDER.get(id);
		if (g != null) { return holderClip(g, now); }
		g = BY_VICTIM.get(id);
		if (g != null) { return victimClip(g, now); }
		Flight flight = FLIGHTS.get(id);
		return flight == null ? null : flightClip(flight, now);
	}

	private static Clip holderClip(Grip g, float now) {
		float t = now - g.modeAt;
		return switch (g.mode) {
			case REACH -> g.clip("reach", "combat.grab_reach", false, 2);
			// For example, with a strike at tick 100, frame time 106.5 still plays the strike clip
			// and 107 falls back. Without a recent strike, the catch clip plays for 8 ticks and
			// then the hold loop takes over.
			case HOLD ->
				now - g.strikeAt < 7 ?
						g.clip("strike" + g.strikeSerial, GrabAnimationTimelines.STRIKES[(g.strike - 1) & 3], false, 1) :
				(g.skipCatch || t >= 8) ?
						g.clip("hold", "combat.grab_hold", true, 3) :
						g.clip("catch", "combat.grab_catch", false, 2);
			case CHARGE ->
				t < 6 ?
						g.clip("chargeIn", "combat.grab_charge_in", false, 2) :
						g.clip("charge", "combat.grab_charge", true, 0);
			// SPIN, TOSS and BROKEN return null at the same thresholds onClientTick uses (18, 8
			// and 12 ticks) to drop the grip.
			case SPIN -> t < 18 ? g.clip("spin", "combat.grab_spin_throw", false, 0) : null;
			case TOSS -> t < 8 ? g.clip("toss", "combat.grab_toss", false, 1) : null;
			case BROKEN -> t < 12 ? g.clip("broken", "combat.grab_broken", false, 1) : null;
		};
	}

	private static Clip victimClip(Grip g, float now) {
		float t = now - g.modeAt;
		return switch (g.mode) {
			case REACH -> null;
			// A hit outranks a struggle, and struggle clips alternate between two entries by the
			// parity of the serial.
			case HOLD ->
				now - g.strikeAt < 7 ?
						g.clip("hit" + g.strikeSerial, GrabAnimationTimelines.HITS[(g.strike - 1) & 3], false, 1) :
				now - g.struggleAt < 6 ?
						g.clip("struggle" + g.struggleSerial, GrabAnimationTimelines.STRUGGLE[g.struggleSerial & 1], false, 1) :
				(g.skipCatch || t >= 8) ?
						g.clip("held", "combat.grabbed_loop", true, 3) :
						g.clip("caught", "combat.grabbed_caught", false, 2);
			case CHARGE -> g.clip("heldCharge", "combat.grabbed_charge", true, 3);
			case SPIN -> g.clip("spun", "combat.grabbed_spun", false, 0);
			case TOSS -> g.clip("tossed", "combat.grabbed_tossed", false, 1);
			case BROKEN -> t < 12 ? g.clip("escape", "combat.grabbed_escape", false, 0) : null;
		};
	}

	private static Clip flightClip(Flight flight, float now) {
		// Before impact the tumble loops, and after impact a play-and-hold clip runs until the
		// 16-tick expiry.
		if (flight.lifetime.expired(now)) { return null; }
		if (flight.lifetime.impactAt < 0) {
			return flight.clip("tumble", "combat.thrown_tumble", true, 1);
		}
		return flight.impactKind == 0 ?
				flight.clip("ground", "combat.thrown_impact_ground", false, 0) :
				flight.clip("wall", "combat.thrown_impact_wall", false, 0);
	}

	public static boolean isSpinning(int holderId) {
		Grip g = BY_HOLDER.get(holderId);
		// A released spin no longer counts, even while its clip is still playing.
		return g != null && g.mode == Mode.SPIN && !g.released;
	}

	public static double spinAnimationTick(Entity entity) {
		if (entity == null) { return Double.NaN; }
		Grip g = BY_HOLDER.get(entity.m_19879_());
		if (g == null) { g = BY_VICTIM.get(entity.m_19879_()); }
		// Elapsed spin ticks, clamped at 0, or NaN when there is no spin. A released victim is
		// already out of BY_VICTIM, so after release only the holder gets a value.
		return g != null && g.mode == Mode.SPIN ? Math.max(0, now() - g.modeAt) : Double.NaN;
	}

	public static boolean ownsAttachmentPose(Entity entity) {
		if (entity == null) { return false; }
		Grip g = BY_HOLDER.get(entity.m_19879_());
		if (g == null) { g = BY_VICTIM.get(entity.m_19879_()); }
		// True while the grip is held in HOLD, CHARGE, SPIN or TOSS and has not been released.
		return g != null && !g.released && g.mode != Mode.REACH && g.mode != Mode.BROKEN;
	}

	public static boolean isLocalHolderPlanted() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null) { return false; }
		Grip g = BY_HOLDER.get(minecraft.f_91074_.m_19879_());
		if (g == null) { return false; }
		float t = now() - g.modeAt;
		// CHARGE has no time limit here, while SPIN and TOSS count only within their 18 and 8 tick
		// windows.
		return g.mode == Mode.CHARGE || (g.mode == Mode.SPIN && t < 18) || (g.mode == Mode.TOSS && t < 8);
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) { return; }
		ticks++;
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null) { clear(); return; }
		float now = ticks;
		for (Iterator<Grip> it = BY_HOLDER.values().iterator(); it.hasNext();) {
			Grip g = it.next();
			float t = now - g.modeAt;
			// The 600-tick cap ends a grip stuck in any mode, including a HOLD whose END never
			// arrives.
			boolean done = (g.mode == Mode.SPIN && t >= 18) || (g.mode == Mode.TOSS && t >= 8)
					|| (g.mode == Mode.BROKEN && t >= 12) || t > 600
					|| level.m_6815_(g.holder) == null;
			if (done) { it.remove(); BY_VICTIM.remove(g.victim, g); }
		}
		for (Iterator<Map.Entry<Integer, Flight>> it = FLIGHTS.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Flight> e = it.next();
			Flight f = e.getValue();
			Entity victim = level.m_6815_(e.getKey());
			// Ground contact is observed before the expiry check, so a landing ends the flight on
			// that same tick.
			if (victim != null) { f.lifetime.observeGround(victim.m_20096_()); }
			if (victim == null || !victim.m_6084_() || victim.m_213877_()
					|| f.lifetime.expired(now)) {
				it.remove();
				continue;
			}
			// While still airborne, the thrown body faces back along the throw direction.
			if (victim instanceof LivingEntity living && f.lifetime.impactAt < 0) {
				float yaw = f.yaw + 180;
				living.m_5618_(yaw);
				living.f_20884_ = yaw;
				// The local player's head is left out of the turn.
				if (victim != minecraft.f_91074_) { living.m_5616_(yaw); }
			}
		}
	}

	@SubscribeEvent
	public static void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START) { return; }
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null || BY_HOLDER.isEmpty()) { return; }
		float now = ticks + event.renderTickTime;
		// Pins each spun victim to its place on the swing path every frame.
		for (Grip g : BY_HOLDER.values()) {
			if (g.mode != Mode.SPIN || g.released) { continue; }
			// Capped at 11 ticks, so the victim stays at the last swing position until the spin
			// ends.
			float t = Math.min(now - g.modeAt, 11.0F);
			Entity heldEntity = level.m_6815_(g.holder);
			Entity victimEntity = level.m_6815_(g.victim);
			if (!(heldEntity instanceof LivingEntity holder)
					|| !(victimEntity instanceof LivingEntity victim)) {
				continue;
			}
			Vec3 feet = holder.m_20318_(event.renderTickTime);
			// Both the swing position and the yaw pass through ArmasFluxo before they are applied.
			Vec3 p = ArmasFluxo.refleteSe(holder, feet, g.spinYaw,
					GrabThrowSpin.victimFeet(feet, g.spinYaw,
							holder.m_20206_(), victim.m_20206_(), victim.m_20205_(), t));
			float yaw = ArmasFluxo.refleteYawSe(holder, g.spinYaw,
					GrabThrowSpin.victimYaw(feet, g.spinYaw, holder.m_20206_(), t));
			victim.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
			// Old and previous positions are set to the same point with zero velocity, so
			// interpolation does not drag the victim between frames.
			victim.f_19854_ = p.f_82479_; victim.f_19855_ = p.f_82480_; victim.f_19856_ = p.f_82481_;
			victim.f_19790_ = p.f_82479_; victim.f_19791_ = p.f_82480_; victim.f_19792_ = p.f_82481_;
			victim.m_20256_(Vec3.f_82478_);
			victim.m_5618_(yaw);
			victim.f_20884_ = yaw;
			if (victim != minecraft.f_91074_) {
				victim.m_5616_(yaw);
				victim.f_20886_ = yaw;
			}
			// The holder's body is locked to the spin yaw for the whole swing.
			holder.m_5618_(g.spinYaw);
			holder.f_20884_ = g.spinYaw;
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

	static void clear() { BY_HOLDER.clear(); BY_VICTIM.clear(); FLIGHTS.clear(); }
}
