// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
	private final Level level;
	private final Direction pushDirection;
	private final List<BlockPos> toPush = new ArrayList<>();
	private final List<BlockPos> toDestroy = new ArrayList<>();

	public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
		this.level = level;
		this.pushDirection = extending ? pistonDirection : pistonDirection.m_122424_();
	}

	/**
	 * Always true, with both lists left empty; the game collects the blocks to move and can fail.
	 */
	public boolean m_60422_() {
		return true;
	}

	public Direction m_155942_() {
		return pushDirection;
	}

	public List<BlockPos> m_60436_() {
		return toPush;
	}

	public List<BlockPos> m_60437_() {
		return toDestroy;
	}
}
