// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
	private final Fluid fluid;
	private final boolean source;

	public FluidState(Fluid fluid, boolean source) {
		this.fluid = fluid;
		this.source = source;
	}

	public Fluid m_76152_() {
		return fluid;
	}

	public boolean m_76170_() {
		return source && !m_76178_();
	}

	public boolean m_76178_() {
		return fluid.m_6759_();
	}

	public boolean isEmpty() {
		return m_76178_();
	}

	/**
	 * Any non-empty state reports amount 8 here, as a source does; Minecraft gives flowing fluid
	 * its own level.
	 */
	public int m_76186_() {
		return m_76178_() ? 0 : 8;
	}

	public float m_76155_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
		return m_76178_() ? 0.0F : level.m_6425_(pos.m_7494_()).m_76152_().m_6212_(fluid) ? 1.0F : m_76182_();
	}

	public float m_76182_() {
		return m_76186_() / 9.0F;
	}

	public boolean m_205070_(TagKey<Fluid> tag) {
		return fluid.m_205067_(tag);
	}

	public boolean is(TagKey<Fluid> tag) {
		return m_205070_(tag);
	}

	public net.minecraft.world.level.block.state.BlockState m_76188_() {
		return fluid == Fluids.f_76193_ ? net.minecraft.world.level.block.Blocks.f_49990_.m_49966_()
				: fluid == Fluids.f_76195_ ? net.minecraft.world.level.block.Blocks.f_49991_.m_49966_()
				: net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
	}
}
