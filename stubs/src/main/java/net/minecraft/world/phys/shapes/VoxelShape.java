// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape made of boxes (block-local coordinates 0..1). */
public class VoxelShape {
	private final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) {
		this.boxes = List.copyOf(boxes);
	}

	public boolean m_83281_() {
		return boxes.isEmpty();
	}

	public boolean isEmpty() {
		return m_83281_();
	}

	public double m_83288_(Direction.Axis axis) {
		double v = Double.POSITIVE_INFINITY;
		for (AABB b : boxes) v = Math.min(v, b.m_82340_(axis));
		return v;
	}

	public double m_83297_(Direction.Axis axis) {
		double v = Double.NEGATIVE_INFINITY;
		for (AABB b : boxes) v = Math.max(v, b.m_82374_(axis));
		return v;
	}

	public double max(Direction.Axis axis) {
		return m_83297_(axis);
	}

	/**
	 * Returns this shape unchanged, while the game's version rebuilds it with merged boxes.
	 */
	public VoxelShape m_83296_() {
		return this;
	}

	public AABB m_83215_() {
		if (m_83281_()) throw new UnsupportedOperationException("No bounds for empty shape.");
		return new AABB(m_83288_(Direction.Axis.X), m_83288_(Direction.Axis.Y), m_83288_(Direction.Axis.Z),
				m_83297_(Direction.Axis.X), m_83297_(Direction.Axis.Y), m_83297_(Direction.Axis.Z));
	}

	/**
	 * Returns the stored unmodifiable list, while the game builds a new list.
	 */
	public List<AABB> m_83299_() {
		return boxes;
	}

	public VoxelShape m_83216_(double x, double y, double z) {
		return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList());
	}

	public VoxelShape move(double x, double y, double z) {
		return m_83216_(x, y, z);
	}

	@Override
	public String toString() {
		return "VoxelShape" + boxes;
	}
}
