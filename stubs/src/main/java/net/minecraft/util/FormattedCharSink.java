// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
	boolean m_6411_(int position, Style style, int codePoint);
}
