// Replacement for the core mod's API: the HUD density factor for a window (GUI scale and size in pixels).
package com.dbchampions.core.api.hud;

/**
 * Above GUI scale 2 the HUD shrinks by 2/scale; a window smaller than 1600x900 shrinks it by its
 * ratio to that size, never below 0.65. Scale 4 on 1600x900 gives 0.5; scale 2 on 1280x720 gives 0.8.
 */
public final class HudDensity {
	private HudDensity() {
	}

	public static float factor(double guiScale, int width, int height) {
		float scaleGain = guiScale > 2.0d ? (float) (2.0d / guiScale) : 1.0f;
		double viewport = Math.min(width / 1600.0d, height / 900.0d);
		if (!Double.isFinite(viewport)) viewport = 1.0d;
		return scaleGain * (float) Math.max(0.65d, Math.min(1.0d, viewport));
	}
}
