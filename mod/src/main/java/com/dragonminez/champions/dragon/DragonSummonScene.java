/*
 * Computes and emits the geometry for a summoning effect: seven orbiting balls and their comet
 * trails, a light beam, a spiral cloud vortex, lightning bolts, ground rings and glowing eyes.
 * Every method is a static function of a DragonSummonTimeline.Beat, the time, a seed and the
 * camera position, and keeps no state between calls. Frames stay consistent because every random
 * choice comes from unit(seed, salt). All shapes reach the caller as groups of four coloured
 * vertices through a Sink. Ground supplies terrain height, and Strike receives the start of each
 * bolt.
 */
package com.dragonminez.champions.dragon;

import java.util.Arrays;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class DragonSummonScene {

	/**
	 * Base radius of the ball circle; ball() widens it by up to 55% as ballsLift rises to 1.
	 */
	public static final float RING = 1.35F;
	public static final float BALL_HEIGHT = 1.1F;
	/**
	 * Full beam height; beam() multiplies it by beamHeight().
	 */
	public static final float BEAM_HEIGHT = 64.0F;
	/**
	 * Colours are RGB triples in 0..1 and are passed unchanged into each Sink vertex.
	 */
	private static final float[] GOLD = {1.00F, 0.80F, 0.40F};
	private static final float[] WHITE = {1.00F, 0.97F, 0.88F};
	private static final float[] BOLT = {0.78F, 0.90F, 1.00F};
	private static final float[] CLOUD = {0.055F, 0.065F, 0.100F};
	private static final float[] EYE = {1.00F, 0.25F, 0.18F};
	private static final float[] EYE_CORE = {1.00F, 0.90F, 0.85F};
	/**
	 * Lightning time is cut into 0.25 s slots, each holding at most one bolt, which occurs with
	 * chance boltRate * SLOT; for example, boltRate 2 gives a 50% chance per slot.
	 */
	private static final double SLOT = 0.25;
	/**
	 * Seconds a bolt stays drawn after its start; lightning() scans back this far for live bolts.
	 */
	private static final double BOLT_LIFE = 0.38;

	private DragonSummonScene() {
	}

	/**
	 * Places ball index (0..6) evenly on the ring at 2π/7 steps, turned by spin. Once scatter is
	 * above 0, the ball flies along its seeded direction for scatter^1.7 * 220 units and drops by
	 * distance² * 0.0011. Example: scatter 0.5 gives about 67.7 units out with about 5.0 units of
	 * drop; scatter 1 gives 220 out and about 53.2 down.
	 */
	public static float[] ball(int index, DragonSummonTimeline.Beat beat, double time, long seed) {
		double angle = index * Math.PI * 2.0D / 7.0D + beat.spin();
		double radius = RING * (1.0D + 0.55D * beat.ballsLift());
		// The sine bob is scaled by rise, so balls stay still while rise is 0; full lift adds 9
		// units of height.
		double y = 1.16F + 0.35D * beat.rise()
				+ 0.12D * Math.sin(time * 2.1D + index) * beat.rise()
				+ beat.ballsLift() * 9.0D;
		double x = Math.cos(angle) * radius;
		double z = Math.sin(angle) * radius;
		if (beat.scatter() > 0.0F) {
			double[] dir = scatterDirection(index, seed);
			double distance = Math.pow(beat.scatter(), 1.7D) * 220.0D;
			x += dir[0] * distance;
			y += dir[1] * distance - (distance * distance) * 0.0011D;
			z += dir[2] * distance;
		}
		return new float[] {(float) x, (float) y, (float) z};
	}

	/**
	 * Returns a unit vector whose azimuth is the ball's own ring angle shifted by up to ±0.3 rad
	 * and whose elevation lies between 0.32 and 0.82 rad, so every ball leaves outward and upward.
	 * The salts 90+index and 120+index keep each ball's draws distinct and unchanged from frame to
	 * frame.
	 */
	private static double[] scatterDirection(int index, long seed) {
		double a = index * Math.PI * 2.0D / 7.0D + (unit(seed, 90 + index) - 0.5D) * 0.6D;
		double e = 0.32D + unit(seed, 120 + index) * 0.50D;
		return new double[] {Math.cos(a) * Math.cos(e), Math.sin(e), Math.sin(a) * Math.cos(e)};
	}

	/**
	 * Draws a large glow in the blended colour and a small white core for each ball. Colour moves
	 * from GOLD to WHITE as ballsWhite goes from 0 to 1.
	 */
	public static void ballGlows(Sink sink, DragonSummonTimeline.Beat beat, double time, long seed, float[] cam) {
		if (beat.ballsVisible() <= 0.01F) {
			return;
		}
		float white = beat.ballsWhite();
		float[] color = mix(GOLD, WHITE, white);
		for (int i = 0; i < 7; i++) {
			float[] p = ball(i, beat, time, seed);
			float pulse = (float) (0.75D + 0.25D * Math.sin(time * 3.2D + i * 0.9D)) * (1.0F + 1.6F * beat.pulse());
			// Balls fade out over the last 15% of scatter, so they are gone when scatter reaches
			// 1.
			float fade = beat.ballsVisible() * (1.0F - smooth(0.85F, 1.0F, beat.scatter()));
			// The 0.35 floor keeps dormant balls faintly lit before rise or whitening begin.
			float awake = 0.35F + 0.65F * Math.max(beat.rise(), white);
			disc(sink, p, cam, (0.75F + 0.35F * white) * (1.0F + 0.35F * beat.pulse()), color, 0.55F * pulse * fade * awake, 0.0F);
			disc(sink, p, cam, 0.30F + 0.10F * white, WHITE, (0.45F + 0.45F * white) * fade, 0.0F);
		}
	}

	/**
	 * Builds a trail behind each scattering ball by calling ball() again at 16 earlier scatter
	 * values, 0.012 apart. The copied Beat keeps spin, ballsLift and rise, the only other fields
	 * ball() reads. The five arrays are reused for every ball because the inner loop overwrites
	 * all 16 entries before polyline reads them.
	 */
	public static void comets(Sink sink, DragonSummonTimeline.Beat beat, double time, long seed, float[] cam) {
		if (beat.scatter() <= 0.0F) {
			return;
		}
		float fade = 1.0F - smooth(0.80F, 1.0F, beat.scatter());
		final int samples = 16;
		float[][] trail = new float[samples][];
		float[] core = new float[samples];
		float[] glow = new float[samples];
		float[] alpha = new float[samples];
		float[] halo = new float[samples];
		for (int i = 0; i < 7; i++) {
			for (int k = 0; k < samples; k++) {
				// Clamped at 0 so trail samples from before the scatter began collapse onto the
				// ring position rather than extrapolating backwards.
				float s = Math.max(0.0F, beat.scatter() - k * 0.012F);
				DragonSummonTimeline.Beat past = new DragonSummonTimeline.Beat(
						beat.dark(), beat.beam(), beat.reveal(), beat.dissolve(),
						beat.ballsVisible(), beat.ballsLift(), beat.spin(), beat.ballsWhite(),
						s, 0.0F, 0.0F, true, false, beat.beamHeight(),
						beat.vortex(), beat.rise(), 0.0F, -1.0F);
				trail[k] = ball(i, past, time, seed);
				float f = (float) k / (samples - 1);
				// Quadratic falloff from the head (k=0, full) to the tail end (zero); for example,
				// k=8 gives f≈0.533 and tail≈0.218.
				float tail = (1.0F - f) * (1.0F - f);
				core[k] = 0.050F + 0.200F * (1.0F - f);
				glow[k] = 0.150F + 0.700F * (1.0F - f);
				alpha[k] = fade * 0.95F * tail;
				halo[k] = fade * 0.28F * tail;
			}
			// The wide gold halo goes out first and the narrow white core second, so the core
			// follows it in submission order.
			polyline(sink, trail, cam, glow, GOLD, halo);
			polyline(sink, trail, cam, core, WHITE, alpha);
		}
	}

	/**
	 * Uses a fixed distant camera at (0, 20, 1000); only the tip flare depends on the camera.
	 */
	public static void beam(Sink sink, DragonSummonTimeline.Beat beat, double time) {
		beam(sink, beat, time, new float[] {0.0F, 20.0F, 1000.0F});
	}

	/**
	 * Stacks three open cylinders from y=0.3: a gold one with a wobbling radius, a thin white core
	 * and a wide faint gold sheath, plus a gold pool on the ground. While the beam is still
	 * growing, a white flare sits at its tip and fades as beamHeight nears 1. Example: beamHeight
	 * 0.5 gives h=32 and a flare at y=32.3 with alpha 0.425*a.
	 */
	public static void beam(Sink sink, DragonSummonTimeline.Beat beat, double time, float[] cam) {
		if (beat.beam() <= 0.01F) {
			return;
		}
		float a = beat.beam();
		float h = BEAM_HEIGHT * beat.beamHeight();
		float shimmer = (float) (0.85D + 0.15D * Math.sin(time * 5.3D));
		cylinder(sink, 1.25F + 0.20F * (float) Math.sin(time * 1.3D), 0.3F, h, GOLD, 0.30F * a * shimmer, 0.0F);
		cylinder(sink, 0.42F, 0.3F, h * 0.90F, WHITE, 0.55F * a, 0.0F);
		cylinder(sink, 2.8F, 0.3F, h * 0.80F, GOLD, 0.07F * a, 0.0F);
		horizontalDisc(sink, 0.0F, 0.12F, 0.0F, 3.6F, GOLD, 0.45F * a, 0.0F);
		if (beat.beamHeight() < 1.0F) {
			disc(sink, new float[] {0.0F, 0.3F + h, 0.0F}, cam, 4.2F, WHITE,
					0.85F * (1.0F - beat.beamHeight()) * a, 0.0F);
		}
	}

	/**
	 * Draws only while shock is in [0, 1). The radius eases out cubically and the alpha falls as
	 * (1-u)². Example u=0.5: radius 0.875*radius, alpha 0.225, gold width 1.35. The white ring
	 * runs at 92% of the gold radius.
	 */
	public static void shockwave(Sink sink, DragonSummonTimeline.Beat beat, float radius, Ground ground) {
		if (beat.shock() < 0.0F || beat.shock() >= 1.0F) {
			return;
		}
		float u = beat.shock();
		float k = (1.0F - u) * (1.0F - u);
		float eo = 1.0F - (1.0F - u) * (1.0F - u) * (1.0F - u);
		ring(sink, radius * eo, 1.8F * (1.0F - u) + 0.45F, GOLD, 0.90F * k, ground, 48);
		ring(sink, radius * eo * 0.92F, 0.7F * (1.0F - u) + 0.20F, WHITE, 0.7F * k, ground, 48);
	}

	/**
	 * At pulse 1 the ring sits at from; as pulse decays to 0 it travels to to while its alpha
	 * falls in step.
	 */
	public static void pulseRing(Sink sink, DragonSummonTimeline.Beat beat, float from, float to, Ground ground) {
		if (beat.pulse() <= 0.01F) {
			return;
		}
		ring(sink, from + (to - from) * (1.0F - beat.pulse()), 0.45F, GOLD, 0.65F * beat.pulse(), ground, 40);
	}

	/**
	 * Draws three spiral arms of 26 cloud puffs, with radii from 5 to 61.25 around y≈40. Angular
	 * speed 5.04/(r+8) makes inner puffs turn faster (about 0.39 rad/s at r=5, 0.073 at r=61.25).
	 * flash lifts every channel, blue the most.
	 */
	public static void vortex(Sink sink, DragonSummonTimeline.Beat beat, double time, float[] cam, float flash) {
		if (beat.vortex() <= 0.01F) {
			return;
		}
		float[] color = {CLOUD[0] + flash * 0.42F, CLOUD[1] + flash * 0.46F, CLOUD[2] + flash * 0.58F};
		for (int arm = 0; arm < 3; arm++) {
			for (int i = 0; i < 26; i++) {
				float r = 5.0F + i * 2.25F;
				double w = 5.04D / (r + 8.0F);
				double angle = arm * Math.PI * 2.0D / 3.0D + i * 0.30D + time * w;
				float y = 40.0F + r * 0.16F + (float) Math.sin(i * 1.7D + arm) * 1.2F;
				// Each puff's smoothstep window starts later with its index, so as vortex goes 0→1
				// the vortex fills in from the centre outwards.
				float surge = smooth(i / 26.0F * 0.7F, i / 26.0F * 0.7F + 0.3F, beat.vortex());
				float size = 4.5F + r * 0.24F;
				cloud(sink, new float[] {(float) Math.cos(angle) * r, y, (float) Math.sin(angle) * r},
						cam, size * (0.6F + 0.4F * surge), color, 0.50F * surge * beat.vortex());
			}
		}
	}

	/**
	 * A gold glow at the vortex centre, weighted by both vortex and beam, so it vanishes if either
	 * is off.
	 */
	public static void vortexEye(Sink sink, DragonSummonTimeline.Beat beat, float[] cam) {
		if (beat.vortex() <= 0.01F || beat.beam() <= 0.01F) {
			return;
		}
		disc(sink, new float[] {0.0F, 39.0F, 0.0F}, cam, 9.0F, GOLD, 0.32F * beat.vortex() * beat.beam(), 0.0F);
	}

	/**
	 * Strength is scaled by camera distance: zero within 3 units, full at 12 or more, linear
	 * between (distance 7.5 gives 0.5). The two gold layers flicker by up to ±13% in size; the
	 * white core does not.
	 */
	public static void cometHead(Sink sink, float[] at, float[] cam, float strength, double time) {
		float dx = at[0] - cam[0];
		float dy = at[1] - cam[1];
		float dz = at[2] - cam[2];
		strength *= Math.max(0.0F, Math.min(1.0F, ((float) Math.sqrt(dx * dx + dy * dy + dz * dz) - 3.0F) / 9.0F));
		if (strength <= 0.01F) {
			return;
		}
		float flicker = 1.0F + 0.08F * (float) Math.sin(time * 37.0D) + 0.05F * (float) Math.sin(time * 23.0D + 1.0D);
		disc(sink, at, cam, 4.5F * flicker, GOLD, 0.22F * strength, 0.0F);
		disc(sink, at, cam, 2.4F * flicker, GOLD, 0.50F * strength, 0.0F);
		disc(sink, at, cam, 1.2F, WHITE, 0.9F * strength, 0.0F);
	}

	/**
	 * since is read as seconds since the wave began. Two rings start 0.2 s apart and each lives
	 * 0.8 s, easing out to radius 19.5. Example since=0.5: the first ring has u=0.625 and r≈17.1;
	 * the second has u=0.375 and r≈12.9.
	 */
	public static void roarWave(Sink sink, float[] at, float[] cam, double since) {
		for (int i = 0; i < 2; i++) {
			double s = since - i * 0.20D;
			if (s < 0.0D || s > 0.80D) {
				continue;
			}
			float u = (float) (s / 0.80D);
			float e = 1.0F - (1.0F - u) * (1.0F - u);
			float r = 2.5F + 17.0F * e;
			float w = 0.90F + 2.4F * e;
			annulus(sink, at, cam, Math.max(0.0F, r - w), r, r + w * 0.4F, WHITE, 0.34F * (1.0F - u) * (1.0F - u));
		}
	}

	/**
	 * Draws a camera-facing ring whose alpha is 0 at r0, peaks at r1 and returns to 0 at r2. It
	 * uses 40 segments, each with an inner and an outer band. The basis is v toward the camera, a
	 * horizontal right vector perpendicular to v, and up = v × right.
	 */
	static void annulus(Sink sink, float[] c, float[] cam, float r0, float r1, float r2, float[] color, float alpha) {
		if (alpha <= 0.003F) {
			return;
		}
		float vx = cam[0] - c[0];
		float vy = cam[1] - c[1];
		float vz = cam[2] - c[2];
		float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		// With the camera at the centre there is no facing direction, so nothing is drawn.
		if (length < 1.0e-4F) {
			return;
		}
		vx /= length;
		vy /= length;
		vz /= length;
		float rx = vz;
		float rz = -vx;
		float rl = (float) Math.sqrt(rx * rx + rz * rz);
		// With the camera straight above or below, the horizontal right vector collapses, so the x
		// axis is used instead.
		if (rl < 1.0e-4F) {
			rx = 1.0F;
			rz = 0.0F;
			rl = 1.0F;
		}
		rx /= rl;
		rz /= rl;
		float ux = vy * rz;
		float uy = vz * rx - vx * rz;
		float uz = -vy * rx;
		final int segments = 40;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2.0D / segments;
			double a1 = (i + 1) * Math.PI * 2.0D / segments;
			float c0 = (float) Math.cos(a0);
			float s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1);
			float s1 = (float) Math.sin(a1);
			float[] radii = {r0, r1, r2};
			for (int k = 0; k < 2; k++) {
				float ra = radii[k];
				float rb = radii[k + 1];
				float aa = k == 0 ? 0.0F : alpha;
				float ab = k == 0 ? alpha : 0.0F;
				quad(sink,
						c[0] + rx * c0 * ra + ux * s0 * ra, c[1] + uy * s0 * ra, c[2] + rz * c0 * ra + uz * s0 * ra,
						c[0] + rx * c1 * ra + ux * s1 * ra, c[1] + uy * s1 * ra, c[2] + rz * c1 * ra + uz * s1 * ra,
						c[0] + rx * c1 * rb + ux * s1 * rb, c[1] + uy * s1 * rb, c[2] + rz * c1 * rb + uz * s1 * rb,
						c[0] + rx * c0 * rb + ux * s0 * rb, c[1] + uy * s0 * rb, c[2] + rz * c0 * rb + uz * s0 * rb,
						color, aa, aa, ab, ab);
			}
		}
	}

	/**
	 * Nests a halo, a body and a bright core, growing from 60% to 100% size with strength; every
	 * alpha is capped at 1. Above strength 0.85, two discs squashed to 5% and 3% height add a thin
	 * horizontal streak. Example strength 1: flash 0.15, streak radius 0.79, alpha 0.12.
	 */
	public static void eye(Sink sink, float[] at, float[] cam, float strength) {
		if (strength <= 0.01F) {
			return;
		}
		float grow = 0.60F + 0.40F * strength;
		disc(sink, at, cam, 1.4F * grow, EYE, Math.min(1.0F, 0.22F * strength), 0.0F);
		disc(sink, at, cam, 0.7F * grow, EYE, Math.min(1.0F, 0.90F * strength), 0.0F);
		disc(sink, at, cam, 0.22F * grow, EYE_CORE, Math.min(1.0F, 1.0F * strength), 0.0F);
		float flash = Math.max(0.0F, strength - 0.85F);
		if (flash > 0.01F) {
			disc(sink, at, cam, 0.4F + 2.6F * flash, EYE, Math.min(1.0F, 0.8F * flash), 0.0F, 0.05F);
			disc(sink, at, cam, 0.2F + 1.4F * flash, EYE_CORE, Math.min(1.0F, 0.9F * flash), 0.0F, 0.03F);
		}
	}

	/**
	 * Reports, through out, each bolt whose start falls in (from, to], together with its ground x
	 * and z. The slot test, start offset and per-bolt seed must match lightning(), boltFlash() and
	 * bolt(), or reported strikes will not line up with drawn ones. The half-open window lets
	 * back-to-back calls report each bolt once.
	 */
	public static void boltStarts(DragonSummonTimeline.Beat beat, double from, double to, long seed, Strike out) {
		for (long slot = Math.max(0L, (long) Math.floor(from / SLOT) - 1L); slot <= (long) Math.floor(to / SLOT); slot++) {
			if (unit(seed, slot * 31L + 7L) > beat.boltRate() * SLOT) {
				continue;
			}
			double start = slot * SLOT + unit(seed, slot * 31L + 8L) * SLOT;
			if (start <= from || start > to) {
				continue;
			}
			long bolt = seed ^ (slot * -7046029254386353131L);
			double angle = unit(bolt, 1L) * Math.PI * 2.0D;
			double distance = 9.0D + unit(bolt, 2L) * 17.0D;
			out.at(start, (float) (Math.cos(angle) * distance), (float) (Math.sin(angle) * distance));
		}
	}

	/**
	 * Draws an open tube around the y axis with 20 segments, split at 22% of its height. The lower
	 * band fades in from 60% to full alphaLow; the upper band fades from alphaLow to alphaTop,
	 * which every call in beam() sets to 0.
	 */
	private static void cylinder(Sink sink, float radius, float bottom, float height, float[] color, float alphaLow, float alphaTop) {
		final int segments = 20;
		float mid = bottom + height * 0.22F;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2.0D / segments;
			double a1 = (i + 1) * Math.PI * 2.0D / segments;
			float x0 = (float) Math.cos(a0) * radius;
			float z0 = (float) Math.sin(a0) * radius;
			float x1 = (float) Math.cos(a1) * radius;
			float z1 = (float) Math.sin(a1) * radius;
			quad(sink, x0, bottom, z0, x1, bottom, z1, x1, mid, z1, x0, mid, z0,
					color, alphaLow * 0.6F, alphaLow * 0.6F, alphaLow, alphaLow);
			quad(sink, x0, mid, z0, x1, mid, z1, x1, bottom + height, z1, x0, bottom + height, z0,
					color, alphaLow, alphaLow, alphaTop, alphaTop);
		}
	}

	/**
	 * Scans every slot whose bolt may have started within BOLT_LIFE and draws each live bolt with
	 * life = age / BOLT_LIFE in [0, 1]. The first slot can hold a bolt that is already too old,
	 * which the age check drops; negative slots are skipped.
	 */
	public static void lightning(Sink sink, DragonSummonTimeline.Beat beat, double time, long seed, float[] cam, Ground ground) {
		long first = (long) Math.floor((time - BOLT_LIFE) / SLOT);
		long last = (long) Math.floor(time / SLOT);
		for (long slot = Math.max(0L, first); slot <= last; slot++) {
			if (unit(seed, slot * 31L + 7L) > beat.boltRate() * SLOT) {
				continue;
			}
			double start = slot * SLOT + unit(seed, slot * 31L + 8L) * SLOT;
			double age = time - start;
			if (age < 0.0D || age > BOLT_LIFE) {
				continue;
			}
			bolt(sink, seed ^ (slot * -7046029254386353131L), (float) (age / BOLT_LIFE), cam, ground);
		}
	}

	/**
	 * Returns the strongest flash among bolts started within the last 0.2 s, decaying linearly
	 * from 1; for example, age 0.05 gives 0.75. Overlapping bolts take the maximum, not the sum.
	 */
	public static float boltFlash(DragonSummonTimeline.Beat beat, double time, long seed) {
		final double flashTime = 0.20D;
		float flash = 0.0F;
		long first = (long) Math.floor((time - flashTime) / SLOT);
		long last = (long) Math.floor(time / SLOT);
		for (long slot = Math.max(0L, first); slot <= last; slot++) {
			if (unit(seed, slot * 31L + 7L) > beat.boltRate() * SLOT) {
				continue;
			}
			double age = time - (slot * SLOT + unit(seed, slot * 31L + 8L) * SLOT);
			if (age >= 0.0D && age < flashTime) {
				flash = Math.max(flash, (float) (1.0D - age / flashTime));
			}
		}
		return flash;
	}

	/**
	 * seed here is the per-bolt seed. The strike lands 9 to 26 units from the origin and starts 42
	 * to 52 units above the ground there. Its 15 points run top to bottom with jitter that narrows
	 * toward the ground. A shared lean (salts 4 and 5) shifts the top by up to ±3 units and
	 * shrinks to zero, so the last point is exactly (gx, gy, gz).
	 */
	private static void bolt(Sink sink, long seed, float life, float[] cam, Ground ground) {
		double angle = unit(seed, 1L) * Math.PI * 2.0D;
		double distance = 9.0D + unit(seed, 2L) * 17.0D;
		float gx = (float) (Math.cos(angle) * distance);
		float gz = (float) (Math.sin(angle) * distance);
		float gy = ground.at(gx, gz);
		float top = gy + 42.0F + (float) unit(seed, 3L) * 10.0F;
		final int segments = 14;
		float[][] points = new float[segments + 1][];
		for (int i = 0; i <= segments; i++) {
			float f = (float) i / segments;
			float spread = 2.2F * (1.0F - f * 0.7F);
			float jx = i == 0 || i == segments ? 0.0F : (float) (unit(seed, 10 + i) - 0.5D) * 2.0F * spread;
			float jz = i == 0 || i == segments ? 0.0F : (float) (unit(seed, 40 + i) - 0.5D) * 2.0F * spread;
			points[i] = new float[] {
					gx + jx + (1.0F - f) * (float) (unit(seed, 4L) - 0.5D) * 6.0F,
					top + (gy - top) * f,
					gz + jz + (1.0F - f) * (float) (unit(seed, 5L) - 0.5D) * 6.0F
			};
		}
		// Flicker holds full for the first 15% of life, dips to 0.45, recovers to 0.9, then fades
		// linearly to 0 at life 1; for example, life 0.6 gives 0.56.
		float flicker = life < 0.15F ? 1.0F : life < 0.30F ? 0.45F : life < 0.45F ? 0.9F : (1.0F - life) * 1.4F;
		flicker = Math.max(0.0F, Math.min(1.0F, flicker));
		polyline(sink, points, cam, constant(segments + 1, 0.45F), BOLT, constant(segments + 1, flicker * 0.22F));
		polyline(sink, points, cam, constant(segments + 1, 0.12F), WHITE, constant(segments + 1, flicker));
		// Two branches fork from a seeded main point with index 3 to 7. Each adds five points
		// stepping out in a seeded horizontal direction and 2.2 to 3.4 units down per step,
		// thinning and fading toward its end.
		for (int b = 0; b < 2; b++) {
			int from = 3 + (int) (unit(seed, 70 + b) * 5.0D);
			double bAngle = unit(seed, 80 + b) * Math.PI * 2.0D;
			float[][] branch = new float[6][];
			float[] core = new float[6];
			float[] glow = new float[6];
			float[] alpha = new float[6];
			float[] halo = new float[6];
			// The branch starts on the very array of that main point, so it joins the main stroke
			// without a gap.
			branch[0] = points[from];
			for (int k = 1; k < 6; k++) {
				float[] p = branch[k - 1];
				branch[k] = new float[] {
						p[0] + (float) Math.cos(bAngle) * 1.6F + (float) (unit(seed, 90 + b * 10 + k) - 0.5D) * 1.4F,
						p[1] - 2.2F - (float) unit(seed, 100 + b * 10 + k) * 1.2F,
						p[2] + (float) Math.sin(bAngle) * 1.6F + (float) (unit(seed, 110 + b * 10 + k) - 0.5D) * 1.4F
				};
			}
			for (int k = 0; k < 6; k++) {
				float f = k / 5.0F;
				core[k] = 0.080F * (1.0F - f) + 0.020F;
				glow[k] = 0.350F * (1.0F - f) + 0.080F;
				alpha[k] = flicker * 0.80F * (1.0F - f);
				halo[k] = alpha[k] * 0.30F;
			}
			polyline(sink, branch, cam, glow, BOLT, halo);
			polyline(sink, branch, cam, core, WHITE, alpha);
		}
		// A flat splash and a white glow mark the impact point, both following the flicker.
		horizontalDisc(sink, gx, gy + 0.08F, gz, 3.2F, BOLT, 0.70F * flicker, 0.0F);
		disc(sink, new float[] {gx, gy + 1.2F, gz}, cam, 2.4F, WHITE, 0.50F * flicker, 0.0F);
	}

	/**
	 * Returns the alpha for a point relY above the body's base. Below about 1.4 it fades to 0. A
	 * reveal front climbing with progress shows the part below it, and a dissolve front hides the
	 * part below it, each with a 3.2-unit soft edge. reveal ≥1 and dissolve ≤0 skip their fronts.
	 * Example: height 20 and reveal 0.5 put the front at 10.5, where relY 10.5 gets 0.5.
	 */
	public static float bodyAlpha(float relY, float height, DragonSummonTimeline.Beat beat) {
		float tip = smooth(0.20F, 1.4F, relY);
		float reveal = beat.reveal() >= 1.0F ? 1.0F
				: (1.0F - smooth(front(beat.reveal(), height) - 1.6F, front(beat.reveal(), height) + 1.6F, relY));
		float dissolve = beat.dissolve() <= 0.0F ? 1.0F
				: smooth(front(beat.dissolve(), height) - 1.6F, front(beat.dissolve(), height) + 1.6F, relY);
		return Math.max(0.0F, Math.min(1.0F, tip * reveal * dissolve));
	}

	/**
	 * Adds a Gaussian bright band riding each front while it is in progress, with the dissolve
	 * band wider and 1.3× stronger. It also adds a base glow of 0.6 that fades out between relY
	 * 0.3 and 6. The total is capped at 1.
	 */
	public static float bodyGlow(float relY, float height, DragonSummonTimeline.Beat beat, double time) {
		float glow = 0.0F;
		if (beat.reveal() > 0.0F && beat.reveal() < 1.0F) {
			glow += band(relY, front(beat.reveal(), height), 2.4F);
		}
		if (beat.dissolve() > 0.0F && beat.dissolve() < 1.0F) {
			glow += 1.3F * band(relY, front(beat.dissolve(), height), 3.4F);
		}
		glow += (1.0F - smooth(0.3F, 6.0F, relY)) * 0.60F;
		return Math.min(1.0F, glow);
	}

	/**
	 * Maps progress 0..1 to a height from 1.5 below the base to 2.5 above the top, so the soft
	 * edge clears both ends of the body.
	 */
	private static float front(float progress, float height) {
		return -1.5F + progress * (height + 4.0F);
	}

	/**
	 * Gaussian falloff: 1 at the centre and about 0.37 one width away.
	 */
	private static float band(float value, float centre, float width) {
		float d = (value - centre) / width;
		return (float) Math.exp(-(d * d));
	}

	/**
	 * Turns a point list into a camera-facing ribbon. At each point, the side vector is the
	 * tangent (from its neighbours, one-sided at the ends) crossed with the view direction, and
	 * widths[i] is the offset to each side. widths and alphas must have as many entries as points.
	 */
	static void polyline(Sink sink, float[][] points, float[] cam, float[] widths, float[] color, float[] alphas) {
		int n = points.length;
		float[][] left = new float[n][];
		float[][] right = new float[n][];
		float px = 1.0F, py = 0.0F, pz = 0.0F;
		for (int i = 0; i < n; i++) {
			float[] a = points[Math.max(0, i - 1)];
			float[] b = points[Math.min(n - 1, i + 1)];
			float[] p = points[i];
			float tx = b[0] - a[0];
			float ty = b[1] - a[1];
			float tz = b[2] - a[2];
			float vx = p[0] - cam[0];
			float vy = p[1] - cam[1];
			float vz = p[2] - cam[2];
			float sx = ty * vz - tz * vy;
			float sy = tz * vx - tx * vz;
			float sz = tx * vy - ty * vx;
			float length = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
			// When the tangent points at the camera or neighbours coincide, the previous side
			// vector is reused; the first fallback is the x axis.
			if (length > 1.0e-6F) {
				px = sx / length;
				py = sy / length;
				pz = sz / length;
			}
			float w = widths[i];
			left[i] = new float[] {p[0] + px * w, p[1] + py * w, p[2] + pz * w};
			right[i] = new float[] {p[0] - px * w, p[1] - py * w, p[2] - pz * w};
		}
		for (int i = 0; i + 1 < n; i++) {
			// Segments that are near-invisible at both ends are skipped.
			if (alphas[i] <= 0.003F && alphas[i + 1] <= 0.003F) {
				continue;
			}
			quad(sink,
					left[i][0], left[i][1], left[i][2],
					right[i][0], right[i][1], right[i][2],
					right[i + 1][0], right[i + 1][1], right[i + 1][2],
					left[i + 1][0], left[i + 1][1], left[i + 1][2],
					color, alphas[i], alphas[i], alphas[i + 1], alphas[i + 1]);
		}
	}

	private static float[] constant(int length, float value) {
		float[] values = new float[length];
		Arrays.fill(values, value);
		return values;
	}

	/**
	 * A flatten of 1 gives a round disc.
	 */
	static void disc(Sink sink, float[] centre, float[] cam, float radius, float[] color, float alphaCentre, float alphaRim) {
		disc(sink, centre, cam, radius, color, alphaCentre, alphaRim, 1.0F);
	}

	/**
	 * Draws a camera-facing fan of 18 wedges. Each wedge is a quad whose first two vertices both
	 * sit at the centre, so it forms a triangle inside the four-vertex stream. Alpha blends from
	 * alphaCentre to alphaRim. flatten scales the up axis, turning the disc into an ellipse along
	 * the horizontal right vector.
	 */
	static void disc(Sink sink, float[] centre, float[] cam, float radius, float[] color, float alphaCentre, float alphaRim, float flatten) {
		if (alphaCentre <= 0.003F) {
			return;
		}
		float vx = cam[0] - centre[0];
		float vy = cam[1] - centre[1];
		float vz = cam[2] - centre[2];
		float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		if (length < 1.0e-4F) {
			return;
		}
		vx /= length;
		vy /= length;
		vz /= length;
		float rx = vz;
		float ry = 0.0F;
		float rz = -vx;
		float rl = (float) Math.sqrt(rx * rx + rz * rz);
		if (rl < 1.0e-4F) {
			rx = 1.0F;
			rz = 0.0F;
			rl = 1.0F;
		}
		rx /= rl;
		rz /= rl;
		float ux = vy * rz - vz * ry;
		float uy = vz * rx - vx * rz;
		float uz = vx * ry - vy * rx;
		final int segments = 18;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2.0D / segments;
			double a1 = (i + 1) * Math.PI * 2.0D / segments;
			float c0 = (float) Math.cos(a0) * radius;
			float s0 = (float) Math.sin(a0) * radius * flatten;
			float c1 = (float) Math.cos(a1) * radius;
			float s1 = (float) Math.sin(a1) * radius * flatten;
			quad(sink,
					centre[0], centre[1], centre[2],
					centre[0], centre[1], centre[2],
					centre[0] + rx * c1 + ux * s1, centre[1] + ry * c1 + uy * s1, centre[2] + rz * c1 + uz * s1,
					centre[0] + rx * c0 + ux * s0, centre[1] + ry * c0 + uy * s0, centre[2] + rz * c0 + uz * s0,
					color, alphaCentre, alphaCentre, alphaRim, alphaRim);
		}
	}

	/**
	 * Draws a ring around the world y axis that drapes over the terrain. Height is sampled at the
	 * inner, middle and outer radius, 6 ground.at calls per segment, and lifted 0.08 so it sits
	 * just above the sampled surface. Alpha peaks at radius and falls to 0 at both edges.
	 */
	static void ring(Sink sink, float radius, float width, float[] color, float alpha, Ground ground, int segments) {
		if (alpha <= 0.003F || radius <= 0.01F) {
			return;
		}
		float r0 = Math.max(0.0F, radius - width);
		float r2 = radius + width;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2.0D / segments;
			double a1 = (i + 1) * Math.PI * 2.0D / segments;
			float c0 = (float) Math.cos(a0);
			float s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1);
			float s1 = (float) Math.sin(a1);
			float yi0 = ground.at(c0 * r0, s0 * r0) + 0.08F;
			float yi1 = ground.at(c1 * r0, s1 * r0) + 0.08F;
			float ym0 = ground.at(c0 * radius, s0 * radius) + 0.08F;
			float ym1 = ground.at(c1 * radius, s1 * radius) + 0.08F;
			float yo0 = ground.at(c0 * r2, s0 * r2) + 0.08F;
			float yo1 = ground.at(c1 * r2, s1 * r2) + 0.08F;
			quad(sink, c0 * r0, yi0, s0 * r0, c1 * r0, yi1, s1 * r0,
					c1 * radius, ym1, s1 * radius, c0 * radius, ym0, s0 * radius,
					color, 0.0F, 0.0F, alpha, alpha);
			quad(sink, c0 * radius, ym0, s0 * radius, c1 * radius, ym1, s1 * radius,
					c1 * r2, yo1, s1 * r2, c0 * r2, yo0, s0 * r2,
					color, alpha, alpha, 0.0F, 0.0F);
		}
	}

	/**
	 * Like disc but with 12 segments, a fixed 0.55 vertical squash and alpha fading to 0 at the
	 * rim, giving soft flattened puffs.
	 */
	static void cloud(Sink sink, float[] centre, float[] cam, float radius, float[] color, float alpha) {
		if (alpha <= 0.003F) {
			return;
		}
		float vx = cam[0] - centre[0];
		float vy = cam[1] - centre[1];
		float vz = cam[2] - centre[2];
		float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		if (length < 1.0e-4F) {
			return;
		}
		vx /= length;
		vy /= length;
		vz /= length;
		float rx = vz;
		float rz = -vx;
		float rl = (float) Math.sqrt(rx * rx + rz * rz);
		if (rl < 1.0e-4F) {
			rx = 1.0F;
			rz = 0.0F;
			rl = 1.0F;
		}
		rx /= rl;
		rz /= rl;
		float ux = vy * rz;
		float uy = vz * rx - vx * rz;
		float uz = -vy * rx;
		final int segments = 12;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2.0D / segments;
			double a1 = (i + 1) * Math.PI * 2.0D / segments;
			float c0 = (float) Math.cos(a0) * radius;
			float s0 = (float) Math.sin(a0) * radius * 0.55F;
			float c1 = (float) Math.cos(a1) * radius;
			float s1 = (float) Math.sin(a1) * radius * 0.55F;
			quad(sink, centre[0], centre[1], centre[2], centre[0], centre[1], centre[2],
					centre[0] + rx * c1 + ux * s1, centre[1] + uy * s1, centre[2] + rz * c1 + uz * s1,
					centre[0] + rx * c0 + ux * s0, centre[1] + uy * s0, centre[2] + rz * c0 + uz * s0,
					color, alpha, alpha, 0.0F, 0.0F);
		}
	}

	/**
	 * Draws a flat fan in the xz plane at height y that does not turn toward the camera, with 24
	 * segments.
	 */
	static void horizontalDisc(Sink sink, float x, float y, float z, float radius, float[] color, float alphaCentre, float alphaRim) {
		if (alphaCentre <= 0.003F) {
			return;
		}
		final int segments = 24;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2.0D / segments;
			double a1 = (i + 1) * Math.PI * 2.0D / segments;
			quad(sink, x, y, z, x, y, z,
					x + (float) Math.cos(a1) * radius, y, z + (float) Math.sin(a1) * radius,
					x + (float) Math.cos(a0) * radius, y, z + (float) Math.sin(a0) * radius,
					color, alphaCentre, alphaCentre, alphaRim, alphaRim);
		}
	}

	/**
	 * Every primitive here goes through this method, so the Sink always receives vertices in
	 * groups of four that share one colour, in the order given.
	 */
	private static void quad(Sink sink, float x0, float y0, float z0, float x1, float y1, float z1,
							 float x2, float y2, float z2, float x3, float y3, float z3,
							 float[] c, float a0, float a1, float a2, float a3) {
		sink.vertex(x0, y0, z0, c[0], c[1], c[2], a0);
		sink.vertex(x1, y1, z1, c[0], c[1], c[2], a1);
		sink.vertex(x2, y2, z2, c[0], c[1], c[2], a2);
		sink.vertex(x3, y3, z3, c[0], c[1], c[2], a3);
	}

	/**
	 * Linear blend: t=0 gives a, t=1 gives b.
	 */
	private static float[] mix(float[] a, float[] b, float t) {
		return new float[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
	}

	/**
	 * Clamped smoothstep; for example, smooth(0.85, 1, 0.925) = 0.5.
	 */
	static float smooth(float edge0, float edge1, float value) {
		float t = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
		return t * t * (3.0F - 2.0F * t);
	}

	// Deterministic hash of (seed, salt) mapped to [0, 1).
	static double unit(long seed, long salt) {
		long z = seed + salt * -7046029254386353131L;
		z = (z ^ (z >>> 30)) * -4658895280553007687L;
		z = (z ^ (z >>> 27)) * -7723592293110705685L;
		z = z ^ (z >>> 31);
		// The top 53 bits times 2^-53 give evenly spaced doubles below 1.
		return (z >>> 11) * (1.0D / (1L << 53));
	}

	/**
	 * Receives each vertex's position and RGBA colour.
	 */
	public interface Sink {
		void vertex(float x, float y, float z, float r, float g, float b, float a);
	}

	/**
	 * Returns terrain height at world x, z; ring() and bolt() use it.
	 */
	public interface Ground {
		float at(float x, float z);
	}

	/**
	 * Called by boltStarts with each bolt's start time and ground x, z.
	 */
	public interface Strike {
		void at(double time, float x, float z);
	}
}
