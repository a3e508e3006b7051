// Stand-in for Forge: a block's position and state at a moment, in a level.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {

	private final LevelAccessor level;
	private final BlockPos pos;
	private final BlockState state;

	public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) {
		this.level = level;
		this.pos = pos;
		this.state = state;
	}

	public LevelAccessor getLevel() {
		return level;
	}

	public BlockPos getPos() {
		return pos;
	}

	public BlockState getCurrentBlock() {
		return level.m_8055_(pos);
	}

	public BlockState getReplacedBlock() {
		return state;
	}
}
