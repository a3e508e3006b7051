// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
	public final double f_82288_;
	public final double f_82289_;
	public final double f_82290_;
	public final double f_82291_;
	public final double f_82292_;
	public final double f_82293_;
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.f_82288_ = this.minX = Math.min(x1, x2);
		this.f_82289_ = this.minY = Math.min(y1, y2);
		this.f_82290_ = this.minZ = Math.min(z1, z2);
		this.f_82291_ = this.maxX = Math.max(x1, x2);
		this.f_82292_ = this.maxY = Math.max(y1, y2);
		this.f_82293_ = this.maxZ = Math.max(z1, z2);
	}

	public AABB(BlockPos pos) {
		this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
	}

	public AABB(BlockPos a, BlockPos b) {
		this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
	}

	public AABB(Vec3 a, Vec3 b) {
		this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
	}

	public double m_82340_(net.minecraft.core.Direction.Axis axis) {
		return axis.m_6150_(minX, minY, minZ);
	}

	public double m_82374_(net.minecraft.core.Direction.Axis axis) {
		return axis.m_6150_(maxX, maxY, maxZ);
	}

	public AABB m_82363_(double x, double y, double z) {
		double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
		if (x < 0.0) x0 += x; else if (x > 0.0) x1 += x;
		if (y < 0.0) y0 += y; else if (y > 0.0) y1 += y;
		if (z < 0.0) z0 += z; else if (z > 0.0) z1 += z;
		return new AABB(x0, y0, z0, x1, y1, z1);
	}

	public AABB m_82369_(Vec3 v) {
		return m_82363_(v.x, v.y, v.z);
	}

	public AABB m_82377_(double x, double y, double z) {
		return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
	}

	public AABB m_82400_(double v) {
		return m_82377_(v, v, v);
	}

	public AABB m_82367_(AABB o) {
		return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ), Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
	}

	public AABB m_82386_(double x, double y, double z) {
		return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
	}

	public AABB move(double x, double y, double z) {
		return m_82386_(x, y, z);
	}

	public AABB m_82338_(BlockPos pos) {
		return m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
	}

	public AABB m_82383_(Vec3 v) {
		return m_82386_(v.x, v.y, v.z);
	}

	public AABB move(Vec3 v) {
		return m_82383_(v);
	}

	public boolean m_82381_(AABB o) {
		return m_82314_(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
	}

	public boolean m_82314_(double x0, double y0, double z0, double x1, double y1, double z1) {
		return minX < x1 && maxX > x0 && minY < y1 && maxY > y0 && minZ < z1 && maxZ > z0;
	}

	public boolean m_82390_(Vec3 v) {
		return m_82393_(v.x, v.y, v.z);
	}

	public boolean contains(Vec3 v) {
		return m_82390_(v);
	}

	public boolean m_82393_(double x, double y, double z) {
		return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
	}

	public boolean contains(double x, double y, double z) {
		return m_82393_(x, y, z);
	}

	public double m_82309_() {
		return (m_82362_() + m_82376_() + m_82385_()) / 3.0;
	}

	public double getSize() {
		return m_82309_();
	}

	public double m_82362_() {
		return maxX - minX;
	}

	public double m_82376_() {
		return maxY - minY;
	}

	public double m_82385_() {
		return maxZ - minZ;
	}

	public AABB m_82406_(double v) {
		return m_82400_(-v);
	}

	/** Where the segment from a to b first enters this box, if it does. */
	public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
		// A start inside the box gives the start itself here, since tMin stays 0, while the game's
		// clip finds no face to enter and gives empty.
		double tMin = 0.0, tMax = 1.0;
		double[] p0 = {from.x, from.y, from.z};
		double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
		double[] lo = {minX, minY, minZ};
		double[] hi = {maxX, maxY, maxZ};
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d[i]) < 1.0E-12) {
				if (p0[i] < lo[i] || p0[i] > hi[i]) return Optional.empty();
			} else {
				double t1 = (lo[i] - p0[i]) / d[i];
				double t2 = (hi[i] - p0[i]) / d[i];
				if (t1 > t2) {
					double t = t1;
					t1 = t2;
					t2 = t;
				}
				tMin = Math.max(tMin, t1);
				tMax = Math.min(tMax, t2);
				if (tMin > tMax) return Optional.empty();
			}
		}
		return Optional.of(new Vec3(from.x + d[0] * tMin, from.y + d[1] * tMin, from.z + d[2] * tMin));
	}

	public double m_272282_(Vec3 v) {
		double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0);
		double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0);
		double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0);
		return dx * dx + dy * dy + dz * dz;
	}

	public Vec3 m_82399_() {
		return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
	}

	public Vec3 getCenter() {
		return m_82399_();
	}

	@Override
	public boolean equals(Object o) {
		// Compares with ==, so 0.0 and -0.0 match and NaN never does, unlike the game, which uses
		// Double.compare.
		if (this == o) return true;
		if (!(o instanceof AABB b)) return false;
		return minX == b.minX && minY == b.minY && minZ == b.minZ && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
	}

	@Override
	public String toString() {
		return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
	}
}
