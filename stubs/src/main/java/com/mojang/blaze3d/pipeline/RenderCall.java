// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
	void m_83909_();
}
