// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;

/** The world renderer: its render targets exist; nothing is drawn. */
public class LevelRenderer implements AutoCloseable {
	private final Minecraft minecraft;

	public LevelRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public RenderTarget m_109818_() {
		return null;
	}

	public RenderTarget m_109828_() {
		return null;
	}

	@Override
	public void close() {
	}
}
