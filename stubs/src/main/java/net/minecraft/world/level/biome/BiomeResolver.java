// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Picks the biome for a quart position (4x4x4 blocks). */
@FunctionalInterface
public interface BiomeResolver {
	Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
