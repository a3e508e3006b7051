// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
	default float m_7717_(Direction direction, boolean shade) {
		return 1.0F;
	}

	default LevelLightEngine m_5518_() {
		return LevelLightEngine.f_75802_;
	}

	default int m_6171_(BlockPos pos, ColorResolver resolver) {
		return 0xFFFFFF;
	}

	default int m_45517_(LightLayer layer, BlockPos pos) {
		// Sky is always 15 here; the game reads its light engine.
		return layer == LightLayer.SKY ? 15 : m_8055_(pos).m_60791_();
	}

	default int m_45524_(BlockPos pos, int skyDarken) {
		return Math.max(m_45517_(LightLayer.BLOCK, pos), m_45517_(LightLayer.SKY, pos) - skyDarken);
	}

	default boolean m_45527_(BlockPos pos) {
		return m_45517_(LightLayer.SKY, pos) >= 15;
	}
}
