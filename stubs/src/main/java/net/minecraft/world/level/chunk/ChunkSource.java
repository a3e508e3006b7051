// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/** Chunks of a level; every chunk is present (blocks live in the level), so each is made on request. */
public class ChunkSource implements AutoCloseable {
	protected final Level level;

	public ChunkSource(Level level) {
		this.level = level;
	}

	/** The level's chunk there (every chunk is loaded). */
	@Nullable
	public LevelChunk m_62227_(int x, int z, boolean load) {
		return level.m_6325_(x, z);
	}

	@Nullable
	public LevelChunk m_7131_(int x, int z) {
		return m_62227_(x, z, false);
	}

	@Nullable
	public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
		return m_62227_(x, z, load);
	}

	public boolean m_5563_(int x, int z) {
		return true;
	}

	public int m_8482_() {
		return 0;
	}

	public Level m_7653_() {
		return level;
	}

	@Override
	public void close() {
	}
}
