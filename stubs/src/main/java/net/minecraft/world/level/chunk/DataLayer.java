// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

/** The light levels of a 16x16x16 section, one nibble per block. */
public class DataLayer {
	private final byte[] data;

	public DataLayer(byte[] data) {
		this.data = data;
	}

	public DataLayer m_62569_() {
		return new DataLayer(data.clone());
	}
}
