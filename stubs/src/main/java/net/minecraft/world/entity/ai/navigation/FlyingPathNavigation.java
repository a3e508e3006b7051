// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
	public FlyingPathNavigation(Mob mob, Level level) {
		super(mob, level);
	}

	/**
	 * These three setters do nothing here, unlike Minecraft.
	 */
	public void m_26440_(boolean canOpenDoors) {
	}

	public void m_7008_(boolean canFloat) {
	}

	public void m_26443_(boolean canPassDoors) {
	}

}
