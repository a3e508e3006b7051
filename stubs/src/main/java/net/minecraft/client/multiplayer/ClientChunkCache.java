// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's chunks: those of the world stand-in (every chunk present), and the view centre set on it. */
public class ClientChunkCache extends ChunkSource {
	private int centerX;
	private int centerZ;

	public ClientChunkCache(ClientLevel level) {
		super(level);
	}

	@Override
	public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
		return m_62227_(x, z, load);
	}

	public void m_104459_(int x, int z) {
		this.centerX = x;
		this.centerZ = z;
	}
}
