// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
	private boolean showArms;
	private boolean small;
	private boolean noBasePlate;
	private boolean marker;

	public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
		super(type, level);
	}

	public ArmorStand(Level level, double x, double y, double z) {
		this(EntityType.f_20529_, level);
		m_6034_(x, y, z);
	}

	public boolean m_31671_() {
		return showArms;
	}

	public void m_31675_(boolean showArms) {
		this.showArms = showArms;
	}

	public boolean m_31666_() {
		return small;
	}

	public void m_31603_(boolean small) {
		this.small = small;
	}

	public boolean m_31674_() {
		return noBasePlate;
	}

	public void m_31678_(boolean noBasePlate) {
		this.noBasePlate = noBasePlate;
	}

	public boolean m_31677_() {
		return marker;
	}

	public void m_31681_(boolean marker) {
		this.marker = marker;
	}

	@Override
	public boolean m_6087_() {
		return !marker && super.m_6087_();
	}
}
