// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post-processing chain: keeps its name and screen size; runs no pass. */
public class PostChain implements AutoCloseable {
	private final RenderTarget screenTarget;
	private final String name;
	private int width;
	private int height;

	public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget, ResourceLocation location) throws IOException {
		this.screenTarget = screenTarget;
		this.name = location.toString();
		this.width = screenTarget.f_83915_;
		this.height = screenTarget.f_83916_;
	}

	public void m_110025_(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void m_110023_(float partialTick) {
	}

	public RenderTarget m_110036_(String targetName) {
		return screenTarget;
	}

	@Override
	public void close() {
	}
}
