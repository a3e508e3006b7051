// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.shaders;

public class BlendMode {
	public BlendMode() {
		this(1, 0, 32774);
	}

	public BlendMode(int src, int dst, int func) {
	}

	public void m_85526_() {
	}

	public void apply() {
		m_85526_();
	}
}
