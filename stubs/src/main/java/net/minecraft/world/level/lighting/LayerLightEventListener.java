// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.lighting;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

/** The light of one layer (sky or block) of a level. */
public interface LayerLightEventListener {
	/** The stored light of a section; null if none is stored. */
	@Nullable
	DataLayer m_8079_(SectionPos pos);

	/** The light at the block must be checked again. */
	void m_7174_(BlockPos pos);
}
