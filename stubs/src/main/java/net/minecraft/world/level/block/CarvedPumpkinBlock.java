// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class CarvedPumpkinBlock extends HorizontalDirectionalBlock {
	public static final DirectionProperty f_51367_ = HorizontalDirectionalBlock.f_54117_;

	public CarvedPumpkinBlock(Properties properties) {
		super(properties);
		m_49959_(m_49965_().m_61090_().m_61124_(f_51367_, Direction.NORTH));
	}

	/** A carved pumpkin placed: a golem is built if the blocks under it form one. */
	@Override
	public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		if (!oldState.m_60713_(state.m_60734_())) m_51378_(level, pos);
	}

	/** Builds the golem the pumpkin tops; the stand-in world registers no golem, so none is built. */
	private void m_51378_(Level level, BlockPos pos) {
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_51367_);
	}
}
