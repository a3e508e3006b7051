package com.dragonminez.client.gui.character.minigames;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The precision training game, opened from a master's dialogue: it runs on the server-driven training screen. */
public class PrecisionGameScreen extends Screen {
    public static final String GAME = "precision";

    public PrecisionGameScreen() {
        super(Component.m_237115_("gui.dragonminez.minigame." + GAME));
    }

    /** Outline of a circle, one pixel per point of its rim. */
    public static void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int[] p : circlePoints(radius)) {
            graphics.m_280509_(cx + p[0], cy + p[1], cx + p[0] + 1, cy + p[1] + 1, color);
        }
    }

    /** The rim points of a circle of this radius around the origin (midpoint circle). */
    public static java.util.List<int[]> circlePoints(int radius) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        int x = Math.max(0, radius), y = 0, err = 1 - x;
        while (x >= y) {
            int[][] octants = {{x, y}, {y, x}, {-y, x}, {-x, y}, {-x, -y}, {-y, -x}, {y, -x}, {x, -y}};
            for (int[] o : octants) {
                out.add(o);
            }
            y++;
            if (err < 0) {
                err += 2 * y + 1;
            } else {
                x--;
                err += 2 * (y - x) + 1;
            }
        }
        return out;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        Minecraft.m_91087_().m_91152_(new ServerTrainingScreen(GAME));
    }
}
