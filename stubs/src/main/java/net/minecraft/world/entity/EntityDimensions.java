// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
	public final float f_20377_;
	public final float f_20378_;
	public final float width;
	public final float height;
	public final boolean fixed;

	public EntityDimensions(float width, float height, boolean fixed) {
		this.f_20377_ = this.width = width;
		this.f_20378_ = this.height = height;
		this.fixed = fixed;
	}

	public AABB m_20393_(Vec3 pos) {
		return m_20384_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
	}

	public AABB m_20384_(double x, double y, double z) {
		float half = width / 2.0F;
		return new AABB(x - half, y, z - half, x + half, y + height, z + half);
	}

	public EntityDimensions m_20388_(float factor) {
		return m_20390_(factor, factor);
	}

	public EntityDimensions scale(float factor) {
		return m_20388_(factor);
	}

	public EntityDimensions m_20390_(float w, float h) {
		return !fixed && (w != 1.0F || h != 1.0F) ? m_20395_(width * w, height * h) : this;
	}

	public EntityDimensions scale(float w, float h) {
		return m_20390_(w, h);
	}

	public static EntityDimensions m_20395_(float width, float height) {
		return new EntityDimensions(width, height, false);
	}

	public static EntityDimensions m_20398_(float width, float height) {
		return new EntityDimensions(width, height, true);
	}

	public static EntityDimensions fixed(float width, float height) {
		return m_20398_(width, height);
	}

	@Override
	public String toString() {
		return "EntityDimensions w=" + width + ", h=" + height + ", fixed=" + fixed;
	}
}
