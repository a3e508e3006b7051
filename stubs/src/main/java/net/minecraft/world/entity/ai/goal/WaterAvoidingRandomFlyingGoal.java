// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
	public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speed) {
		super(mob, speed);
	}

	@Nullable
	@Override
	protected Vec3 m_7037_() {
		// Random box offset; Minecraft picks a spot ahead of the mob.
		var r = f_25725_.m_217043_();
		return f_25725_.m_20182_().m_82520_(r.m_188503_(17) - 8, r.m_188503_(7) - 3, r.m_188503_(17) - 8);
	}
}
