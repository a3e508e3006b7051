// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;


public interface LevelAccessor extends LevelReader, LevelWriter {
	default void m_186469_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
	}
}
