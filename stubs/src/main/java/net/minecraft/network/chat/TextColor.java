// Stand-in for the game (Minecraft): an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
	private final int value;

	private TextColor(int value) {
		this.value = value & 0xFFFFFF;
	}

	public static TextColor m_131266_(int rgb) {
		return new TextColor(rgb);
	}

	/**
	 * A non-colour format gives white here, where the game gives null.
	 */
	public static TextColor m_131270_(ChatFormatting formatting) {
		Integer c = formatting.m_126665_();
		return new TextColor(c == null ? 0xFFFFFF : c);
	}

	public int m_131265_() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextColor t && t.value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("#%06X", value);
	}
}
