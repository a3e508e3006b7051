// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;

/** Reads structure templates. */
public class StructureTemplateManager {
	/** A template read from its saved tag. */
	public StructureTemplate m_230404_(CompoundTag tag) {
		StructureTemplate template = new StructureTemplate();
		template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), tag);
		return template;
	}
}
