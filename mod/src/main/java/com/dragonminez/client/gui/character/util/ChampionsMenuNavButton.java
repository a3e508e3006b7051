/*
 * Draws a 24-px-tall menu navigation button with a hover highlight that eases in each frame, a
 * label fitted to the width and centered, and an optional count badge at its top-right corner.
 */
package com.dragonminez.client.gui.character.util;

import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.metas.client.SagaGoalsScreen;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class ChampionsMenuNavButton extends Button {

    private final boolean selected;
    private float hover;       // 0→1, anima o destaque do hover
    private long frame;
    private IntSupplier badge;

    public ChampionsMenuNavButton(int x, int y, int w, Component label, boolean selected, Button.OnPress press) {
        super(x, y, w, 24, label, press, f_252438_);
        this.selected = selected;
        m_257544_(Tooltip.m_257550_(label));
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The step is zero on the first frame and capped at 0.1 s, so the hover does not jump
        // after a pause.
        double dt = frame == 0L ? 0.0 : Math.min(0.1, (now - frame) / 1e9);
        frame = now;
        // Exponential easing toward 1 or 0: at 60 fps, dt≈0.0167 closes about 26% of the gap per
        // frame.
        hover += ((m_198029_() ? 1f : 0f) - hover) * (float) (1.0 - Math.exp(-18.0 * dt));

        ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover, selected, f_93623_);

        Font font = Minecraft.m_91087_().f_91062_;
        Component fit = ChampionsMenuTheme.fit(font, m_6035_(), HubNavLayout.labelRoom(f_93618_));
        int tx = m_252754_() + (f_93618_ - font.m_92852_(fit)) / 2;
        g.m_280614_(font, fit, tx, m_252907_() + (f_93619_ - font.f_92710_) / 2,
                selected ? ChampionsMenuTheme.accent() : 0xFF8C9DAC, true);

        // The supplier is read on every frame; a null supplier or a count of zero or less draws no
        // badge.
        int count = badge == null ? 0 : badge.getAsInt();
        if (count > 0) {
            LinhagemPincel pincel = new LinhagemPincel(g, 1f);
            SagaGoalsScreen.badge(pincel, m_252754_() + f_93618_ - 2, m_252907_() - 4, count, now);
        }
    }

    /**
     * Returns this, so it can be chained after the constructor.
     */
    public ChampionsMenuNavButton badge(IntSupplier value) {
        this.badge = value;
        return this;
    }
}
