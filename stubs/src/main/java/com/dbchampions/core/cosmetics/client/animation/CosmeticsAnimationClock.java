// Replacement for the core mod's API: easing for cosmetic animations.
package com.dbchampions.core.cosmetics.client.animation;

public final class CosmeticsAnimationClock {
	private CosmeticsAnimationClock() {
	}

	/** Smoothstep of t clamped to 0..1: 0.5 gives 0.5, 0.25 gives 0.15625. */
	public static double smooth(double t) {
		double x = Double.isFinite(t) ? Math.max(0D, Math.min(1D, t)) : 0D;
		return x * x * (3D - 2D * x);
	}
}
