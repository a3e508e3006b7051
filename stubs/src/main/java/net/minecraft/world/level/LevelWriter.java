// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
	boolean m_7731_(BlockPos pos, BlockState state, int flags);

	default boolean setBlock(BlockPos pos, BlockState state, int flags) {
		return m_7731_(pos, state, flags);
	}

	boolean m_7471_(BlockPos pos, boolean moving);

	default boolean removeBlock(BlockPos pos, boolean moving) {
		return m_7471_(pos, moving);
	}

	default boolean m_46961_(BlockPos pos, boolean drop) {
		return m_7740_(pos, drop, null, 512);
	}

	default boolean destroyBlock(BlockPos pos, boolean drop) {
		return m_46961_(pos, drop);
	}

	default boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity entity) {
		return m_7740_(pos, drop, entity, 512);
	}

	boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity entity, int recursion);

	default boolean m_7967_(Entity entity) {
		return false;
	}

	default boolean addFreshEntity(Entity entity) {
		return m_7967_(entity);
	}
}
