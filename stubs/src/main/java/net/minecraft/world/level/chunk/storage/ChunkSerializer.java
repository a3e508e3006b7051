// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkStatus;

/** Reads saved chunk data. */
public class ChunkSerializer {
	private ChunkSerializer() {
	}

	/** A saved chunk whose status is full is a level chunk; any other is a proto chunk. */
	public static ChunkStatus.ChunkType m_63485_(CompoundTag tag) {
		if (tag == null) return ChunkStatus.ChunkType.PROTOCHUNK;
		String status = tag.m_128461_("Status");
		return "full".equals(status) || "minecraft:full".equals(status) ? ChunkStatus.ChunkType.LEVELCHUNK : ChunkStatus.ChunkType.PROTOCHUNK;
	}
}
