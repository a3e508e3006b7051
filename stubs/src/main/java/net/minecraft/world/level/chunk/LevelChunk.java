// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
	public LevelChunk(Level level, ChunkPos pos) {
		super(pos, level);
	}

	/** Finds the blocks that give off light; light is not computed here. */
	public void m_284190_() {
	}

	public Level m_62953_() {
		return level;
	}

	public net.minecraft.nbt.CompoundTag writeCapsToNBT() {
		return new net.minecraft.nbt.CompoundTag();
	}
}
