// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class AbstractCandleBlock extends Block {
	public static final BooleanProperty f_151895_ = BlockStateProperties.f_61443_;

	protected AbstractCandleBlock(Properties properties) {
		super(properties);
	}
}
