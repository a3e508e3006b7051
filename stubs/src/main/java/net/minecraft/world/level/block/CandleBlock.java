// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CandleBlock extends AbstractCandleBlock implements SimpleWaterloggedBlock {
	public static final IntegerProperty f_152790_ = BlockStateProperties.f_155994_;
	public static final BooleanProperty f_152791_ = AbstractCandleBlock.f_151895_;
	public static final BooleanProperty f_152792_ = BlockStateProperties.f_61362_;

	/**
	 * No default state is set here, unlike the game, which starts a candle as one unlit,
	 * unwaterlogged candle.
	 */
	public CandleBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_152790_, f_152791_, f_152792_);
	}
}
