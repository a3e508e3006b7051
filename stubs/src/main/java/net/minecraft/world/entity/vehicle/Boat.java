// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
	public Boat(EntityType<? extends Boat> type, Level level) {
		super(type, level);
		this.f_19811_ = true;
	}

	@Override
	public boolean m_6087_() {
		return !m_213877_();
	}
}
