// Replacement for the core mod's API: one floating text (combat numbers, labels) in the world.
package com.dbchampions.core.api.model;

import java.util.UUID;

/** Immutable; every {@code with...} gives a changed copy. */
public record FloatingText(String id, String text, String dimension, double x, double y, double z, int color,
		float scale, int durationTicks, boolean throughWalls, boolean shrink, TextStyle textStyle,
		FloatingTextImpactOptions impact, FloatingTextPresentation presentation, String textEn, String textPt,
		String textFr, UUID entity) {

	public enum TextStyle {
		PLAIN,
		SHADOW,
		OUTLINE
	}

	public static FloatingText at(String id, String text, String dimension, double x, double y, double z, int color,
			float scale, int durationTicks, boolean throughWalls, boolean shrink) {
		return new FloatingText(id, text, dimension, x, y, z, color, scale, Math.max(1, durationTicks), throughWalls,
				shrink, TextStyle.SHADOW, null, null, null, null, null, null);
	}

	public FloatingText withText(String t) {
		return new FloatingText(id, t, dimension, x, y, z, color, scale, durationTicks, throughWalls, shrink, textStyle,
				impact, presentation, null, null, null, entity);
	}

	public FloatingText withStyle(int c, float s, boolean walls, boolean shr) {
		return new FloatingText(id, text, dimension, x, y, z, c, s, durationTicks, walls, shr, textStyle, impact,
				presentation, textEn, textPt, textFr, entity);
	}

	public FloatingText withTextStyle(TextStyle style) {
		return new FloatingText(id, text, dimension, x, y, z, color, scale, durationTicks, throughWalls, shrink, style,
				impact, presentation, textEn, textPt, textFr, entity);
	}

	public FloatingText withImpact(FloatingTextImpactOptions options) {
		return new FloatingText(id, text, dimension, x, y, z, color, scale, durationTicks, throughWalls, shrink,
				textStyle, options, presentation, textEn, textPt, textFr, entity);
	}

	public FloatingText withPresentation(FloatingTextPresentation p) {
		return new FloatingText(id, text, dimension, x, y, z, color, scale, durationTicks, throughWalls, shrink,
				textStyle, impact, p, textEn, textPt, textFr, entity);
	}

	/** The text in English, Portuguese and French; a client shows the one of its language. */
	public FloatingText withLocalizedTexts(String en, String pt, String fr) {
		return new FloatingText(id, text, dimension, x, y, z, color, scale, durationTicks, throughWalls, shrink,
				textStyle, impact, presentation, en, pt, fr, entity);
	}

	/** Follows the entity; the position is where it starts. */
	public FloatingText withEntityAnchor(UUID e, String dim, double ax, double ay, double az) {
		return new FloatingText(id, text, dim, ax, ay, az, color, scale, durationTicks, throughWalls, shrink,
				textStyle, impact, presentation, textEn, textPt, textFr, e);
	}
}
