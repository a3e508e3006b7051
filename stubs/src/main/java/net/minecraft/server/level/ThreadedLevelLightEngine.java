// Stand-in for the game (Minecraft): the server's light engine. Light is not computed here: every request is done at
// once.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
	/** Runs the light tasks: each at once. */
	private final net.minecraft.util.thread.ProcessorMailbox<Runnable> taskMailbox = new net.minecraft.util.thread.ProcessorMailbox<>(Runnable::run);

	public ThreadedLevelLightEngine(ServerChunkCache chunkSource) {
		super(null, true, true);
	}

	/** A section became empty or not. */
	public void m_6191_(SectionPos pos, boolean empty) {
	}

	/** The light at a block must be checked again. */
	public void m_7174_(BlockPos pos) {
	}

	public CompletableFuture<ChunkAccess> m_284138_(ChunkAccess chunk, boolean lighted) {
		return CompletableFuture.completedFuture(chunk);
	}

	public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean lighted) {
		return CompletableFuture.completedFuture(chunk);
	}

	/** Runs the queued light updates: there are none. */
	public void m_9409_() {
	}
}
