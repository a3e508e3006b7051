// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
	public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
	}
}
