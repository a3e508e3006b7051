// Stand-in for the game (Minecraft): the game's version and which characters chat accepts.
package net.minecraft;

public class SharedConstants {
	private static final WorldVersion CURRENT = new WorldVersion() {
		@Override
		public String m_132493_() {
			return "1.20.1";
		}

		@Override
		public net.minecraft.world.level.storage.DataVersion m_183476_() {
			return new net.minecraft.world.level.storage.DataVersion(3465);
		}
	};

	private SharedConstants() {
	}

	public static WorldVersion m_183709_() {
		return CURRENT;
	}

	public static boolean m_136188_(char c) {
		return c != '\u00a7' && c >= ' ' && c != 127;
	}
}
