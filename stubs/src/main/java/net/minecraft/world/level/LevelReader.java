// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockAndTintGetter {
	boolean m_5776_();

	default boolean m_46859_(BlockPos pos) {
		return m_8055_(pos).m_60795_();
	}

	/**
	 * Always true here; the game checks chunk loading.
	 */
	default boolean m_46749_(BlockPos pos) {
		return true;
	}

	default boolean m_46805_(BlockPos pos) {
		return true;
	}

	default boolean m_7232_(int chunkX, int chunkZ) {
		return true;
	}

	default int m_5736_() {
		return 63;
	}
}
