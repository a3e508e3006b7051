// Replacement for the core mod's API: named glyphs of the core's icon font.
package com.dbchampions.core.api;

import java.util.Map;

import net.minecraft.network.chat.Component;

/** The font itself is not drawn here: a glyph is its private-use character as text. */
public final class ChampionsGlyphApi {
	private static final Map<String, String> GLYPHS = Map.of(
			"zeni", "\uE100",
			"estrela", "\uE101",
			"essencia", "\uE102",
			"cristal", "\uE103");

	private ChampionsGlyphApi() {
	}

	public static boolean exists(String name) {
		return name != null && GLYPHS.containsKey(name);
	}

	public static Component glyph(String name) {
		String g = name == null ? null : GLYPHS.get(name);
		return g == null ? Component.m_237119_() : Component.m_237113_(g);
	}
}
