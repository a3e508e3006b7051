/*
 * Runs a timed melee combo on the server, one tick at a time. A caller passes a rising tick count
 * t to tick, which compares t with fixed tick boundaries to pick the phase. Each phase moves the
 * performer through Performer.place and pins the victim through DaimaHeldVictim. State stores
 * waypoints at set ticks (base at the dash, apex at the uppercut, far at the big punch, ground at
 * the ram, stand, axeAir and heel at the slam), and later phases read them, so ticks must come in
 * order. Each hit deals a share of Performer.strikeBudget, and release resets State for the next
 * cast.
 */
package com.dragonminez.common.init.entities.sagas.daima;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerImpactFrameS2C;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DaimaStrikeCombos {

	/** Dash in, gut punch, uppercut, air flurry, blow-off punch, ram, ground slam and a final heel axe. */
	public static final class SpiritBreakerCombo {
		public static final String TECHNIQUE_ID = "spirit_breaker";
		public static final String ANIMATION = "skp.spirit_breaker";
		private static final int LEAD = 4;
		public static final int DURATION = 148;
		public static final double RANGE = 14.0;
		public static final int COLOR_MAIN = 0xFFD23C;
		public static final int COLOR_DARK = 0xFF8C1A;

		// Phase boundaries in ticks.
		private static final int DASH_START = 6;
		/**
		 * The dash runs from tick 6 to 9, so the performer's slide spans three ticks; tick eases t
		 * through smooth over that window.
		 */
		private static final int DASH_END = 9;
		private static final int GUT_TICK = 10;
		private static final int UPPERCUT_TICK = 30;
		private static final int LAUNCH_END = 39;
		private static final int POWER_TICK = 36;
		private static final int VANISH_TICK = 42;
		private static final int APPEAR_TICK = 44;
		/**
		 * Four punches, four ticks apart, each dealing FLURRY_SHARE; even-indexed punches angle
		 * the impact burst slightly upward and use a different sound.
		 */
		private static final int[] FLURRY_TICKS = {45, 49, 53, 57};
		private static final int FLASH_TICK = 52;
		private static final int BIG_PUNCH_TICK = 61;
		private static final int BLOWN_END = 71;
		private static final int RAGE_TICK = 68;
		private static final int RAM_START = 74;
		private static final int RAM_TICK = 77;
		private static final int SLAM_TICK = 86;
		private static final int HOP_END = 92;
		private static final int JUMP_START = 108;
		private static final int JUMP_END = 115;
		private static final int FLAME_START = 116;
		private static final int FLIP_START = 123;
		private static final int AXE_TICK = 131;
		private static final int STEP_START = 136;
		private static final int STEP_END = 140;

		// Geometry.
		private static final double VICTIM_GAP = 0.3;
		private static final double GUT_PUSH = 0.25;
		private static final double LAUNCH_HEIGHT = 5.0;
		private static final double LAUNCH_DISTANCE = 3.0;
		private static final double AIR_DROP = 0.3;
		private static final double FLURRY_PUSH = 0.6;
		private static final double BLOWN_DISTANCE = 6.0;
		private static final double BLOWN_RISE = 1.0;
		private static final double RIDE_HEIGHT = 0.5;
		private static final double STAND_BACK = 0.8;
		private static final double HOP_ARC = 1.2;
		private static final double AXE_HEIGHT = 3.5;
		private static final double HEEL_HEIGHT = 0.2;
		/**
		 * Used by grounded: if the floor is more than this many blocks below a point, the point is
		 * left in the air instead of being snapped down.
		 */
		private static final double MAX_DROP = 30.0;
		private static final double MAX_VICTIM_DISTANCE = 48.0;
		// Damage shares of the strike budget.
		private static final float GUT_SHARE = 0.08F;
		/**
		 * The shares add up to the whole budget: 0.08 + 0.08 + 4 × 0.06 + 0.08 + 0.10 + 0.12 +
		 * 0.30 = 1.00, so a full combo deals strikeBudget once in total.
		 */
		private static final float UPPERCUT_SHARE = 0.08F;
		private static final float FLURRY_SHARE = 0.06F; // each
		private static final float BIG_PUNCH_SHARE = 0.08F;
		private static final float RAM_SHARE = 0.10F;
		private static final float SLAM_SHARE = 0.12F;
		private static final float AXE_SHARE = 0.30F;

		/** Bridge to the entity performing the technique. */
		public interface Performer {
			/**
			 * tick reads the performer and its target, and sends all movement and damage through
			 * this interface, so the combo logic never touches the performer's own movement or
			 * attack code.
			 */
			LivingEntity self();
			LivingEntity target();

			/** {@code finisher} marks the final heel-axe hit. */
			void strikeHit(LivingEntity target, float tickDamage, boolean finisher);
			/** Moves the performer to {@code pos} facing {@code bodyYaw}. */
			void place(Vec3 pos, float bodyYaw);
			float strikeBudget();
		}

		/** Per-cast technique state. */
		public static final class State {
			/**
			 * Null before the dash tick, after release, and once a victim that died from the axe
			 * has been let go.
			 */
			private DaimaHeldVictim victim;
			private float yaw;
			private Vec3 origin; // where the performer stood before the dash
			private Vec3 base;   // dash arrival point in front of the victim
			private Vec3 start;  // where the victim stood at the dash
			private Vec3 held;
			private Vec3 apex;
			private Vec3 flurry;
			private Vec3 far;
			private Vec3 brace;
			private Vec3 ram;
			private Vec3 ground;
			private Vec3 ride;
			private Vec3 stand;
			private Vec3 axeAir;
			private Vec3 heel;
			private Vec3 rest;
			private boolean finished;

			/**
			 * Returns null while no victim is held, so callers must check before using it.
			 */
			public LivingEntity victim() {
				return victim != null ? victim.entity() : null;
			}
		}

		private SpiritBreakerCombo() {}

		/**
		 * Advances the technique one tick; returns false to end the cast.
		 */
		public static boolean tick(ServerLevel level, Performer performer, State state, int t) {
			// Phases by t: before 6 wind-up facing the target, 6 dash setup, up to 29 dash and gut
			// punch, 30 to 43 launch, power-up and vanish, 44 to 73 flurry and blow-off, 74 to 85
			// ram and ride down, 86 slam, 87 to 107 hop and stand, 108 to 130 jump, hang and heel
			// drop, 131 axe, then step back. tick never returns false after the axe.
			LivingEntity self = performer.self();
			self.f_19789_ = 0.0F;
			if (t < DASH_START) {
				LivingEntity target = performer.target();
				if (!DaimaHeldVictim.canTarget(self, target)) {
					return false;
				}
				// The first wind-up tick records the starting spot, and later wind-up ticks place
				// the performer back on it, so only its facing follows the target.
				if (state.origin == null) {
					state.origin = self.m_20182_();
				}
				state.yaw = yawTowards(self.m_20182_(), target.m_20182_());
				performer.place(state.origin, state.yaw);
				return true;
			}
			// The dash-tick block does not return, so the same tick falls through to the dash
			// phase below with u = 0 and places the performer at origin.
			if (t == DASH_START) {
				LivingEntity target = performer.target();
				if (!DaimaHeldVictim.canTarget(self, target) || target.m_9236_() != level
						|| self.m_20270_(target) > 20.0) {
					return false;
				}
				if (state.origin == null) {
					state.origin = self.m_20182_();
				}
				state.yaw = yawTowards(self.m_20182_(), target.m_20182_());
				state.start = target.m_20182_();
				state.held = state.start;
				// base lies one body gap short of the victim along the facing yaw; with two
				// 0.6-wide bodies the gap is 0.3 + 0.3 + 0.3 = 0.9 blocks.
				state.base = state.start.m_82546_(facing(state.yaw).m_82490_(gap(self, target)));
				// If the level check on the performer's box shifted onto base fails, the dash
				// stays at the current spot.
				if (!level.m_45756_(self, self.m_20191_().m_82383_(state.base.m_82546_(self.m_20182_())))) {
					state.base = self.m_20182_();
				}
				// Holdable targets are captured for the combo, others are only rooted.
				state.victim = DaimaHeldVictim.canHold(self, target)
						? DaimaHeldVictim.capture(target, 168) : DaimaHeldVictim.root(target);
				DaimaCombatFx.AfterimageVfx(self, self.m_19879_(), 30, new Vec3[]{self.m_20182_()},
						new float[]{state.yaw}, false);
				playSound(level, self.m_20182_(), self, MainSounds.ZANZOKEN.get(), 1.5F, 0.9F);
			}
			// Reached when the cast skipped tick 6, for example by starting later; no waypoints
			// exist, so the cast ends.
			if (state.base == null) {
				return false; // the dash never happened
			}
			if (state.finished) {
				// After the axe: keep the victim on the ground while stepping back.
				if (state.victim != null) {
					if (state.victim.entity().m_6084_()) {
						state.victim.hold(state.ground, state.yaw + 180.0F);
					} else {
						state.victim.release();
						state.victim = null;
					}
				}
				stepBack(level, performer, state, t);
				return true;
			}
			// While the combo runs, losing the victim or failing its validity check within
			// MAX_VICTIM_DISTANCE ends the cast; the finished branch above comes first, so this
			// check is skipped after the axe.
			if (state.victim == null || !state.victim.isValid(self, MAX_VICTIM_DISTANCE)) {
				return false;
			}
			LivingEntity victim = state.victim.entity();
			Vec3 fwd = facing(state.yaw);
			float faceBack = state.yaw + 180.0F;

			if (t < UPPERCUT_TICK) { // dash + gut punch
				// Clamped, then smoothed: at t = 7 the raw value is 1/3 and smooth gives 0.259, so
				// the performer covers about a quarter of the dash.
				double u = smooth(Mth.m_14008_((t - DASH_START) / (double) (DASH_END - DASH_START), 0.0, 1.0));
				performer.place(state.origin.m_165921_(state.base, u), state.yaw);
				if (t < GUT_TICK) {
					// Eases the held point 40% of the remaining way toward start each tick; since
					// held equals start at the dash, this only matters if held had drifted.
					state.held = state.held.m_165921_(state.start, 0.4);
				}
				if (t == GUT_TICK) {
					// The gut punch shoves the victim GUT_PUSH forward from where it stood, and
					// that point is the launch's starting point below.
					state.held = state.start.m_82549_(fwd.m_82490_(GUT_PUSH));
					strike(level, performer, state, GUT_SHARE, 2.8F, MainSounds.CRITICO2.get(), fwd);
					state.victim.flinch();
					NetworkHandler.sendToTrackingEntityAndSelf(new TriggerImpactFrameS2C(0.80F, 0.05F, 6, true), self);
					DaimaCombatFx.ShockwaveVfx(self, state.held.f_82479_, state.held.f_82480_ + victim.m_20206_() * 0.5,
							state.held.f_82481_, 2.5F, COLOR_MAIN, 8);
				}
				state.victim.hold(state.held, faceBack);
				return true;
			}

			if (t < APPEAR_TICK) { // uppercut launch -> power up -> vanish -> reappear behind the victim
				if (t == UPPERCUT_TICK) {
					// Launch apex is pulled short of any blocks in the way.
					Vec3 apexUp = state.held.m_82520_(0.0, 1.0, 0.0);
					state.apex = clearPoint(level, self, apexUp, state.held.m_82549_(fwd.m_82490_(LAUNCH_DISTANCE))
							.m_82520_(0.0, LAUNCH_HEIGHT, 0.0), victim.m_20205_() * 0.5 + 0.2);
					strike(level, performer, state, UPPERCUT_SHARE, 2.6F, MainSounds.CRITICO1.get(), new Vec3(0, 1, 0));
					state.victim.launched();
					DaimaCombatFx.ShockwaveVfx(self, state.held.f_82479_, state.held.f_82480_ + 1.0, state.held.f_82481_,
							3.5F, 0xFFFFFF, 10);
					playSound(level, state.held, self, MainSounds.EVASION2.get(), 1.5F, 0.7F);
				}
				// easeOut makes the rise fast at first: at t = 33 the raw value is 3/9 and the
				// lift is 1 − (2/3)² ≈ 0.56 of the way to the apex.
				double lift = easeOut(Mth.m_14008_((t - UPPERCUT_TICK) / (double) (LAUNCH_END - UPPERCUT_TICK), 0.0, 1.0));
				// Recomputed from start rather than read from held, because held is reassigned to
				// the apex at the vanish tick.
				Vec3 heldAt = state.start.m_82549_(fwd.m_82490_(GUT_PUSH));
				state.victim.hold(heldAt.m_165921_(state.apex, lift), faceBack);
				// From tick 36 until the vanish, the performer powers up at base while sparks play
				// each tick.
				if (t == 36) {
					DaimaCombatFx.KiBurstVfx(self, self.m_19879_(), true, 10.0F);
					DaimaCombatFx.ShockwaveVfx(self, state.base.f_82479_, state.base.f_82480_ + 0.1, state.base.f_82481_,
							4.5F, COLOR_MAIN, 12);
					playSound(level, state.base, self, MainSounds.AURA_START.get(), 1.6F, 0.8F);
				}
				if (t >= 36 && t < VANISH_TICK) {
					sparks(level, self, 0.6);
				}
				if (t == VANISH_TICK) {
					state.held = state.apex;
					DaimaCombatFx.AfterimageVfx(self, self.m_19879_(), 30, new Vec3[]{self.m_20182_()},
							new float[]{state.yaw}, false);
					level.m_8767_(ParticleTypes.f_175830_, state.base.f_82479_, state.base.f_82480_ + 1.0,
							state.base.f_82481_, 20, 0.5, 0.6, 0.5, 0.3);
					playSound(level, state.base, self, MainSounds.ZANZOKEN.get(), 1.5F, 1.2F);
				}
				if (t < VANISH_TICK) {
					performer.place(state.base, state.yaw);
				} else {
					// Over the two ticks from vanish to reappear, the performer slides from base
					// to the air spot behind the apex.
					double e = smooth((t - VANISH_TICK) / (double) (APPEAR_TICK - VANISH_TICK));
					performer.place(state.base.m_165921_(airBehind(state.apex, fwd, self, victim), e), state.yaw);
				}
				return true;
			}

			if (t < RAM_START) { // air flurry + blow-off punch
				if (t == APPEAR_TICK) {
					// The flurry push starts from the launch apex.
					state.flurry = state.apex;
				}
				for (int i = 0; i < FLURRY_TICKS.length; i++) {
					if (FLURRY_TICKS[i] == t) {
						// Each punch pushes the victim a little further, stopping short of blocks.
						Vec3 moved = clearPoint(level, self, state.flurry,
								state.flurry.m_82549_(fwd.m_82490_(FLURRY_PUSH)),
								victim.m_20205_() * 0.5 + 0.2);
						state.flurry = moved;
						Vec3 to = i % 2 == 0 ? fwd.m_82520_(0, 0.3, 0) : fwd;
						strike(level, performer, state, FLURRY_SHARE, 2.2F,
								i % 2 == 0 ? MainSounds.GOLPE4.get() : MainSounds.GOLPE5.get(), to);
						state.victim.flinch();
					}
				}
				if (t == FLASH_TICK) {
					NetworkHandler.sendToTrackingEntityAndSelf(new TriggerImpactFrameS2C(0.60F, 0.05F, 2, false), self);
				}
				if (t < BIG_PUNCH_TICK) {
					// Moving held halfway to the flurry point each tick lets the victim trail the
					// pushes smoothly instead of jumping 0.6 blocks.
					state.held = state.held.m_165921_(state.flurry, 0.5);
					state.victim.hold(state.held, faceBack);
					performer.place(airBehind(state.held, fwd, self, victim), state.yaw);
					return true;
				}
				if (t == BIG_PUNCH_TICK) {
					// The performer stays fixed at brace while the victim flies off, and the ram
					// later starts from this spot.
					state.brace = self.m_20182_();
					// The blow-off target is six blocks ahead and one up, cut short of blocks with
					// a margin of half the body width plus 0.3.
					state.far = clearPoint(level, self, state.flurry,
							state.flurry.m_82549_(fwd.m_82490_(BLOWN_DISTANCE))
									.m_82520_(0.0, BLOWN_RISE, 0.0), victim.m_20205_() * 0.5 + 0.3);
					strike(level, performer, state, BIG_PUNCH_SHARE, 3.2F, MainSounds.CRITICO1.get(), fwd);
					state.victim.launched();
					NetworkHandler.sendToTrackingEntityAndSelf(new TriggerImpactFrameS2C(0.75F, 0.05F, 3, false), self);
					DaimaCombatFx.ShockwaveVfx(self, state.flurry.f_82479_, state.flurry.f_82480_ + 1.0,
							state.flurry.f_82481_, 4.0F, COLOR_MAIN, 10);
				}
				// Over the ten ticks after the big punch, the victim eases out to far; at t = 66
				// the raw value is 0.5 and the victim has covered 0.75 of the distance.
				double u = easeOut(Mth.m_14008_((t - BIG_PUNCH_TICK) / (double) (BLOWN_END - BIG_PUNCH_TICK), 0.0, 1.0));
				state.held = state.flurry.m_165921_(state.far, u);
				state.victim.hold(state.held, faceBack);
				performer.place(state.brace, state.yaw);
				if (t == RAGE_TICK) {
					DaimaCombatFx.KiBurstVfx(self, self.m_19879_(), true, 9.0F);
					playSound(level, state.brace, self, MainSounds.KI_CHARGE_LOOP.get(), 1.5F, 1.4F);
				}
				if (t >= RAGE_TICK) {
					sparks(level, self, 0.8);
				}
				return true;
			}

			if (t < SLAM_TICK) { // ram hit, then ride the victim down to the ground
				if (t == RAM_START) {
					// The ram ends one body gap short of the victim's blown-off spot and half a
					// block up, and ground is that spot snapped to the floor.
					state.ram = state.far.m_82546_(fwd.m_82490_(gap(self, victim))).m_82520_(0.0, 0.5, 0.0);
					state.ground = grounded(level, state.far);
					DaimaCombatFx.AfterimageVfx(self, self.m_19879_(), 30, new Vec3[]{self.m_20182_()},
							new float[]{state.yaw}, false);
					DaimaCombatFx.KiBurstVfx(self, self.m_19879_(), false, 7.0F);
					playSound(level, state.brace, self, MainSounds.ZANZOKEN.get(), 1.5F, 0.8F);
				}
				if (t <= RAM_TICK) {
					// The ram covers brace to the ram point in three ticks; on the last, RAM_TICK,
					// the raw value is 1 and the hit lands.
					double u = smooth((t - RAM_START) / (double) (RAM_TICK - RAM_START));
					performer.place(state.brace.m_165921_(state.ram, u), state.yaw);
					state.victim.hold(state.far, faceBack);
					if (t == RAM_TICK) {
						strike(level, performer, state, RAM_SHARE, 3.6F, MainSounds.CRITICO2.get(),
								new Vec3(fwd.f_82479_, -0.6, fwd.f_82481_));
						state.victim.knockDown();
						NetworkHandler.sendToTrackingEntityAndSelf(new TriggerImpactFrameS2C(0.85F, 0.05F, 3, true), self);
						DaimaCombatFx.ImpactBurstVfx(self, state.far.m_82520_(0, 1.0, 0), fwd, 5.0F, 0xFFFFFF, COLOR_MAIN, false, 14);
					}
					return true;
				}
				// accelerating fall to the ground
				double v = Math.pow((t - RAM_TICK) / (double) (SLAM_TICK - RAM_TICK), 2.0);
				state.held = state.far.m_165921_(state.ground, v);
				state.victim.hold(state.held, faceBack);
				// The performer rides half a block above and 0.3 behind the falling victim; the
				// slam tick places it on the last of these points.
				state.ride = state.held.m_82520_(0.0, 0.5, 0.0).m_82546_(fwd.m_82490_(0.3));
				performer.place(state.ride, state.yaw);
				return true;
			}

			if (t == SLAM_TICK) {
				// Snaps the victim exactly onto ground, whatever the fall curve reached on the
				// last tick.
				state.victim.hold(state.ground, faceBack);
				strike(level, performer, state, SLAM_SHARE, 3.4F, MainSounds.ANCHOR_SLAM.get(),
						new Vec3(0, -1, 0));
				state.victim.knockDown();
				groundImpact(level, self, state.ground, 6.0F);
				NetworkHandler.sendToTrackingEntityAndSelf(new TriggerImpactFrameS2C(0.75F, 0.05F, 2, false), self);
				// Standing spot behind the victim; keep the victim's ground height if the floor there is far off.
				Vec3 want = state.ground.m_82546_(fwd.m_82490_(gap(self, victim) + STAND_BACK));
				state.stand = grounded(level, want);
				// If the floor at the standing spot is more than three blocks off the victim's
				// ground height, the spot keeps the victim's height instead.
				if (Math.abs(state.stand.f_82480_ - state.ground.f_82480_) > 3.0) {
					state.stand = new Vec3(want.f_82479_, state.ground.f_82480_, want.f_82481_);
				}
				// The jump peak is above the victim, 80% of a body gap behind it, and the heel
				// lands 60% of a gap behind, so the drop slants toward the victim.
				state.axeAir = state.ground.m_82546_(fwd.m_82490_(gap(self, victim) * 0.8))
						.m_82520_(0.0, AXE_HEIGHT, 0.0);
				state.heel = state.ground.m_82546_(fwd.m_82490_(gap(self, victim) * 0.6)).m_82520_(0.0, HEEL_HEIGHT, 0.0);
				performer.place(state.ride, state.yaw);
				return true;
			}
			// Every tick after the slam pins the victim to ground until the axe finishes the
			// combo.
			state.victim.hold(state.ground, faceBack);
			if (t <= HOP_END) { // arced hop to the standing spot
				double u = (t - SLAM_TICK) / (double) (HOP_END - SLAM_TICK);
				// The sine lifts the hop by up to HOP_ARC at its middle: at t = 89 u is 0.5 and
				// the performer is 1.2 blocks above the straight line.
				performer.place(state.ride.m_165921_(state.stand, u).m_82520_(0, Math.sin(u * Math.PI) * HOP_ARC, 0), state.yaw);
				if (t == HOP_END) {
					level.m_8767_(MainParticles.DUST.get(), state.stand.f_82479_,
							state.stand.f_82480_ + 0.1, state.stand.f_82481_, 10, 0.4, 0.1, 0.4, 0.03);
				}
				return true;
			}
			// From tick 93 to 107 the performer holds still at the standing spot.
			if (t < JUMP_START) {
				performer.place(state.stand, state.yaw);
				return true;
			}
			if (t <= JUMP_END) { // jump
				double u = smooth((t - JUMP_START) / (double) (JUMP_END - JUMP_START));
				performer.place(state.stand.m_165921_(state.axeAir, u), state.yaw);
				if (t == JUMP_START) {
					playSound(level, state.stand, self, MainSounds.EVASION1.get(), 1.3F, 1.0F);
				}
				return true;
			}
			if (t < FLIP_START) { // hang in the air with flames
				performer.place(state.axeAir, state.yaw);
				// Flames spawn on every second tick from FLAME_START: 116, 118, 120 and 122.
				if (t >= FLAME_START && (t - FLAME_START) % 2 == 0) {
					flames(level, self);
				}
				if (t == FLAME_START) {
					DaimaCombatFx.KiBurstVfx(self, self.m_19879_(), true, 8.0F);
					playSound(level, state.axeAir, self, MainSounds.AURA_START.get(), 1.5F, 1.0F);
				}
				return true;
			}
			if (t < AXE_TICK) { // accelerating heel drop
				// The heel drop also squares its progress: at t = 127 u is 0.5 and the performer
				// has covered a quarter of the way to the heel point.
				double u = (t - FLIP_START) / (double) (AXE_TICK - FLIP_START);
				performer.place(state.axeAir.m_165921_(state.heel, u * u), state.yaw);
				// Two slash trails spawn during the drop, at its start and halfway through; they
				// take only the horizontal facing.
				if (t == 123 || t == 127) {
					Vec3 trail = self.m_20182_().m_82520_(0.0, self.m_20206_() * 0.5, 0.0);
					DaimaCombatFx.SwordSlash(self, trail.f_82479_, trail.f_82480_, trail.f_82481_,
							(float) fwd.f_82479_, 0.0F, (float) fwd.f_82481_,
							0.6F, 90.0F, 1.8F, COLOR_MAIN, 0xFFFFFF, 8.0F);
				}
				if (t == 123) {
					playSound(level, state.axeAir, self, MainSounds.EVASION2.get(), 1.6F, 0.6F);
				}
				if (t == 129) {
					playSound(level, state.axeAir, self, MainSounds.KI_EXPLOSION_CHARGE.get(), 1.4F, 1.4F);
				}
				return true;
			}
			// Any tick from AXE_TICK on that finds finished false lands the axe. axe sets
			// finished, so the next tick goes to the step-back branch.
			performer.place(state.heel, state.yaw);
			axe(level, performer, state);
			return true;
		}

		/** Releases the victim and clears the state. */
		public static void release(State state) {
			// yaw, start and held are left as they are, but the next dash sets all three before
			// any phase reads them.
			if (state.victim != null) {
				state.victim.release();
				state.victim = null;
			}
			state.origin = null;
			state.base = null;
			state.apex = null;
			state.flurry = null;
			state.far = null;
			state.brace = null;
			state.ram = null;
			state.ground = null;
			state.ride = null;
			state.stand = null;
			state.axeAir = null;
			state.heel = null;
			state.rest = null;
			state.finished = false;
		}

		private static Vec3 airBehind(Vec3 held, Vec3 fwd, LivingEntity self, LivingEntity victim) {
			// Places the performer one body gap behind the given point and 0.3 lower, for the air
			// phases where it hits from behind.
			return held.m_82546_(fwd.m_82490_(gap(self, victim))).m_82492_(0, 0.3, 0);
		}

		/**
		 * One combo hit: damage, an impact burst and a sound at the victim.
		 */
		private static void strike(ServerLevel level, Performer performer, State state, float share,
				float shake, SoundEvent impact, Vec3 direction) {
			// The particle count grows with shake: a shake of 2.8 gives 8 + (int) 5.6 = 13.
			LivingEntity self = performer.self();
			LivingEntity victim = state.victim.entity();
			victim.f_19802_ = 0; // clear invulnerability so every hit lands
			performer.strikeHit(victim, performer.strikeBudget() * share, false);
			Vec3 connect = victim.m_20191_().m_82399_();
			DaimaCombatFx.ImpactBurstVfx(self, connect, direction, shake, 0xFFFFFF, COLOR_MAIN,
					true, 8 + (int) (shake * 2));
			playSound(level, connect, self, impact, 1.8F, 0.85F + self.m_217043_().m_188501_() * 0.2F);
		}

		/** The final heel-axe hit on the grounded victim. */
		private static void axe(ServerLevel level, Performer performer, State state) {
			LivingEntity self = performer.self();
			LivingEntity victim = state.victim.entity();
			// Set before the hit so the state counts as finished even if the victim is released
			// just below.
			state.finished = true;
			victim.f_19802_ = 0;
			performer.strikeHit(victim, performer.strikeBudget() * AXE_SHARE, true);
			state.victim.knockOut();
			Vec3 crater = state.ground;
			DaimaCombatFx.ImpactBurstVfx(self, crater.m_82520_(0, 0.5, 0), new Vec3(0, -1, 0),
					7.5F, COLOR_MAIN, COLOR_DARK, false, 20);
			NetworkHandler.sendToTrackingEntityAndSelf(new TriggerImpactFrameS2C(0.90F, 0.05F, 5, true), self);
			DaimaCombatFx.KiBurstVfx(self, self.m_19879_(), true, 14.0F);
			DaimaCombatFx.ShockwaveVfx(self, crater.f_82479_, crater.f_82480_ + 0.3, crater.f_82481_,
					13.0F, 0xFFFFFF, 18);
			KiExplosionVisualEntity boom = new KiExplosionVisualEntity(MainEntities.KI_EXPLOSION_VISUAL.get(), level);
			boom.setupExplosion(COLOR_MAIN, COLOR_DARK, COLOR_DARK, 5.5F);
			boom.m_7678_(crater.f_82479_, crater.f_82480_ + 0.3, crater.f_82481_, 0.0F, 0.0F);
			level.m_7967_(boom);
			groundImpact(level, self, crater, 9.0F);
			playSound(level, crater, self, MainSounds.CRITICO1.get(), 3.0F, 0.7F);
			playSound(level, crater, self, MainSounds.KI_EXPLOSION_IMPACT.get(), 2.5F, 0.9F);
			playSound(level, crater, self, MainSounds.ANCHOR_SLAM.get(), 3.0F, 0.6F);
			// A victim killed by the axe is let go at once, so the finished branch in tick never
			// holds a dead entity.
			if (!victim.m_6084_()) {
				state.victim.release();
				state.victim = null;
			}
		}

		/** The hop back from the heel pose to a grounded rest point. */
		private static void stepBack(ServerLevel level, Performer performer, State state, int t) {
			LivingEntity self = performer.self();
			if (state.rest == null) {
				// The rest point is behind the victim by the performer's width plus 0.7 blocks,
				// using the same three-block height check as the standing spot.
				Vec3 want = state.ground.m_82546_(facing(state.yaw).m_82490_(self.m_20205_() + 0.3 + 0.4));
				state.rest = grounded(level, want);
				if (Math.abs(state.rest.f_82480_ - state.ground.f_82480_) > 3.0) {
					state.rest = new Vec3(want.f_82479_, state.ground.f_82480_, want.f_82481_);
				}
			}
			// The performer holds the heel pose for ticks 131 to 135, then hops over STEP_START to
			// STEP_END.
			if (t < STEP_START) {
				performer.place(state.heel, state.yaw);
				return;
			}
			double u = Mth.m_14008_((t - STEP_START) / (double) (STEP_END - STEP_START), 0.0, 1.0);
			// A lower 0.6-block arc; at t = 138 u is 0.5 and the arc is at its peak.
			performer.place(state.heel.m_165921_(state.rest, u).m_82520_(0, Math.sin(u * Math.PI) * 0.6, 0), state.yaw);
		}

		// -- shared helpers -------------------------------------------------

		private static void sparks(ServerLevel level, LivingEntity clone, double spread) {
			level.m_8767_(ParticleTypes.f_175830_, clone.m_20185_(), clone.m_20186_() + clone.m_20206_() * 0.6,
					clone.m_20189_(), 3, spread * 0.5, spread, spread * 0.5, 0.15);
		}

		private static void flames(ServerLevel level, LivingEntity clone) {
			level.m_8767_(ParticleTypes.f_123744_, clone.m_20185_(), clone.m_20186_() + clone.m_20206_() * 0.5,
					clone.m_20189_(), 5, 0.35, 0.6, 0.35, 0.02);
			level.m_8767_(ParticleTypes.f_175830_, clone.m_20185_(), clone.m_20186_() + clone.m_20206_() * 0.6,
					clone.m_20189_(), 2, 0.3, 0.5, 0.3, 0.1);
		}

		/** Rock and dust particles, a shockwave and a thud sound at the impact point. */
		private static void groundImpact(ServerLevel level, LivingEntity clone, Vec3 pos, float radius) {
			level.m_8767_(MainParticles.ROCK.get(), pos.f_82479_, pos.f_82480_ + 0.2,
					pos.f_82481_, 50, radius * 0.3, 0.3, radius * 0.3, 0.3);
			level.m_8767_(MainParticles.DUST.get(), pos.f_82479_, pos.f_82480_ + 0.2,
					pos.f_82481_, 60, radius * 0.35, 0.3, radius * 0.35, 0.1);
			DaimaCombatFx.ShockwaveVfx(clone, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_,
					radius, COLOR_MAIN, 14);
			playSound(level, pos, clone, MainSounds.KNOCKBACK_CHARACTER.get(), 2.0F, 0.7F);
		}

		/** Snaps the point down to the floor, unless the floor is more than {@link #MAX_DROP} below. */
		private static Vec3 grounded(ServerLevel level, Vec3 pos) {
			// The scan starts half a block above the point so a point resting on a block's top
			// still finds that block.
			double floor = groundHeight(level, pos.f_82479_, pos.f_82481_, pos.f_82480_ + 0.5);
			// Example: at y = 70 a floor at 64 snaps the point to 64, but a floor at 35 is a
			// 35-block drop, over MAX_DROP, so the point stays. When the scan finds no block, the
			// floor is the level bottom and the point usually stays too.
			return pos.f_82480_ - floor > MAX_DROP ? pos : new Vec3(pos.f_82479_, floor, pos.f_82481_);
		}

		/**
		 * Returns {@code desired} if the path from {@code base} is clear, otherwise the point on the
		 * path {@code margin} short of the first block hit.
		 */
		private static Vec3 clearPoint(ServerLevel level, LivingEntity clone, Vec3 base, Vec3 desired,
				double margin) {
			BlockHitResult hit = level.m_45547_(new ClipContext(base, desired, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, clone));
			if (hit.m_6662_() == HitResult.Type.MISS) {
				return desired;
			}
			Vec3 path = desired.m_82546_(base);
			double len = path.m_82553_();
			if (len < 1.0E-4) {
				return base;
			}
			// Example: a path 6 long hitting a block at 4 with margin 0.5 stops at 3.5, which is
			// 3.5/6 of the way. A hit closer than the margin clamps to 0 and returns base.
			double stop = Math.max(0.0, hit.m_82450_().m_82554_(base) - margin);
			return base.m_82549_(path.m_82490_(stop / len));
		}

		private static void playSound(ServerLevel level, Vec3 pos, LivingEntity clone, SoundEvent sound,
				float volume, float pitch) {
			level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, sound, clone.m_5720_(), volume, pitch);
		}

		/** Center-to-center spacing for two bodies standing side by side with a small gap. */
		private static double gap(LivingEntity self, LivingEntity victim) {
			// Two 0.6-wide bodies give 0.3 + 0.3 + 0.3 = 0.9 blocks between their centers.
			return self.m_20205_() * 0.5 + victim.m_20205_() * 0.5 + 0.3;
		}

		private static Vec3 facing(float yaw) {
			return Vec3.m_82498_(0.0F, yaw);
		}

		private static double smooth(double u) {
			// Smoothstep: 0 at 0, 1 at 1, 0.5 at 0.5, with zero slope at both ends, so moves start
			// and stop gently.
			return u * u * (3.0 - 2.0 * u);
		}

		private static double easeOut(double u) {
			// Fast start, slow finish: 0.5 maps to 0.75.
			double inv = 1.0 - u;
			return 1.0 - inv * inv;
		}

		private static float yawTowards(Vec3 from, Vec3 to) {
			double dx = to.f_82479_ - from.f_82479_;
			double dz = to.f_82481_ - from.f_82481_;
			// A target within about 0.001 blocks horizontally gives yaw 0 rather than an angle
			// from a near-zero vector.
			if (dx * dx + dz * dz < 1.0E-6) {
				return 0.0F;
			}
			// The angle from dz and dx is turned from radians into degrees and shifted by −90 so
			// that it matches the yaw passed to facing.
			return (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
		}

		/** Top of the first collidable block in the column, scanning down at most 64 blocks from {@code fromY}. */
		private static double groundHeight(ServerLevel level, double x, double z, double fromY) {
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			int col = Mth.m_14107_(x);
			int row = Mth.m_14107_(z);
			// The scan covers at most 65 rows, from one above fromY down to 64 below it, and never
			// goes under the level's bottom limit from m_141937_.
			int floor = Math.max(level.m_141937_(), Mth.m_14107_(fromY) - 64);
			for (int y = Mth.m_14107_(fromY) + 1; y >= floor; y--) {
				pos.m_122178_(col, y, row);
				// The first row whose block has a non-empty collision shape counts as floor, and
				// its top face, y + 1, is returned.
				if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
					return y + 1.0;
				}
			}
			// No floor in range returns the level's bottom limit, which grounded treats as a drop
			// too far to snap.
			return level.m_141937_();
		}
	}
}
