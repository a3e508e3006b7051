// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** A path reduced to its target: mobs walk straight towards it. */
public class Path {
	private final BlockPos target;
	private final boolean reached;
	private boolean done;

	public Path(BlockPos target, boolean reached) {
		this.target = target;
		this.reached = reached;
	}

	public boolean m_77392_() {
		return done;
	}

	public void markDone() {
		this.done = true;
	}

	public BlockPos m_77406_() {
		return target;
	}

	public boolean m_77403_() {
		return reached;
	}

}
