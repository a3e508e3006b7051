// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

public class SectionPos extends Vec3i {
	private SectionPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static SectionPos m_123173_(int x, int y, int z) {
		return new SectionPos(x, y, z);
	}

	public static SectionPos m_123196_(net.minecraft.world.level.ChunkPos chunk, int y) {
		return new SectionPos(chunk.f_45578_, y, chunk.f_45579_);
	}

	public static int m_123171_(int block) {
		return block >> 4;
	}

	public static int m_175552_(double block) {
		return (int) Math.floor(block) >> 4;
	}

	public static int m_235865_(double block) {
		return m_175552_(block);
	}

	public static long m_175568_(BlockPos pos) {
		return m_123209_(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_()));
	}

	public static long m_123209_(int x, int y, int z) {
		return ((long) x & 4194303L) << 42 | (long) y & 1048575L | ((long) z & 4194303L) << 20;
	}

	public long m_123252_() {
		return m_123209_(m_123341_(), m_123342_(), m_123343_());
	}
}
