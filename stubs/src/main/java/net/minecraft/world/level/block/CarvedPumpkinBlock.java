// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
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

	/**
	 * Builds the golem the pumpkin tops: on two snow blocks a snow golem, on a T of iron blocks with empty lower corners
	 * an iron golem. The pattern's blocks are cleared and the golem stands on its base; a golem the world does not
	 * register is not built.
	 */
	private void m_51378_(Level level, BlockPos pos) {
		BlockPos body = pos.m_7495_(), base = body.m_7495_();
		if (is(level, body, "snow_block") && is(level, base, "snow_block")) {
			build(level, "snow_golem", base, pos, body, base);
			return;
		}
		if (!is(level, body, "iron_block") || !is(level, base, "iron_block")) return;
		for (Direction side : new Direction[]{Direction.EAST, Direction.SOUTH}) {
			BlockPos arm = body.m_121945_(side), other = body.m_121945_(side.m_122424_());
			if (is(level, arm, "iron_block") && is(level, other, "iron_block") && level.m_8055_(base.m_121945_(side)).m_60795_()
					&& level.m_8055_(base.m_121945_(side.m_122424_())).m_60795_()) {
				build(level, "iron_golem", base, pos, body, base, arm, other);
				return;
			}
		}
	}

	private static boolean is(Level level, BlockPos pos, String block) {
		Optional<Block> found = BuiltInRegistries.f_256975_.m_6612_(new ResourceLocation(block));
		return found.isPresent() && level.m_8055_(pos).m_60713_(found.get());
	}

	private static void build(Level level, String golem, BlockPos base, BlockPos... pattern) {
		Optional<net.minecraft.world.entity.EntityType<?>> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(golem));
		Entity entity = type.isPresent() ? type.get().m_20615_(level) : null;
		if (entity == null) return;
		for (BlockPos at : pattern) level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
		entity.m_7678_(base.m_123341_() + 0.5, base.m_123342_() + 0.05, base.m_123343_() + 0.5, 0.0F, 0.0F);
		level.m_7967_(entity);
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_51367_);
	}
}
