// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
	protected final Vec3 f_82445_;

	protected HitResult(Vec3 location) {
		this.f_82445_ = location;
	}

	public double m_82448_(Entity entity) {
		double dx = f_82445_.f_82479_ - entity.m_20185_();
		double dy = f_82445_.f_82480_ - entity.m_20186_();
		double dz = f_82445_.f_82481_ - entity.m_20189_();
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceTo(Entity entity) {
		return m_82448_(entity);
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
