// Replacement for the core mod's API: how a floating text pops in (scale punch, shake, hold).
package com.dbchampions.core.api.model;

public record FloatingTextImpactOptions(float popScale, float peakScale, float startDelay, float settleSpeed,
		int shakeTicks, boolean flash, boolean bounce, int holdTicks, float shake, float driftX, float driftY,
		float spin) {

	/** The hit sizes the combat numbers use: "light", "heavy" and "critical". */
	public static FloatingTextImpactOptions preset(String size) {
		return switch (size == null ? "light" : size) {
			case "critical" -> new FloatingTextImpactOptions(0.45f, 1.7f, 0.0f, 2.6f, 6, true, true, 3, 0.08f, 0.0f, 0.15f, 0.0f);
			case "heavy" -> new FloatingTextImpactOptions(0.4f, 1.55f, 0.0f, 2.0f, 4, true, true, 2, 0.04f, 0.0f, 0.0f, 0.0f);
			default -> new FloatingTextImpactOptions(0.3f, 1.3f, 0.0f, 1.6f, 2, false, true, 1, 0.0f, 0.0f, 0.0f, 0.0f);
		};
	}
}
