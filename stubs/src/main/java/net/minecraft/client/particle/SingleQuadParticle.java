// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
	protected float f_107663_ = 0.1F;

	protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
		super(level, x, y, z, dx, dy, dz);
	}

	/**
	 * Draws nothing here; the game emits a camera-facing quad.
	 */
	@Override
	public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
	}

}
