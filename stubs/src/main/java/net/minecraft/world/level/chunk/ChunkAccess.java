// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of a level; its blocks are the level's blocks in that column. */
public abstract class ChunkAccess implements BlockGetter {
	protected final ChunkPos f_187604_;
	@Nullable
	protected final Level level;
	private boolean unsaved;

	protected ChunkAccess(ChunkPos pos, @Nullable Level level) {
		this.f_187604_ = pos;
		this.level = level;
	}

	public ChunkPos m_7697_() {
		return f_187604_;
	}

	public ChunkPos getPos() {
		return m_7697_();
	}

	@Override
	public BlockState m_8055_(BlockPos pos) {
		return level == null ? net.minecraft.world.level.block.Blocks.f_50016_.m_49966_() : level.m_8055_(pos);
	}

	@Nullable
	public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
		if (level == null) return null;
		BlockState old = level.m_8055_(pos);
		level.m_7731_(pos, state, 3);
		return old;
	}

	@Nullable
	@Override
	public BlockEntity m_7702_(BlockPos pos) {
		return level == null ? null : level.m_7702_(pos);
	}

	public void m_8092_(boolean unsaved) {
		this.unsaved = unsaved;
	}

	public void setUnsaved(boolean unsaved) {
		m_8092_(unsaved);
	}

	public boolean m_6344_() {
		return unsaved;
	}

	@Override
	public int m_141937_() {
		return level == null ? -64 : level.m_141937_();
	}

	@Override
	public int m_141928_() {
		return level == null ? 384 : level.m_141928_();
	}

	public int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
		return level == null ? m_141937_() : level.m_6924_(type, f_187604_.m_45604_() + (x & 15), f_187604_.m_45605_() + (z & 15)) - 1;
	}

	public ChunkStatus m_6415_() {
		return ChunkStatus.f_62326_;
	}
}
