// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.language;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.locale.Language;

/**
 * Client-side translation from the language the client loaded (LanguageManager). A key with no text reads as itself
 * followed by its arguments.
 */
public class I18n {
	private static volatile Language language = Language.m_128107_();

	private I18n() {
	}

	static void m_118941_(Language loaded) {
		language = loaded;
	}

	public static String m_118938_(String key, Object... args) {
		if (language.m_6722_(key)) {
			try {
				return String.format(language.m_6834_(key), args);
			} catch (java.util.IllegalFormatException e) {
				return "Format error: " + language.m_6834_(key);
			}
		}
		if (args == null || args.length == 0) return key;
		return key + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
	}

	public static String get(String key, Object... args) {
		return m_118938_(key, args);
	}

	public static boolean m_118936_(String key) {
		return language.m_6722_(key);
	}

	public static boolean exists(String key) {
		return m_118936_(key);
	}
}
