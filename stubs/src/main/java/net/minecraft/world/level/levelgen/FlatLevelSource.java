// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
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

	/** Lays the layers in the chunk, bottom up from the level's lowest block. */
	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
		int y = chunk.m_141937_();
		int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
		for (FlatLayerInfo layer : settings.m_70401_()) {
			for (int i = 0; i < layer.getHeight(); i++, y++) {
				if (layer.getBlockState().m_60795_()) continue;
				for (int x = 0; x < 16; x++) {
					for (int z = 0; z < 16; z++) chunk.m_6978_(new BlockPos(x0 + x, y, z0 + z), layer.getBlockState(), false);
				}
			}
		}
		return CompletableFuture.completedFuture(chunk);
	}
}
