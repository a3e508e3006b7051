// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.lighting;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
	public static final LevelLightEngine f_75802_ = new LevelLightEngine(null, false, false);

	@Nullable
	private final LightChunkGetter chunkSource;
	private final boolean blockLight;
	private final boolean skyLight;

	public LevelLightEngine(@Nullable LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
		this.chunkSource = chunkSource;
		this.blockLight = blockLight;
		this.skyLight = skyLight;
	}

	public int m_9323_() {
		return 0;
	}
}
