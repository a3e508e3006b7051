// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.biome;

/** Climate sampling for biome placement; the stand-in samples nothing, so a sampler is only handed along. */
public class Climate {
	private Climate() {
	}

	/** The climate sampler of a world generator. */
	public static final class Sampler {
	}
}
