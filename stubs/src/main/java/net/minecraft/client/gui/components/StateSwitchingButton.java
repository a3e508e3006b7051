// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class StateSwitchingButton extends AbstractWidget {
	protected ResourceLocation f_94608_;
	protected boolean f_94609_;
	protected int f_94610_;
	protected int f_94611_;
	protected int f_94612_;
	protected int f_94613_;

	public StateSwitchingButton(int x, int y, int width, int height, boolean initialState) {
		super(x, y, width, height, Component.m_237119_());
		this.f_94609_ = initialState;
	}

	public void m_94624_(int xTexStart, int yTexStart, int xDiffTex, int yDiffTex, ResourceLocation texture) {
		this.f_94610_ = xTexStart;
		this.f_94611_ = yTexStart;
		this.f_94612_ = xDiffTex;
		this.f_94613_ = yDiffTex;
		this.f_94608_ = texture;
	}

	public void m_94635_(boolean state) {
		this.f_94609_ = state;
	}

	public boolean m_94620_() {
		return f_94609_;
	}

	@Override
	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	@Override
	protected void m_168797_(NarrationElementOutput output) {
	}
}
