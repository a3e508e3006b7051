// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends AbstractHorse {
	private boolean trap;

	public SkeletonHorse(EntityType<? extends SkeletonHorse> type, Level level) {
		super(type, level);
	}

	public boolean isTrap() {
		return trap;
	}

}
