// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.texture.TextureManager;

/** How a group of particles is drawn: what is set up before them and done after; nothing, here. */
public interface ParticleRenderType {
	ParticleRenderType f_107430_ = new ParticleRenderType() {};
	ParticleRenderType f_107431_ = new ParticleRenderType() {};
	ParticleRenderType f_107433_ = new ParticleRenderType() {};

	default void m_6505_(BufferBuilder buffer, TextureManager textureManager) {
	}

	default void m_6294_(Tesselator tesselator) {
	}
}
