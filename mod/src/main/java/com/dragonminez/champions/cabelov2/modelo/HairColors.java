package com.dragonminez.champions.cabelov2.modelo;

import java.util.Locale;

/** Colours as 0xRRGGBB ints and "#RRGGBB" text. */
public final class HairColors {
	private HairColors() {
	}

	/** The colour of a "#RRGGBB" (or "RRGGBB") text, or -1 when it is not one. */
	public static int parse(String color) {
		if (color == null) return -1;
		String c = color.trim();
		if (c.startsWith("#")) c = c.substring(1);
		if (!c.matches("[0-9a-fA-F]{6}")) return -1;
		return Integer.parseInt(c, 16);
	}

	public static String format(int color) {
		return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
	}

	/** Channel by channel blend from a (t = 0) to b (t = 1). */
	public static int lerp(int a, int b, float t) {
		float u = Math.max(0f, Math.min(1f, t));
		int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * u);
		int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * u);
		int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * u);
		return (r << 16) | (g << 8) | bl;
	}
}
