// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
	private final MultiBufferSource.BufferSource bufferSource;

	public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
		this.bufferSource = bufferSource;
	}

	@Override
	public VertexConsumer m_6299_(RenderType type) {
		return bufferSource.m_6299_(type);
	}
}
