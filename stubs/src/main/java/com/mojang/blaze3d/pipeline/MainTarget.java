// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
	public MainTarget(int width, int height) {
		super(true);
		m_83941_(width, height, false);
	}
}
