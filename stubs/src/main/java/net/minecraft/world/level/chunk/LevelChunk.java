// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
	public LevelChunk(Level level, ChunkPos pos) {
		super(pos, level);
	}

	public Level m_62953_() {
		return level;
	}

	public Level getLevel() {
		return m_62953_();
	}

	public net.minecraft.nbt.CompoundTag writeCapsToNBT() {
		return new net.minecraft.nbt.CompoundTag();
	}
}
