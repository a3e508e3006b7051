// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
	public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);

	protected int x;
	protected int y;
	protected int z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int m_123341_() {
		return x;
	}

	public int getX() {
		return x;
	}

	public int m_123342_() {
		return y;
	}

	public int getY() {
		return y;
	}

	public int m_123343_() {
		return z;
	}

	public int getZ() {
		return z;
	}

	protected Vec3i m_142448_(int y) {
		this.y = y;
		return this;
	}

	public Vec3i m_7918_(int dx, int dy, int dz) {
		return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
	}

	public Vec3i m_121955_(Vec3i o) {
		return m_7918_(o.m_123341_(), o.m_123342_(), o.m_123343_());
	}

	public Vec3i m_7494_() {
		return m_6630_(1);
	}

	public Vec3i m_6630_(int n) {
		return m_5484_(Direction.UP, n);
	}

	public Vec3i m_7495_() {
		return m_6625_(1);
	}

	public Vec3i m_6625_(int n) {
		return m_5484_(Direction.DOWN, n);
	}

	public Vec3i m_5484_(Direction d, int n) {
		return n == 0 ? this : new Vec3i(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
	}

	public double m_123331_(Vec3i o) {
		return m_203198_(o.m_123341_(), o.m_123342_(), o.m_123343_());
	}

	public double m_203193_(Position p) {
		return m_203202_(p.m_7096_(), p.m_7098_(), p.m_7094_());
	}

	/** Squared distance from the centre of this block to a point. */
	public double m_203202_(double px, double py, double pz) {
		double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
		return dx * dx + dy * dy + dz * dz;
	}

	/** Squared distance from this corner to a point. */
	public double m_203198_(double px, double py, double pz) {
		double dx = x - px, dy = y - py, dz = z - pz;
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Vec3i v)) return false;
		return x == v.m_123341_() && y == v.m_123342_() && z == v.m_123343_();
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public int compareTo(Vec3i o) {
		if (y != o.m_123342_()) return Integer.compare(y, o.m_123342_());
		if (z != o.m_123343_()) return Integer.compare(z, o.m_123343_());
		return Integer.compare(x, o.m_123341_());
	}

	public String m_123344_() {
		return x + ", " + y + ", " + z;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
	}
}
