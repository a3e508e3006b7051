// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The random state of a world generator; here only its climate sampler. */
public final class RandomState {
	private final Climate.Sampler sampler = new Climate.Sampler();

	public Climate.Sampler m_224579_() {
		return sampler;
	}
}
