// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
	@Nullable
	LightChunk m_6196_(int x, int z);

	BlockGetter m_7653_();
}
