// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage;

/** The number of the format the game's saved data is written in. */
public class DataVersion {
	private final int version;

	public DataVersion(int version) {
		this.version = version;
	}

	public int m_193006_() {
		return version;
	}
}
