// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture made from an image the mod fills; kept in memory. */
public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;

	public DynamicTexture(NativeImage pixels) {
		this.pixels = pixels;
	}

	public DynamicTexture(int width, int height, boolean calloc) {
		this.pixels = new NativeImage(width, height, calloc);
	}

	@Override
	public void m_6704_(ResourceManager manager) {
	}

	public void m_117985_() {
	}

	public NativeImage m_117991_() {
		return pixels;
	}

	@Override
	public void close() {
		if (pixels != null) {
			pixels.close();
			pixels = null;
		}
	}
}
