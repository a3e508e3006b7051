// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
	private boolean canOpenDoors;
	private boolean canFloat;
	private boolean canPassDoors;

	public FlyingPathNavigation(Mob mob, Level level) {
		super(mob, level);
	}

	public void m_26440_(boolean canOpenDoors) {
		this.canOpenDoors = canOpenDoors;
	}

	public void setCanOpenDoors(boolean canOpenDoors) {
		m_26440_(canOpenDoors);
	}

	public void m_7008_(boolean canFloat) {
		this.canFloat = canFloat;
	}

	public void setCanFloat(boolean canFloat) {
		m_7008_(canFloat);
	}

	public void m_26443_(boolean canPassDoors) {
		this.canPassDoors = canPassDoors;
	}

	public void setCanPassDoors(boolean canPassDoors) {
		m_26443_(canPassDoors);
	}

	@Override
	public boolean m_6342_(BlockPos pos) {
		return true;
	}
}
