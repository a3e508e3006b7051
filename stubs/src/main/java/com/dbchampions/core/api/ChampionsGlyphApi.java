// Replacement for the core mod's API: glyphs of the core's icon font by code.
package com.dbchampions.core.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * A glyph is the character with its code drawn in the core's icon font,
 * {@code assets/championscore/font/glyphs.json}: a code exists when one of the font's providers
 * lists its character. Without the font on the class path no code exists, and callers take their
 * path without a glyph.
 */
public final class ChampionsGlyphApi {
	private static volatile Set<Integer> codes;

	private ChampionsGlyphApi() {
	}

	private static Set<Integer> codes() {
		Set<Integer> c = codes;
		if (c != null) return c;
		c = new HashSet<>();
		try (InputStream in = ChampionsGlyphApi.class.getResourceAsStream("/assets/championscore/font/glyphs.json")) {
			if (in != null) {
				JsonObject font = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				for (JsonElement provider : font.getAsJsonArray("providers")) {
					JsonObject p = provider.getAsJsonObject();
					if (!p.has("chars")) continue;
					for (JsonElement row : p.getAsJsonArray("chars")) row.getAsString().codePoints().forEach(c::add);
				}
			}
		} catch (java.io.IOException | RuntimeException unreadable) {
			// an unreadable font has no glyphs
		}
		codes = c;
		return c;
	}

	public static boolean exists(int code) {
		return codes().contains(code);
	}

	/** The glyph's character as text (empty for a code that is no character). */
	public static Component glyph(int code) {
		return Character.isValidCodePoint(code) ? Component.m_237113_(new String(Character.toChars(code)))
				: Component.m_237119_();
	}
}
