// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
	protected int f_117950_ = -1;

	public void m_117960_(boolean blur, boolean mipmap) {
	}

	public int m_117963_() {
		if (f_117950_ == -1) {
			f_117950_ = TextureUtil.generateTextureId();
		}
		return f_117950_;
	}

	public int getId() {
		return m_117963_();
	}

	/**
	 * Only resets the id here; the game client also deletes the texture behind the old id.
	 */
	public void m_117964_() {
		f_117950_ = -1;
	}

	public abstract void m_6704_(ResourceManager manager) throws IOException;

	public void m_117966_() {
	}

	@Override
	public void close() {
	}
}
