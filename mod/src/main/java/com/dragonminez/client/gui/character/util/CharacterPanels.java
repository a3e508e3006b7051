/*
 * Draws the menu frame from two sprite sheets. The same panel region from BIG is used on the left
 * and on the right, each with a strip 17 px in and 10 px down. The left panel gets an extra piece
 * only when texturesPlayer is set, and a piece from SMALL sits near the top centre.
 */
package com.dragonminez.client.gui.character.util;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Desenha os dois painéis laterais e o painel superior do menu. */
public final class CharacterPanels {

    private static final ResourceLocation BIG =
            new ResourceLocation("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation SMALL =
            new ResourceLocation("dragonminez", "textures/gui/menu/menusmall.png");

    private CharacterPanels() {}

    /**
     * leftOffset moves the left group, rightOffset the right group and yOffset the top piece, each
     * independently.
     */
    public static void draw(GuiGraphics graphics, int width, int height,
                            int leftOffset, int rightOffset, int yOffset, boolean texturesPlayer) {
        // Panels start 105 above the vertical middle, so their 213 rows sit about centred.
        int centroY = height / 2;
        RenderSystem.enableBlend();
        // Shader colour is reset to opaque white so that an earlier tint does not carry into the
        // panels; it is not restored afterwards.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        ChampionsMenuTheme.blit(graphics, BIG,
                12 + leftOffset, centroY - 105, 0, 0, 141, 213, 256, 256);
        ChampionsMenuTheme.blit(graphics, BIG,
                29 + leftOffset, centroY - 95, 142, 22, 107, 21, 256, 256);
        if (texturesPlayer) {
            ChampionsMenuTheme.blit(graphics, BIG,
                    43 + leftOffset, centroY - 28, 142, 0, 79, 21, 256, 256);
        }

        ChampionsMenuTheme.blit(graphics, BIG,
                width - 158 + rightOffset, centroY - 105, 0, 0, 141, 213, 256, 256);
        ChampionsMenuTheme.blit(graphics, BIG,
                width - 141 + rightOffset, centroY - 95, 142, 22, 107, 21, 256, 256);

        ChampionsMenuTheme.blit(graphics, SMALL,
                width / 2 - 70, 8 + yOffset, 0, 95, 145, 58, 256, 256);

        RenderSystem.disableBlend();
    }
}
