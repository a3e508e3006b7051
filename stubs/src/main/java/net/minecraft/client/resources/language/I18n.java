// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.language;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Client-side translation. No language file is loaded here: no key has a text, and a key reads as itself followed by its arguments. */
public class I18n {
	private I18n() {
	}

	public static String m_118938_(String key, Object... args) {
		if (args == null || args.length == 0) return key;
		return key + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
	}

	public static String get(String key, Object... args) {
		return m_118938_(key, args);
	}

	public static boolean m_118936_(String key) {
		return false;
	}

	public static boolean exists(String key) {
		return m_118936_(key);
	}
}
