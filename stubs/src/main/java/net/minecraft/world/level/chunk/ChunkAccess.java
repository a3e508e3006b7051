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
	private long inhabitedTime;
	private final java.util.Map<Long, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = new java.util.HashMap<>();

	protected ChunkAccess(ChunkPos pos, @Nullable Level level) {
		this.f_187604_ = pos;
		this.level = level;
	}

	public ChunkPos m_7697_() {
		return f_187604_;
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

	/** The chunk's sections, bottom to top. */
	public LevelChunkSection[] m_7103_() {
		LevelChunkSection[] out = new LevelChunkSection[m_151559_()];
		for (int i = 0; i < out.length; i++) out[i] = new LevelChunkSection(level, f_187604_.m_45604_(), m_141937_() + i * 16, f_187604_.m_45605_());
		return out;
	}

	public LevelChunkSection m_183278_(int index) {
		return new LevelChunkSection(level, f_187604_.m_45604_(), m_141937_() + index * 16, f_187604_.m_45605_());
	}

	/** Positions of the block entities in this chunk. */
	public java.util.Set<BlockPos> m_5928_() {
		java.util.Set<BlockPos> out = new java.util.HashSet<>();
		if (level == null) return out;
		for (BlockPos p : level.blockPositions()) {
			if (p.m_123341_() >> 4 == f_187604_.f_45578_ && p.m_123343_() >> 4 == f_187604_.f_45579_ && level.m_7702_(p) != null) out.add(p);
		}
		return out;
	}

	/** Loads a block entity's saved data into the block entity at its position. */
	public void m_5604_(net.minecraft.nbt.CompoundTag tag) {
		if (level == null) return;
		BlockEntity be = level.m_7702_(new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z")));
		if (be != null) be.m_142466_(tag);
	}

	public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, Object> m_6633_() {
		return java.util.Map.of();
	}

	public boolean m_187678_() {
		return false;
	}

	public long m_6319_() {
		return inhabitedTime;
	}

	/** Sets the biome of every quart (4x4x4 blocks) of this chunk to the one the resolver picks. */
	public void m_183442_(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler) {
		int qx0 = f_187604_.f_45578_ << 2, qz0 = f_187604_.f_45579_ << 2;
		int qy0 = m_141937_() >> 2, qy1 = (m_141937_() + m_141928_()) >> 2;
		for (int qy = qy0; qy < qy1; qy++) {
			for (int qx = qx0; qx < qx0 + 4; qx++) {
				for (int qz = qz0; qz < qz0 + 4; qz++) {
					biomes.put(BlockPos.m_121882_(qx, qy, qz), resolver.m_203407_(qx, qy, qz, sampler));
				}
			}
		}
	}

	/** Stand-in use: the biome set for the quart holding the position, or null if none was set. */
	@Nullable
	public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biomeAt(BlockPos pos) {
		return biomes.get(BlockPos.m_121882_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2));
	}
}
