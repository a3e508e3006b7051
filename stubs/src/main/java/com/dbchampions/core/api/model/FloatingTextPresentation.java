// Replacement for the core mod's API: the plate behind a floating text (colours, padding, glow).
package com.dbchampions.core.api.model;

public record FloatingTextPresentation(boolean plate, boolean outline, int textColor, int plateColor,
		int outlineColor, float glow, float plateAlpha, int paddingX, int paddingY, int riseTicks, float riseScale,
		int fadeTicks) {

	/** The plate of a combat number of the given hit size, tinted by its colour. */
	public static FloatingTextPresentation combat(String size, int rgb) {
		int tint = 0xFF000000 | (rgb & 0xFFFFFF);
		int plate = 0xC0000000 | ((rgb >> 2) & 0x3F3F3F);
		return switch (size == null ? "light" : size) {
			case "critical" -> new FloatingTextPresentation(true, true, tint, plate, 0xFF000000, 7.0f, 0.42f, 3, 9, 12, 1.5f, 14);
			case "heavy" -> new FloatingTextPresentation(true, true, tint, plate, 0xFF000000, 4.0f, 0.38f, 3, 8, 8, 1.15f, 10);
			default -> new FloatingTextPresentation(false, true, tint, plate, 0xFF000000, 0.0f, 0.3f, 2, 6, 6, 1.0f, 8);
		};
	}
}
