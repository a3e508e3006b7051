package com.dragonminez.common.combat.util;

/** Easing curves for swing motion. */
public final class MathHelper {

	private MathHelper() {
	}

	/** Cubic ease-out of {@code t} in 0..1: fast at the start, slowing to a stop at 1. */
	public static float easeOutCubic(float t) {
		float clamped = Math.max(0.0F, Math.min(1.0F, t));
		float inverse = 1.0F - clamped;
		return 1.0F - inverse * inverse * inverse;
	}
}
