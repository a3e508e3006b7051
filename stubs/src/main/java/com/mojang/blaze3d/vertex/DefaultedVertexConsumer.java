// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

public abstract class DefaultedVertexConsumer implements VertexConsumer {
	protected boolean f_85824_;
	protected int f_85828_ = 255;

	@Override
	public void m_7404_(int r, int g, int b, int a) {
		f_85828_ = a;
		f_85824_ = true;
	}

	@Override
	public void m_141991_() {
		f_85824_ = false;
	}
}
