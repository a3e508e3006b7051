// Replacement for the core mod's API: draws a character slot's model in the roster menu.
package com.dbchampions.core.client.character;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

public interface CharacterPreviewRenderer {
	void render(GuiGraphics g, int x, int y, int size, float yaw, CompoundTag appearance, float partial);
}
