// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;

/** The kinds of saved data the fixer brings up to date. */
public enum DataFixTypes {
	STRUCTURE;

	/**
	 * Brings the tag, written at {@code version}, to the game's current format. The stand-in has no older formats to
	 * convert from, so the tag is returned as it is.
	 */
	public CompoundTag m_264218_(DataFixer fixer, CompoundTag tag, int version) {
		return tag;
	}
}
