/*
 * Draws the character screen's static panel art from two texture sheets, each blit addressing a
 * 256×256 sheet. It draws a left panel moved by rightPanelOffset, a right panel anchored 158 from
 * the right edge and moved by historyX, and a top strip centred on the screen and moved by
 * topNavY.
 */
package com.dragonminez.client.gui.character.util;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class CharacterPanels {
    private static final ResourceLocation BIG = new ResourceLocation("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation SMALL = new ResourceLocation("dragonminez", "textures/gui/menu/menusmall.png");

    private CharacterPanels() {}

    public static void draw(GuiGraphics g, int w, int h, int rightPanelOffset, int historyX, int topNavY,
                            boolean showRightPlayerOverlay) {
        // Both tall panels are 213 high and start 105 above center, so they sit vertically centred
        // on the screen.
        int center = h / 2;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        ChampionsMenuTheme.blit(g, BIG, 12 + rightPanelOffset, center - 105, 0, 0, 141, 213, 256, 256);
        ChampionsMenuTheme.blit(g, BIG, 29 + rightPanelOffset, center - 95, 142, 22, 107, 21, 256, 256);
        if (showRightPlayerOverlay) {
            ChampionsMenuTheme.blit(g, BIG, 43 + rightPanelOffset, center - 28, 142, 0, 79, 21, 256, 256);
        }
        ChampionsMenuTheme.blit(g, BIG, w - 158 + historyX, center - 105, 0, 0, 141, 213, 256, 256);
        ChampionsMenuTheme.blit(g, BIG, w - 141 + historyX, center - 95, 142, 22, 107, 21, 256, 256);
        ChampionsMenuTheme.blit(g, SMALL, w / 2 - 70, 8 + topNavY, 0, 95, 145, 58, 256, 256);

        RenderSystem.disableBlend();
    }
}
