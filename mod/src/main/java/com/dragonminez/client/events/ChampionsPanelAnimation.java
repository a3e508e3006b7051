/*
 * Per-target animation state for a HUD card. update() is fed once per frame with fractions and a
 * break flag. It eases three meters exponentially by real elapsed time, so their speed does not
 * depend on frame rate. Each meter has a front value that chases the target and a ghost value that
 * lingers after drops. Entrance and break-label timing come from timestamps stored in update, and
 * powerColor smooths a threat level in the same time-based way.
 */
package com.dragonminez.client.events;

import com.dragonminez.client.gui.hud.PostureBreakMotion;

import java.math.BigDecimal;

/** Frame-rate-independent state and metrics for the Champions HUD card. */
public final class ChampionsPanelAnimation {

	private final Meter health = new Meter(14.0D);
	private final Meter ki = new Meter(12.0D);
	private final Meter posture = new Meter(13.0D);
	public final PostureBreakMotion postureBreak = new PostureBreakMotion();
	/**
	 * This sentinel differs from realistic first frame ids. A repeated id makes update a no-op.
	 */
	private long frame = Long.MIN_VALUE;
	private long updatedAt;
	private long enteredAt;
	private long brokenAt = Long.MIN_VALUE;
	private boolean initialized;
	private boolean broken;
	private double threat = Double.NaN;
	private long threatAt;

	public int powerColor(BigDecimal observer, BigDecimal target, long now, boolean effects) {
		double next = ChampionsPowerThreat.severity(observer, target);
		if (now != threatAt) {
			// On the first call threatAt is 0, so one full second is passed as the elapsed time.
			// Later calls use the real seconds since the previous call.
			threat = ChampionsPowerThreat.smooth(threat, next, threatAt == 0L ? 1.0D : (now - threatAt) / 1_000_000_000.0D);
			threatAt = now;
		}
		return ChampionsPowerThreat.color(threat, now, effects);
	}

	public void update(long frameId, long nowNanos, float hp, float energy, float poise, boolean nowBroken) {
		// Ensures the meters advance only once per frame even if the card is drawn more than once.
		if (frameId == frame) return;
		frame = frameId;
		// The first update snaps the meters to their values with no animation.
		if (!initialized) {
			health.reset(hp);
			ki.reset(energy);
			posture.reset(poise);
			enteredAt = nowNanos;
			initialized = true;
			if (nowBroken) brokenAt = nowNanos;
		} else {
			double elapsed = Math.max(0L, nowNanos - updatedAt) / 1_000_000_000.0D;
			// A gap over half a second, such as the card not being updated, replays the entrance
			// animation.
			if (elapsed > 0.5D) enteredAt = nowNanos;
			health.advance(hp, elapsed);
			ki.advance(energy, elapsed);
			posture.advance(poise, elapsed);
			// The break time is recorded only when broken first becomes true.
			if (nowBroken && !broken) brokenAt = nowNanos;
		}
		updatedAt = nowNanos;
		broken = nowBroken;
	}

	public Meter health() { return health; }
	public Meter ki() { return ki; }
	public Meter posture() { return posture; }

	public float entrance(long nowNanos) { return enter(nowNanos - enteredAt); }

	public static float enter(long elapsedNanos) {
		return ramp(elapsedNanos, 150_000_000L);
	}

	public boolean showBreakLabel(long nowNanos) {
		// The label shows for 1.4 s after a break, and only while the target is still broken.
		return broken && brokenAt != Long.MIN_VALUE && nowNanos - brokenAt < 1_400_000_000L;
	}
	public static float exit(long elapsedNanos) {
		return 1.0F - ramp(elapsedNanos, 120_000_000L);
	}

	/**
	 * Clamped smoothstep: enter() at 75 ms gives t = 0.5, which yields 0.5.
	 */
	private static float ramp(long elapsed, long duration) {
		float t = (float) Math.max(0.0D, Math.min(1.0D, (double) elapsed / duration));
		return t * t * (3.0F - 2.0F * t);
	}

	public static final class Meter {
		private final double speed;
		private double front;
		private double ghost;
		private double lastTarget;

		private Meter(double speed) {
			this.speed = speed;
		}

		private void reset(float value) {
			double clamp = clamp(value);
			lastTarget = clamp;
			ghost = clamp;
			front = clamp;
		}

		private void advance(float value, double seconds) {
			double target = clamp(value);
			double old = front;
			// With speed 14 and a 1/60 s frame, e ≈ 0.79, so the front closes about 21% of its gap
			// per frame.
			double e = Math.exp(-speed * seconds);
			double trail = Math.exp(-4.5D * seconds);
			front = target + (old - target) * e;
			// On a rise, or when the ghost would fall behind the front, the ghost snaps to the
			// front.
			if (target > lastTarget || ghost < front) {
				ghost = front;
			} else {
				// This is the exact solution of the ghost chasing the decaying front at rate 4.5.
				// The divisor is nonzero because the speeds used are 12 to 14.
				ghost = target + (ghost - target) * trail
						+ 4.5D * (old - target) * (e - trail) / (4.5D - speed);
				ghost = Math.max(front, clamp(ghost));
			}
			lastTarget = target;
		}

		public float front() { return (float) front; }
		public float ghost() { return (float) ghost; }

		private static double clamp(double value) {
			// Non-finite input becomes 0.
			return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
		}
	}
}
