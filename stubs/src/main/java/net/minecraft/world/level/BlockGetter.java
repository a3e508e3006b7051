// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
	@Nullable
	BlockEntity m_7702_(BlockPos pos);

	BlockState m_8055_(BlockPos pos);

	default BlockState getBlockState(BlockPos pos) {
		return m_8055_(pos);
	}

	default FluidState m_6425_(BlockPos pos) {
		return m_8055_(pos).m_60819_();
	}

	default FluidState getFluidState(BlockPos pos) {
		return m_6425_(pos);
	}

	/**
	 * Fixed defaults here; in the game each getter reports its own height and bottom.
	 */
	default int m_141928_() {
		return 384;
	}

	default int m_141937_() {
		return -64;
	}

	default int m_151558_() {
		return m_141937_() + m_141928_();
	}

	default boolean m_151562_(int y) {
		return y < m_141937_() || y >= m_151558_();
	}

	default int m_151559_() {
		return m_141928_() >> 4;
	}

	default int m_151564_(int y) {
		return (y >> 4) - (m_141937_() >> 4);
	}

	default int m_151566_(int sectionY) {
		return sectionY - (m_141937_() >> 4);
	}

	/** The section Y of a section index (index 0 is the lowest section). */
	default int m_151568_(int sectionIndex) {
		return sectionIndex + (m_141937_() >> 4);
	}

	/** Walks the segment block by block and returns the first block (or fluid) the context stops at. */
	default net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
		net.minecraft.world.phys.Vec3 from = context.m_45702_();
		net.minecraft.world.phys.Vec3 to = context.m_45693_();
		net.minecraft.world.phys.Vec3 delta = to.m_82546_(from);
		double length = delta.m_82553_();
		if (length < 1.0E-7) return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
		// Samples eight points per block, so a corner clipped between samples is missed; the game
		// steps exactly from cell to cell.
		int steps = (int) Math.ceil(length * 8.0);
		BlockPos last = null;
		for (int i = 0; i <= steps; i++) {
			net.minecraft.world.phys.Vec3 p = from.m_82549_(delta.m_82490_((double) i / steps));
			BlockPos pos = BlockPos.m_274446_(p);
			if (pos.equals(last)) continue;
			last = pos;
			BlockState state = m_8055_(pos);
			if (!context.block().stopsAt(state) && !context.fluid().m_45733_(state.m_60819_())) continue;
			// Hits the whole cell; the game tests the block's chosen shape and the fluid's shape.
			net.minecraft.world.phys.AABB cell = new net.minecraft.world.phys.AABB(pos);
			net.minecraft.world.phys.Vec3 hit = cell.m_82371_(from, to).orElse(p);
			net.minecraft.world.phys.Vec3 back = from.m_82546_(hit);
			net.minecraft.core.Direction face = back.m_82556_() < 1.0E-12 ? net.minecraft.core.Direction.m_122366_(-delta.f_82479_, -delta.f_82480_, -delta.f_82481_)
					: faceOf(cell, hit, delta);
			return new net.minecraft.world.phys.BlockHitResult(hit, face, pos, cell.m_82390_(from));
		}
		// The game's miss faces from minus to, the opposite way.
		return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_), BlockPos.m_274446_(to));
	}

	default net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
		return m_45547_(context);
	}

	private static net.minecraft.core.Direction faceOf(net.minecraft.world.phys.AABB cell, net.minecraft.world.phys.Vec3 hit, net.minecraft.world.phys.Vec3 delta) {
		double eps = 1.0E-6;
		if (Math.abs(hit.f_82479_ - cell.f_82288_) < eps && delta.f_82479_ > 0) return net.minecraft.core.Direction.WEST;
		if (Math.abs(hit.f_82479_ - cell.f_82291_) < eps && delta.f_82479_ < 0) return net.minecraft.core.Direction.EAST;
		if (Math.abs(hit.f_82480_ - cell.f_82289_) < eps && delta.f_82480_ > 0) return net.minecraft.core.Direction.DOWN;
		if (Math.abs(hit.f_82480_ - cell.f_82292_) < eps && delta.f_82480_ < 0) return net.minecraft.core.Direction.UP;
		if (Math.abs(hit.f_82481_ - cell.f_82290_) < eps && delta.f_82481_ > 0) return net.minecraft.core.Direction.NORTH;
		if (Math.abs(hit.f_82481_ - cell.f_82293_) < eps && delta.f_82481_ < 0) return net.minecraft.core.Direction.SOUTH;
		return net.minecraft.core.Direction.m_122366_(-delta.f_82479_, -delta.f_82480_, -delta.f_82481_);
	}

	default boolean m_151570_(BlockPos pos) {
		return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
	}
}
