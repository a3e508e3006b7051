/*
 * A Button that draws its normal background first and then a square icon texture centred over it.
 * The whole texture, textureSize by textureSize, is scaled into an iconSize square. m_280139_ has
 * an empty body, so nothing is drawn through it.
 */
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class IconButton extends Button {
    private final ResourceLocation icon;
    private final int iconSize;
    private final int textureSize;

    public IconButton(int pX, int pY, int pWidth, int pHeight, ResourceLocation icon, int iconSize, int textureSize, Component pMessage, Button.OnPress pOnPress) {
        super(pX, pY, pWidth, pHeight, pMessage, pOnPress, Button.f_252438_);
        this.icon = icon;
        this.iconSize = iconSize;
        this.textureSize = textureSize;
    }

    @Override
    protected void m_87963_(GuiGraphics pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        super.m_87963_(pGuiGraphics, pMouseX, pMouseY, pPartialTick);
        // Integer centring: a 20 wide button with a 16 icon places it 2 pixels in, and an icon
        // larger than the button gets a negative offset and overhangs.
        int iconX = this.m_252754_() + (this.m_5711_() - this.iconSize) / 2;
        int iconY = this.m_252907_() + (this.m_93694_() - this.iconSize) / 2;
        pGuiGraphics.m_280411_(this.icon, iconX, iconY, this.iconSize, this.iconSize,  0, 0, this.textureSize, this.textureSize, this.textureSize, this.textureSize);
    }

    public void m_280139_(GuiGraphics pGuiGraphics, Font pFont, int pColor) {
    }
}
