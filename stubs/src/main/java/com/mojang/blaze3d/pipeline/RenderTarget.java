// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class RenderTarget {
	public int f_83915_;
	public int f_83916_;
	public final boolean f_83919_;
	public int f_83920_;
	protected int f_83923_;
	protected int f_83924_;
	private final float[] clearColor = {1.0F, 1.0F, 1.0F, 0.0F};
	private boolean stencil;

	public RenderTarget(boolean useDepth) {
		this.f_83919_ = useDepth;
	}

	/**
	 * Only records the size and, while the framebuffer id is 0, takes ids from the stub's counter;
	 * unlike the game's class, no GPU buffers are built.
	 */
	public void m_83941_(int width, int height, boolean onOsx) {
		this.f_83915_ = width;
		this.f_83916_ = height;
		if (f_83920_ == 0) {
			f_83920_ = GlStateManager.glGenFramebuffers();
			f_83923_ = GlStateManager._genTexture();
			f_83924_ = f_83919_ ? GlStateManager._genTexture() : 0;
		}
	}

	public void m_83930_() {
		f_83920_ = 0;
		f_83923_ = 0;
		f_83924_ = 0;
	}

	public void m_83945_(RenderTarget other) {
	}

	public void m_83936_(int filterMode) {
	}

	public void m_83947_(boolean setViewport) {
		GlStateManager._glBindFramebuffer(36160, f_83920_);
	}

	public void m_83931_(float r, float g, float b, float a) {
		clearColor[0] = r;
		clearColor[1] = g;
		clearColor[2] = b;
		clearColor[3] = a;
	}

	public void m_83954_(boolean onOsx) {
	}

	public void clear(boolean onOsx) {
		m_83954_(onOsx);
	}

	public int m_83975_() {
		return f_83923_;
	}

	public int m_83980_() {
		return f_83924_;
	}

	public boolean isStencilEnabled() {
		return stencil;
	}

	public void enableStencil() {
		stencil = true;
	}
}
