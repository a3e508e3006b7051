// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
	protected final Vec3 f_82445_;

	protected HitResult(Vec3 location) {
		this.f_82445_ = location;
	}

	public abstract Type m_6662_();

	public Type getType() {
		return m_6662_();
	}

	public Vec3 m_82450_() {
		return f_82445_;
	}

	public Vec3 getLocation() {
		return m_82450_();
	}

	public enum Type {
		MISS,
		BLOCK,
		ENTITY
	}
}
