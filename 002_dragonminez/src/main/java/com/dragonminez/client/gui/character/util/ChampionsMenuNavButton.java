/*
 * Draws a 24-pixel-high navigation button in the Champions theme, and its label doubles as its
 * tooltip. Each render eases a per-button hover amount toward 1 or 0 using wall-clock time. It
 * passes that amount and the fixed selected flag to ChampionsMenuTheme.button for the background.
 * It then centres the label, trimmed with an ellipsis to HubNavLayout.labelRoom of the width.
 */
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class ChampionsMenuNavButton extends Button {
    private final boolean selected;
    /**
     * Eased hover amount between 0 and 1, kept across frames so the highlight fades in and out
     * instead of snapping.
     */
    private float hover;
    /**
     * System.nanoTime of the previous render; 0 means the button has not been drawn yet.
     */
    private long frame;

    public ChampionsMenuNavButton(int x, int y, int w, Component label, boolean selected, OnPress press) {
        super(x, y, w, 24, label, press, f_252438_);
        this.selected = selected;
        m_257544_(Tooltip.m_257550_(label));
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
        long now = System.nanoTime();
        // Frame-rate independent easing of the hover amount.
        double dt = frame == 0L ? 0D : Math.min(0.1D, (now - frame) / 1_000_000_000D);
        frame = now;
        // At 60 fps dt is about 0.0167, so each frame closes roughly 26% of the remaining distance
        // to the target (1 - e^-0.3).
        hover += ((m_198029_() ? 1F : 0F) - hover) * (float) (1D - Math.exp(-18D * dt));
        ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover, selected, f_93623_);
        Font font = Minecraft.m_91087_().f_91062_;
        Component label;
        label = ChampionsMenuTheme.fit(font, m_6035_(), HubNavLayout.labelRoom(f_93618_));
        int x = m_252754_() + (f_93618_ - font.m_92852_(label)) / 2;
        // Treats the label as 9 pixels tall, so in a 24-pixel button the text sits 7 pixels below
        // the top.
        int y = m_252907_() + (f_93619_ - 9) / 2;
        g.m_280614_(font, label, x, y, selected ? ChampionsMenuTheme.accent() : 0xFF8C9DAC, true);
    }
}
