// Stand-in for the game (Minecraft): the chat colours and formats, each with its code character.
package net.minecraft;

import java.util.regex.Pattern;
import org.jetbrains.annotations.Nullable;

public enum ChatFormatting {
	BLACK('0', 0, 0x000000),
	DARK_BLUE('1', 1, 0x0000AA),
	DARK_GREEN('2', 2, 0x00AA00),
	DARK_AQUA('3', 3, 0x00AAAA),
	DARK_RED('4', 4, 0xAA0000),
	DARK_PURPLE('5', 5, 0xAA00AA),
	GOLD('6', 6, 0xFFAA00),
	GRAY('7', 7, 0xAAAAAA),
	DARK_GRAY('8', 8, 0x555555),
	BLUE('9', 9, 0x5555FF),
	GREEN('a', 10, 0x55FF55),
	AQUA('b', 11, 0x55FFFF),
	RED('c', 12, 0xFF5555),
	LIGHT_PURPLE('d', 13, 0xFF55FF),
	YELLOW('e', 14, 0xFFFF55),
	WHITE('f', 15, 0xFFFFFF),
	OBFUSCATED('k', true),
	BOLD('l', true),
	STRIKETHROUGH('m', true),
	UNDERLINE('n', true),
	ITALIC('o', true),
	RESET('r', -1, null);

	private static final Pattern STRIP = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

	private final char code;
	private final int id;
	@Nullable
	private final Integer color;

	ChatFormatting(char code, int id, @Nullable Integer color) {
		this.code = code;
		this.id = id;
		this.color = color;
	}

	/**
	 * The format flag is dropped, unlike Minecraft, whose isFormat is true for these five entries.
	 */
	ChatFormatting(char code, boolean format) {
		this.code = code;
		this.id = -1;
		this.color = null;
	}

	public int m_126656_() {
		return id;
	}

	public int getId() {
		return m_126656_();
	}

	@Nullable
	public Integer m_126665_() {
		return color;
	}

	public String m_126666_() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	public String getName() {
		return m_126666_();
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	@Nullable
	public static String m_126649_(@Nullable String text) {
		return text == null ? null : STRIP.matcher(text).replaceAll("");
	}

	@Nullable
	public static String stripFormatting(@Nullable String text) {
		return m_126649_(text);
	}

	@Nullable
	public static ChatFormatting m_126645_(char code) {
		char c = Character.toLowerCase(code);
		for (ChatFormatting f : values()) {
			if (f.code == c) return f;
		}
		return null;
	}

	@Nullable
	public static ChatFormatting m_126657_(@Nullable String name) {
		if (name == null) return null;
		for (ChatFormatting f : values()) {
			// Compares against lowercase names with underscores, so darkred gives null in this
			// stub, while Minecraft strips non-letters from both sides and accepts it.
			if (f.m_126666_().equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
		}
		return null;
	}

	@Nullable
	public static ChatFormatting getByName(@Nullable String name) {
		return m_126657_(name);
	}
}
