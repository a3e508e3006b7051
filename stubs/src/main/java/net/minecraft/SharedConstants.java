// Stand-in for the game (Minecraft): the game's version and which characters chat accepts.
package net.minecraft;

public class SharedConstants {
	private static final WorldVersion CURRENT = () -> "1.20.1";

	private SharedConstants() {
	}

	public static WorldVersion m_183709_() {
		return CURRENT;
	}

	public static boolean m_136188_(char c) {
		return c != '\u00a7' && c >= ' ' && c != 127;
	}
}
