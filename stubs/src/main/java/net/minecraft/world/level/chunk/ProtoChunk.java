// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A chunk still being generated; it keeps the saved entities that join the level when it is complete. */
public class ProtoChunk extends ChunkAccess {
	private final List<CompoundTag> entities = new ArrayList<>();

	public ProtoChunk(ChunkPos pos, @Nullable Level level) {
		super(pos, level);
	}

	public List<CompoundTag> m_63293_() {
		return entities;
	}
}
