// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

/** How the world is generated: here only its seed. */
public class WorldOptions {
	private final long seed;

	public WorldOptions(long seed) {
		this.seed = seed;
	}

	public long m_245499_() {
		return seed;
	}
}
