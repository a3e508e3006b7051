// Replacement for the core mod's API: one line of an item's detail panel in the market (kind, texts, colours).
package com.dbchampions.core.api.portal;

/**
 * Lines are values; the core's detail panel draws them in order. Colours are ARGB; a section's
 * colour 0 means the panel's own heading colour.
 */
public record ItemDetailLine(Kind kind, String label, String value, int labelColor, int valueColor, String icon,
		double fill) {

	public enum Kind {
		STAT,
		SECTION,
		TEXT,
		GAP,
		HERO,
		BAR
	}

	/** A label with its value on the same line. */
	public static ItemDetailLine stat(String label, String value, int labelColor, int valueColor) {
		return stat(label, value, labelColor, valueColor, "");
	}

	/** A label with its value and an icon (a texture id; "" for none). */
	public static ItemDetailLine stat(String label, String value, int labelColor, int valueColor, String icon) {
		return new ItemDetailLine(Kind.STAT, text(label), text(value), labelColor, valueColor, text(icon), 0);
	}

	public static ItemDetailLine section(String title, int color) {
		return new ItemDetailLine(Kind.SECTION, text(title), "", color, color, "", 0);
	}

	public static ItemDetailLine text(String text, int color) {
		return new ItemDetailLine(Kind.TEXT, text(text), "", color, color, "", 0);
	}

	public static ItemDetailLine gap() {
		return new ItemDetailLine(Kind.GAP, "", "", 0, 0, "", 0);
	}

	/** A large headline value with a smaller note beside it. */
	public static ItemDetailLine hero(String value, String note, int valueColor, int noteColor) {
		return new ItemDetailLine(Kind.HERO, text(note), text(value), noteColor, valueColor, "", 0);
	}

	/** A bar filled to {@code fill} (0..1), shading from the first colour to the second. */
	public static ItemDetailLine bar(double fill, int fromColor, int toColor) {
		double f = Double.isFinite(fill) ? Math.max(0d, Math.min(1d, fill)) : 0d;
		return new ItemDetailLine(Kind.BAR, "", "", fromColor, toColor, "", f);
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
