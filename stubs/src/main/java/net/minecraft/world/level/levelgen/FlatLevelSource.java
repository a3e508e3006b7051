// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** The generator of a flat world: its layers, bottom up. */
public class FlatLevelSource extends ChunkGenerator {
	private final FlatLevelGeneratorSettings settings;

	public FlatLevelSource(FlatLevelGeneratorSettings settings) {
		this.settings = settings;
	}

	public FlatLevelGeneratorSettings m_64191_() {
		return settings;
	}
}
