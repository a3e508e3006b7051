// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;

public class DropExperienceBlock extends Block {
	public DropExperienceBlock(Properties properties, IntProvider xpRange) {
		super(properties);
	}
}
