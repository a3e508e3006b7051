// Replacement for the core mod's API: glyphs of the core's icon font by code (plain stand-in: the font is not here).
package com.dbchampions.core.api;

import net.minecraft.network.chat.Component;

/**
 * A glyph is the character with its code drawn in the core's icon font. That font is not part of
 * this replacement, so no code exists and callers take their path without a glyph.
 */
public final class ChampionsGlyphApi {
	private ChampionsGlyphApi() {
	}

	public static boolean exists(int code) {
		return false;
	}

	/** The glyph's character as text (empty for a code that is no character). */
	public static Component glyph(int code) {
		return Character.isValidCodePoint(code) ? Component.m_237113_(new String(Character.toChars(code)))
				: Component.m_237119_();
	}
}
