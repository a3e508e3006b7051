// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

/** Builds the sections of the world for drawing: nothing is built here. */
public class ChunkRenderDispatcher {
	/** One 16-block section to draw, at its origin. */
	public class RenderChunk {
		private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos();

		public BlockPos m_112839_() {
			return origin;
		}
	}
}
