// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.state.BlockState;

/** One layer of a flat world: a block, so many blocks thick. */
public class FlatLayerInfo {
	private final BlockState state;
	private final int height;

	public FlatLayerInfo(int height, BlockState state) {
		this.height = height;
		this.state = state;
	}

	public int getHeight() {
		return height;
	}

	public BlockState getBlockState() {
		return state;
	}
}
