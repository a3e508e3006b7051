package com.dragonminez.client.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Texto do HUD com borda preta de um pixel: desenhado quatro vezes deslocado em preto, depois na
 * sua cor.
 */
public final class TextUtil {
    /** The border colour, opaque black. */
    public static final int BORDER = 0xFF000000;
    /** Offsets of the border copies. */
    static final int[][] OFFSETS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    private TextUtil() {
    }

    public static void drawStringWithBorder(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int border = BORDER & 0xFFFFFF | (color & 0xFF000000);
        for (int[] o : OFFSETS) {
            graphics.m_280056_(font, text, x + o[0], y + o[1], border == 0 ? BORDER : border, false);
        }
        graphics.m_280056_(font, text, x, y, color, false);
    }

    /** Same, centred on centerX. */
    public static void drawCenteredStringWithBorder(GuiGraphics graphics, Font font, String text, int centerX, int y, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        drawStringWithBorder(graphics, font, text, centeredX(font.m_92895_(text), centerX), y, color);
    }

    /** Left edge of a text of this width centred on centerX. */
    public static int centeredX(int width, int centerX) {
        return centerX - width / 2;
    }
}
