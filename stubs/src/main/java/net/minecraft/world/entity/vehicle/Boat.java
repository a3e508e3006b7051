// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
	/** Where the boat is moving to (x, z), as last sent. */
	private double f_38268_;
	private double f_38270_;

	public Boat(EntityType<? extends Boat> type, Level level) {
		super(type, level);
		this.f_19811_ = true;
	}

	@Override
	public boolean m_6087_() {
		return !m_213877_();
	}

	/** Moves to the position sent; it is kept as the boat's target. */
	@Override
	public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
		this.f_38268_ = x;
		this.f_38270_ = z;
		super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
	}
}
