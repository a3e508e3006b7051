// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Moves the mob in a straight line towards the wanted position. */
public class MoveControl {
	protected final Mob f_24974_;
	protected double f_24975_;
	protected double f_24976_;
	protected double f_24977_;
	protected double f_24978_;
	protected Operation f_24981_ = Operation.WAIT;

	public MoveControl(Mob mob) {
		this.f_24974_ = mob;
	}

	public void m_6849_(double x, double y, double z, double speed) {
		this.f_24975_ = x;
		this.f_24976_ = y;
		this.f_24977_ = z;
		this.f_24978_ = speed;
		if (f_24981_ != Operation.JUMPING) this.f_24981_ = Operation.MOVE_TO;
	}

	/**
	 * Both arguments are ignored here, unlike Minecraft.
	 */
	public void m_24988_(float forward, float strafe) {
		this.f_24981_ = Operation.STRAFE;
	}

	/**
	 * Sets the position directly by up to speed times the f_22279_ attribute per call; Minecraft
	 * sets walking speed and turns the mob instead.
	 */
	public void m_8126_() {
		if (f_24981_ != Operation.MOVE_TO) return;
		Vec3 to = new Vec3(f_24975_ - f_24974_.m_20185_(), (moveVertically() ? f_24976_ - f_24974_.m_20186_() : 0.0), f_24977_ - f_24974_.m_20189_());
		double dist = to.m_82553_();
		if (dist < 0.05) {
			this.f_24981_ = Operation.WAIT;
			return;
		}
		double step = Math.min(dist, f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
		Vec3 move = to.m_82490_(step / dist);
		f_24974_.m_146922_(Mth.m_14177_((float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * (180.0 / Math.PI)) - 90.0F));
		f_24974_.m_6034_(f_24974_.m_20185_() + move.f_82479_, f_24974_.m_20186_() + move.f_82480_, f_24974_.m_20189_() + move.f_82481_);
	}

	public void tick() {
		m_8126_();
	}

	protected boolean moveVertically() {
		return false;
	}

	public enum Operation {
		WAIT,
		MOVE_TO,
		STRAFE,
		JUMPING
	}
}
