// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-block-high slice of a chunk; its blocks are the level's blocks in that slice. */
public class LevelChunkSection {
	private final Level level;
	private final int baseX;
	private final int baseY;
	private final int baseZ;

	public LevelChunkSection(Level level, int baseX, int baseY, int baseZ) {
		this.level = level;
		this.baseX = baseX;
		this.baseY = baseY;
		this.baseZ = baseZ;
	}

	public BlockState m_62982_(int x, int y, int z) {
		return level == null ? Blocks.f_50016_.m_49966_() : level.m_8055_(new BlockPos(baseX + (x & 15), baseY + (y & 15), baseZ + (z & 15)));
	}

	public BlockState m_62986_(int x, int y, int z, BlockState state) {
		return m_62991_(x, y, z, state, true);
	}

	/**
	 * Here useLocks is ignored and the block is written into the level with flag 2, while the
	 * game's section keeps its own states.
	 */
	public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
		BlockPos pos = new BlockPos(baseX + (x & 15), baseY + (y & 15), baseZ + (z & 15));
		BlockState old = level.m_8055_(pos);
		level.m_7731_(pos, state, 2);
		return old;
	}

	public PalettedContainer<BlockState> m_63019_() {
		return new PalettedContainer<>(this::m_62982_);
	}

	public boolean m_188008_() {
		if (level == null) return true;
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) if (!m_62982_(x, y, z).m_60795_()) return false;
			}
		}
		return true;
	}

}
