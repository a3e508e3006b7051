// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** An entity that only shows something; it keeps its saved display settings as they were given. */
public abstract class Display extends Entity {
	private CompoundTag displayData = new CompoundTag();

	protected Display(EntityType<?> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		this.displayData = tag.m_6426_();
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		for (String key : displayData.m_128431_()) {
			if (!tag.m_128441_(key)) tag.m_128365_(key, displayData.m_128423_(key).m_6426_());
		}
	}

	public static class BlockDisplay extends Display {
		public BlockDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		@Override
		protected void m_7378_(CompoundTag tag) {
			super.m_7378_(tag);
		}
	}
}
