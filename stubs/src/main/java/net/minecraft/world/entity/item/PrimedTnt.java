// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Keeps a fuse that, unlike Minecraft's, never counts down.
 */
public class PrimedTnt extends Entity {
	private int fuse = 80;

	public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
		super(type, level);
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128376_("Fuse", (short) fuse);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		this.fuse = tag.m_128448_("Fuse");
	}
}
