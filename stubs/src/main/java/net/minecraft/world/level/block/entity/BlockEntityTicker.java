// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {
	void m_155252_(Level level, BlockPos pos, BlockState state, T blockEntity);

	default void tick(Level level, BlockPos pos, BlockState state, T blockEntity) {
		m_155252_(level, pos, state, blockEntity);
	}
}
