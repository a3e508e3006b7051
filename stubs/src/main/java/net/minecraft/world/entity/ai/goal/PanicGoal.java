// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
	protected final PathfinderMob f_25684_;
	protected final double f_25685_;
	protected double f_25686_;
	protected double f_25687_;
	protected double f_25688_;

	public PanicGoal(PathfinderMob mob, double speed) {
		this.f_25684_ = mob;
		this.f_25685_ = speed;
		m_7021_(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean m_8036_() {
		if (!m_202729_()) return false;
		var r = f_25684_.m_217043_();
		// Random x and z offset of -5 to 5 at the same height; Minecraft searches for a reachable
		// spot.
		this.f_25686_ = f_25684_.m_20185_() + r.m_188503_(11) - 5;
		this.f_25687_ = f_25684_.m_20186_();
		this.f_25688_ = f_25684_.m_20189_() + r.m_188503_(11) - 5;
		return true;
	}

	protected boolean m_202729_() {
		return f_25684_.m_21188_() != null || f_25684_.m_6060_();
	}

	@Override
	public void m_8056_() {
		f_25684_.m_21573_().m_26519_(f_25686_, f_25687_, f_25688_, f_25685_);
	}

	@Override
	public void m_8041_() {
	}

	@Override
	public boolean m_8045_() {
		return !f_25684_.m_21573_().m_26571_();
	}
}
