// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public abstract class PathfinderMob extends Mob {
	protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}

	public float m_5610_(BlockPos pos, LevelReader level) {
		return 0.0F;
	}

	public boolean m_21691_() {
		return !m_21573_().m_26571_();
	}
}
