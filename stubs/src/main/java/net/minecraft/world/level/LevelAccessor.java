// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;


public interface LevelAccessor extends LevelReader, LevelWriter {
	long m_8044_();

	default void m_186469_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
	}

	default long dayTime() {
		return m_8044_();
	}
}
