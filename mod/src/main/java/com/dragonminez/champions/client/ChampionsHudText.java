/*
 * Draws HUD text with a one-pixel dark outline, and provides a horizontally centered variant built
 * on the same drawing.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.util.FadeAlpha;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ChampionsHudText {

    private ChampionsHudText() {}

    public static void draw(GuiGraphics g, Font font, Component text,
                            int x, int y, int color) {
        // Alpha comes from the top byte of the ARGB color; text is skipped when FadeAlpha says it
        // is not visible or when it is null or empty.
        int alpha = (color >>> 24) & 0xFF;
        if (!FadeAlpha.visible(alpha)) return;
        if (text == null || text.getString().isEmpty()) return;

        // Contorno oscuro en las 4 direcciones.
        int shadow = (alpha << 24) | 0x101018;
        g.m_280614_(font, text, x - 1, y, shadow, false);
        g.m_280614_(font, text, x + 1, y, shadow, false);
        g.m_280614_(font, text, x, y - 1, shadow, false);
        g.m_280614_(font, text, x, y + 1, shadow, false);
        g.m_280614_(font, text, x, y, color, false);
    }

    /** {@link #draw} centrado horizontalmente en {@code centroX}. */
    public static void drawCentered(GuiGraphics g, Font font, Component text,
                                    int centroX, int y, int color) {
        // Integer halving rounds toward zero, so text 41 pixels wide starts 20 pixels left of
        // centroX.
        draw(g, font, text, centroX - font.m_92852_(text) / 2, y, color);
    }
}
