// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Navigation without path finding: the mob is steered straight at its target through its move control. */
public abstract class PathNavigation {
	protected final Mob f_26494_;
	@Nullable
	protected Path f_26496_;
	protected double f_26497_;
	@Nullable
	private Entity followed;

	/**
	 * The level is ignored here.
	 */
	public PathNavigation(Mob mob, Level level) {
		this.f_26494_ = mob;
	}

	@Nullable
	public Path m_7864_(BlockPos pos, int accuracy) {
		// Returns a one-node path without searching, so it never fails; Minecraft path-finds and
		// may return null.
		return new Path(pos.m_7949_(), true);
	}

	@Nullable
	public Path m_6570_(Entity entity, int accuracy) {
		return new Path(entity.m_20183_(), true);
	}

	@Nullable
	public Path m_26524_(double x, double y, double z, int accuracy) {
		return m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
	}

	public boolean m_26519_(double x, double y, double z, double speed) {
		this.followed = null;
		return m_26536_(m_26524_(x, y, z, 1), speed);
	}

	public boolean m_5624_(Entity entity, double speed) {
		this.followed = entity;
		return m_26536_(m_6570_(entity, 1), speed);
	}

	public boolean m_26536_(@Nullable Path path, double speed) {
		if (path == null) {
			this.f_26496_ = null;
			return false;
		}
		this.f_26496_ = path;
		this.f_26497_ = speed;
		steer();
		return true;
	}

	public void m_26517_(double speed) {
		this.f_26497_ = speed;
	}

	public void m_7638_() {
		if (m_26571_()) return;
		if (followed != null) {
			// Re-aims at the followed entity every tick; Minecraft keeps the path made when
			// following began.
			f_26496_ = followed.m_6084_() ? new Path(followed.m_20183_(), true) : null;
			if (f_26496_ == null) return;
		}
		BlockPos target = f_26496_.m_77406_();
		double dx = target.m_123341_() + 0.5 - f_26494_.m_20185_();
		double dz = target.m_123343_() + 0.5 - f_26494_.m_20189_();
		if (dx * dx + dz * dz < 0.5) {
			f_26496_.markDone();
			return;
		}
		steer();
	}

	public void tick() {
		m_7638_();
	}

	private void steer() {
		if (f_26496_ == null) return;
		BlockPos target = f_26496_.m_77406_();
		f_26494_.m_21566_().m_6849_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, f_26497_);
	}

	public boolean m_26571_() {
		return f_26496_ == null || f_26496_.m_77392_();
	}

	public void m_26573_() {
		this.f_26496_ = null;
		this.followed = null;
	}

	public void stop() {
		m_26573_();
	}

}
