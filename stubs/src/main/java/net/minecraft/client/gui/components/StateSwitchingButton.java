// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The initial state is ignored, and nothing is kept or drawn.
 */
public class StateSwitchingButton extends AbstractWidget {

	public StateSwitchingButton(int x, int y, int width, int height, boolean initialState) {
		super(x, y, width, height, Component.m_237119_());
	}

	@Override
	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	@Override
	protected void m_168797_(NarrationElementOutput output) {
	}
}
