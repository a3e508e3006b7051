// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

public class WalkAnimationState {
	private float speed;
	private float position;

	public void m_267771_(float speed) {
		this.speed = speed;
	}

	public void m_267566_(float movement, float factor) {
		this.speed += (Math.min(movement, 1.0F) - speed) * factor;
		this.position += speed;
	}

	public float m_267731_() {
		return speed;
	}

	public float m_267590_(float partialTick) {
		return position - speed * (1.0F - partialTick);
	}
}
