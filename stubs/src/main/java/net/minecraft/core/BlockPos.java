// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
	public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

	private static final int XZ_BITS = 26;
	private static final int Y_BITS = 12;
	private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
	private static final long Y_MASK = (1L << Y_BITS) - 1L;
	private static final int X_SHIFT = Y_BITS + XZ_BITS;
	private static final int Z_SHIFT = Y_BITS;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public BlockPos(Vec3i v) {
		this(v.m_123341_(), v.m_123342_(), v.m_123343_());
	}

	public static BlockPos m_274561_(double x, double y, double z) {
		return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
	}

	public static BlockPos containing(double x, double y, double z) {
		return m_274561_(x, y, z);
	}

	public static BlockPos m_274446_(Position p) {
		return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
	}

	public static long m_121882_(int x, int y, int z) {
		return (x & XZ_MASK) << X_SHIFT | (y & Y_MASK) | (z & XZ_MASK) << Z_SHIFT;
	}

	public static int m_121983_(long packed) {
		return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
	}

	public static int m_122008_(long packed) {
		return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
	}

	public static int m_122015_(long packed) {
		return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
	}

	public static BlockPos m_122022_(long packed) {
		return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed));
	}

	public static BlockPos of(long packed) {
		return m_122022_(packed);
	}

	public long m_121878_() {
		return m_121882_(m_123341_(), m_123342_(), m_123343_());
	}

	@Override
	public BlockPos m_7918_(int dx, int dy, int dz) {
		return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
	}

	@Override
	public BlockPos m_121955_(Vec3i o) {
		return m_7918_(o.m_123341_(), o.m_123342_(), o.m_123343_());
	}

	@Override
	public BlockPos m_7494_() {
		return m_121945_(Direction.UP);
	}

	@Override
	public BlockPos m_6630_(int n) {
		return m_5484_(Direction.UP, n);
	}

	@Override
	public BlockPos m_7495_() {
		return m_121945_(Direction.DOWN);
	}

	public BlockPos below() {
		return m_7495_();
	}

	@Override
	public BlockPos m_6625_(int n) {
		return m_5484_(Direction.DOWN, n);
	}

	public BlockPos below(int n) {
		return m_6625_(n);
	}

	public BlockPos m_122019_() {
		return m_121945_(Direction.SOUTH);
	}

	public BlockPos m_122020_(int n) {
		return m_5484_(Direction.SOUTH, n);
	}

	public BlockPos m_122024_() {
		return m_121945_(Direction.WEST);
	}

	public BlockPos m_122029_() {
		return m_121945_(Direction.EAST);
	}

	public BlockPos m_122030_(int n) {
		return m_5484_(Direction.EAST, n);
	}

	public BlockPos m_121945_(Direction d) {
		return new BlockPos(m_123341_() + d.m_122429_(), m_123342_() + d.m_122430_(), m_123343_() + d.m_122431_());
	}

	@Override
	public BlockPos m_5484_(Direction d, int n) {
		return n == 0 ? this : new BlockPos(m_123341_() + d.m_122429_() * n, m_123342_() + d.m_122430_() * n, m_123343_() + d.m_122431_() * n);
	}

	public BlockPos m_175288_(int y) {
		return new BlockPos(m_123341_(), y, m_123343_());
	}

	public BlockPos m_7949_() {
		return this;
	}

	/** Every position in the box between two corners (inclusive); the same mutable instance is handed out. */
	public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
		return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
				Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
	}

	public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
		return () -> new Iterator<>() {
			private final MutableBlockPos cursor = new MutableBlockPos();
			private int x = x0, y = y0, z = z0;
			private boolean done = x0 > x1 || y0 > y1 || z0 > z1;

			@Override
			public boolean hasNext() {
				return !done;
			}

			@Override
			public BlockPos next() {
				if (done) throw new NoSuchElementException();
				cursor.m_122178_(x, y, z);
				// The box is walked x fastest, then z, then y slowest: for corners (0,0,0) and
				// (1,1,1) the fourth position is (1,0,1). The game's iterator steps y before z, so
				// its fourth position is (1,1,0).
				if (++x > x1) {
					x = x0;
					if (++z > z1) {
						z = z0;
						if (++y > y1) done = true;
					}
				}
				return cursor;
			}
		};
	}

	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			this(0, 0, 0);
		}

		public MutableBlockPos(int x, int y, int z) {
			super(x, y, z);
		}

		@Override
		public BlockPos m_7918_(int dx, int dy, int dz) {
			return super.m_7918_(dx, dy, dz).m_7949_();
		}

		@Override
		public BlockPos m_5484_(Direction d, int n) {
			return super.m_5484_(d, n).m_7949_();
		}

		@Override
		public BlockPos m_7949_() {
			return new BlockPos(this);
		}

		public MutableBlockPos m_122178_(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}

		public MutableBlockPos m_122169_(double x, double y, double z) {
			return m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
		}

		public MutableBlockPos m_122188_(long packed) {
			return m_122178_(m_121983_(packed), m_122008_(packed), m_122015_(packed));
		}

		public MutableBlockPos m_122173_(Direction d) {
			return m_122175_(d, 1);
		}

		public MutableBlockPos move(Direction d) {
			return m_122173_(d);
		}

		public MutableBlockPos m_122175_(Direction d, int n) {
			return m_122178_(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
		}

		public MutableBlockPos m_122184_(int dx, int dy, int dz) {
			return m_122178_(x + dx, y + dy, z + dz);
		}

		public MutableBlockPos move(int dx, int dy, int dz) {
			return m_122184_(dx, dy, dz);
		}

		@Override
		public MutableBlockPos m_142448_(int y) {
			this.y = y;
			return this;
		}

		public MutableBlockPos setY(int y) {
			return m_142448_(y);
		}

	}
}
