/*
 * A timed notification card: each render draws a themed panel in the tone's accent color and wraps
 * the title and description to the width minus padding. The title is capped at one wrapped line
 * and the description at two, stacked by the pixel height drawLines reports. A bar drains as time
 * passes, and the toast reports itself hidden once the elapsed delta reaches the duration.
 */
package com.dragonminez.client.gui.quest;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

public class StoryToast implements Toast {

    public enum Tone {
        INFO, PROGRESS, FAILURE, SUCCESS
    }

    /**
     * Shared by the draining bar and the hide check, so changing it stretches both together.
     */
    private static final long DURATION_MS = 5000L;
    private static final int PAD = 10;

    private final Component title;
    private final Component description;
    private final Tone tone;

    public StoryToast(Component title, Component description, Tone tone) {
        this.title = title;
        this.description = description;
        this.tone = tone;
    }

    private int accent() {
        return switch (tone) {
            case INFO -> 0xFF94CFE2;
            case PROGRESS -> 0xFFEB9B7D;
            case FAILURE -> 0xFFE07A7A;
            case SUCCESS -> 0xFF92CBA8;
        };
    }

    @Override
    public Visibility m_7172_(GuiGraphics guiGraphics, ToastComponent toastComponent, long delta) {
        int accent = accent();
        int w = m_7828_();
        int h = m_94899_();
        Font font = toastComponent.m_94929_().f_91062_;

        ChampionsMenuTheme.panel(guiGraphics, 0, 0, w, h, accent, 1f);

        int textWidth = w - PAD * 2;

        List<net.minecraft.util.FormattedCharSequence> titleLines = font.m_92923_(
                ChampionsMenuTheme.clean(title), textWidth);
        List<net.minecraft.util.FormattedCharSequence> descriptionLines = font.m_92923_(
                ChampionsMenuTheme.clean(description), textWidth);

        int y = 7;
        int titleHeight = drawLines(guiGraphics, font, titleLines, PAD, y, accent, 1);
        // The three-pixel gap is added only when the title produced lines, so an empty title lets
        // the description start at y 7.
        y += titleHeight + (titleHeight > 0 ? 3 : 0);
        drawLines(guiGraphics, font, descriptionLines, PAD, y, 0xFFE4EDF3, 2);

        // Elapsed delta over 5000 ms, clamped to 1. For example, delta 1250 gives remaining 0.75,
        // and with width 220 the bar ends at 10 + round(200 × 0.75) = 160.
        float remaining = 1f - Math.min((float) delta / DURATION_MS, 1f);
        int barRight = PAD + Math.round((w - PAD * 2) * remaining);
        guiGraphics.m_280509_(PAD, h - 5, w - PAD, h - 4, 0xFF263744);
        guiGraphics.m_280509_(PAD, h - 5, barRight, h - 4, accent);

        return delta >= DURATION_MS ? Visibility.HIDE : Visibility.SHOW;
    }

    private static int drawLines(GuiGraphics guiGraphics, Font font,
                                 List<net.minecraft.util.FormattedCharSequence> lines, int x, int y,
                                 int color, int maxLines) {
        // Returns count times the font line height, zero for an empty list, so callers can advance
        // y past exactly the lines drawn.
        int count = Math.min(maxLines, lines.size());
        for (int i = 0; i < count; i++) {
            guiGraphics.m_280649_(font, lines.get(i), x, y + i * font.f_92809_, color, false);
        }
        return count * font.f_92809_;
    }

    @Override
    public int m_7828_() {
        return 220;
    }

    @Override
    public int m_94899_() {
        return 46;
    }
}
