package com.dragonminez.champions.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Draws outlined Champions HUD text so it stays legible on bright backgrounds. */
public final class ChampionsHudText {
    private ChampionsHudText() {
    }

    public static void draw(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        int alpha = color >>> 24 & 0xFF;
        // Alpha 0 to 3, null text or empty text draw nothing, skipping all five passes.
        if (alpha <= 3 || text == null || text.getString().isEmpty()) {
            return;
        }

        // The outline keeps the caller's alpha with a fixed dark RGB. The four offset passes draw
        // first so the real color lands on top.
        int shadow = alpha << 24 | 0x101018;
        graphics.m_280614_(font, text, x - 1, y, shadow, false);
        graphics.m_280614_(font, text, x + 1, y, shadow, false);
        graphics.m_280614_(font, text, x, y - 1, shadow, false);
        graphics.m_280614_(font, text, x, y + 1, shadow, false);
        graphics.m_280614_(font, text, x, y, color, false);
    }

    public static void drawCentered(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        // Integer division rounds half the width down, so odd widths sit one pixel left of center.
        draw(graphics, font, text, centerX - font.m_92852_(text) / 2, y, color);
    }
}
