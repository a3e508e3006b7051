// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {

	public final int f_45578_;
	public final int f_45579_;
	public final int x;
	public final int z;

	public ChunkPos(int x, int z) {
		this.f_45578_ = this.x = x;
		this.f_45579_ = this.z = z;
	}

	public ChunkPos(BlockPos pos) {
		this(SectionPos.m_123171_(pos.m_123341_()), SectionPos.m_123171_(pos.m_123343_()));
	}

	public ChunkPos(long packed) {
		this((int) packed, (int) (packed >> 32));
	}

	public static long m_45589_(int x, int z) {
		return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
	}

	public static long m_151388_(BlockPos pos) {
		return m_45589_(SectionPos.m_123171_(pos.m_123341_()), SectionPos.m_123171_(pos.m_123343_()));
	}

	public static int m_45592_(long packed) {
		return (int) (packed & 0xFFFFFFFFL);
	}

	public static int m_45602_(long packed) {
		return (int) (packed >>> 32 & 0xFFFFFFFFL);
	}

	public long m_45588_() {
		return m_45589_(x, z);
	}

	public int m_45604_() {
		return x << 4;
	}

	public int m_45605_() {
		return z << 4;
	}

	public int m_45608_() {
		return (x << 4) + 15;
	}

	public int m_45609_() {
		return (z << 4) + 15;
	}

	public int m_151390_() {
		// The game's middle block is offset 7, not 8.
		return (x << 4) + 8;
	}

	public int m_151393_() {
		return (z << 4) + 8;
	}

	public int m_45610_() {
		return x >> 5;
	}

	public int m_45612_() {
		return z >> 5;
	}

	public BlockPos m_45615_() {
		return new BlockPos(m_45604_(), 0, m_45605_());
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof ChunkPos c && x == c.x && z == c.z;
	}

	@Override
	public int hashCode() {
		// The game's hash XORs these two terms instead of weighting the first by 31.
		return 31 * (1664525 * x + 1013904223) + (1664525 * (z ^ -559038737) + 1013904223);
	}

	@Override
	public String toString() {
		return "[" + x + ", " + z + "]";
	}
}
