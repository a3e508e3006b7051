// Stand-in for Forge: events about a chunk's saved data being read or written.
package net.minecraftforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkDataEvent extends ChunkEvent {

	/**
	 * This has no getter here, while Forge returns this tag from getData.
	 */
	private final CompoundTag data;

	public ChunkDataEvent(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
		super(chunk, level);
		this.data = data;
	}

	public static class Load extends ChunkDataEvent {

		public Load(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
			super(chunk, level, data);
		}
	}

	public static class Save extends ChunkDataEvent {

		public Save(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
			super(chunk, level, data);
		}
	}
}
