// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.particle;

public interface ParticleRenderType {
	ParticleRenderType f_107430_ = new ParticleRenderType() {};
	ParticleRenderType f_107431_ = new ParticleRenderType() {};
	ParticleRenderType f_107433_ = new ParticleRenderType() {};
}
