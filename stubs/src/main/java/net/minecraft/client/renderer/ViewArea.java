// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

/** The grid of sections around the camera: empty here, as nothing is built. */
public class ViewArea {
	public ChunkRenderDispatcher.RenderChunk[] f_110843_ = new ChunkRenderDispatcher.RenderChunk[0];

	public void m_110850_(double cameraX, double cameraZ) {
	}
}
