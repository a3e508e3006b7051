// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the mob's head (and body) towards a point. */
public class LookControl {
	protected final Mob f_24937_;
	protected float f_24938_;
	protected float f_24939_;
	protected int f_186068_;
	protected double f_24941_;
	protected double f_24942_;
	protected double f_24943_;

	public LookControl(Mob mob) {
		this.f_24937_ = mob;
	}

	/** Looks at the entity's eyes. */
	public void m_148051_(Entity entity) {
		m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
	}

	public void m_24960_(Entity entity, float yMax, float xMax) {
		m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMax, xMax);
	}

	public void setLookAt(Entity entity, float yMax, float xMax) {
		m_24960_(entity, yMax, xMax);
	}

	public void m_24946_(double x, double y, double z) {
		m_24950_(x, y, z, 10.0F, 40.0F);
	}

	public void setLookAt(double x, double y, double z) {
		m_24946_(x, y, z);
	}

	public void m_24950_(double x, double y, double z, float yMax, float xMax) {
		this.f_24941_ = x;
		this.f_24942_ = y;
		this.f_24943_ = z;
		this.f_24938_ = yMax;
		this.f_24939_ = xMax;
		this.f_186068_ = 2;
	}

	/**
	 * Once the look lapses this stub leaves the head where it is; the game turns it back toward
	 * the body and clamps head yaw to it.
	 */
	public void m_8128_() {
		if (f_186068_ <= 0) return;
		--f_186068_;
		double dx = f_24941_ - f_24937_.m_20185_();
		double dy = f_24942_ - f_24937_.m_20188_();
		double dz = f_24943_ - f_24937_.m_20189_();
		float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
		float pitch = (float) (-(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI)));
		f_24937_.m_5616_(Mth.m_14148_(f_24937_.m_6080_(), yaw, f_24938_));
		f_24937_.m_146926_(Mth.m_14148_(f_24937_.m_146909_(), pitch, f_24939_));
	}

	public void tick() {
		m_8128_();
	}

}
