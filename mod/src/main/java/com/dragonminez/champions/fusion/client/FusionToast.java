/*
 * A fixed 230×58 toast that shows a fusion title line, up to three detail lines and a countdown
 * bar. The line list, the remaining fraction and the liveness flag are suppliers queried on every
 * frame, so the toast reflects live state without being rebuilt. It hides once vivo reports false
 * or 30000 has passed by the toast's delta.
 */
package com.dragonminez.champions.fusion.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class FusionToast implements Toast {
    private static final int PAD = 10;

    private final Component title;
    private final Supplier<List<Component>> lines;
    private final int accent;
    private final BooleanSupplier vivo;
    private final DoubleSupplier resta;

    /**
     * The accent colors the panel, the title and the bar fill.
     */
    FusionToast(Component title, Supplier<List<Component>> lines, int accent,
                BooleanSupplier vivo, DoubleSupplier resta) {
        this.title = title;
        this.lines = lines;
        this.accent = accent;
        this.vivo = vivo;
        this.resta = resta;
    }

    @Override
    public int m_7828_() {
        return 230;
    }

    @Override
    public int m_94899_() {
        return 58;
    }

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long delta) {
        int w = m_7828_();
        int h = m_94899_();
        Font font = toasts.m_94929_().f_91062_;

        ChampionsMenuTheme.panel(g, 0, 0, w, h, accent, 1f);

        int y = PAD - 3;
        // Only the first wrapped line of the title is drawn
        for (FormattedCharSequence line : font.m_92923_(ChampionsMenuTheme.clean(title), w - PAD * 2)) {
            g.m_280649_(font, line, PAD, y, accent, false);
            y += font.f_92710_;
            break;
        }
        y += 3;
        int shown = 0;
        // The counter is incremented on every check, so at most three lines are drawn.
        for (Component line : lines.get()) {
            if (shown++ >= 3) break;
            List<FormattedCharSequence> wrapped = font.m_92923_(ChampionsMenuTheme.clean(line), w - PAD * 2);
            if (!wrapped.isEmpty()) {
                // Only the first wrapped piece of each line is drawn. The line is dimmed when it
                // is the last entry of the list.
                g.m_280649_(font, wrapped.get(0), PAD, y, shown == lines.get().size() ? 0xFF8C9DAC : 0xFFE4EDF3, false);
            }
            y += font.f_92710_;
        }

        // The remaining fraction is clamped to 0..1, so the fill stays within the track. For
        // example, 0.5 fills 105 of the 210 pixels.
        double frac = Math.max(0d, Math.min(1d, resta.getAsDouble()));
        g.m_280509_(PAD, h - 5, w - PAD, h - 4, 0xFF263744);
        g.m_280509_(PAD, h - 5, PAD + (int) Math.round((w - PAD * 2) * frac), h - 4, accent);

        return vivo.getAsBoolean() && delta < 30000 ? Visibility.SHOW : Visibility.HIDE;
    }
}
