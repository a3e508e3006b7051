/*
 * A button that draws its own flat frame, with colours chosen by active and hover state, and
 * centred text cut to fit. The static builder factory is how the editor screens create it.
 */
package com.dragonminez.champions.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class ChampionsNpcButton extends Button {
    private ChampionsNpcButton(Builder builder) {
        super(builder);
    }

    /**
     * The anonymous builder overrides build, so the usual position and size calls on the builder
     * produce this class.
     */
    public static Builder m_253074_(Component text, OnPress press) {
        return new Builder(text, press) {
            @Override public Button m_253136_() { return new ChampionsNpcButton(this); }
        };
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        boolean hovered = m_198029_();
        int accent = 0xFFF1CA70;
        int w = m_5711_(), h = m_93694_();
        int left = m_252754_(), top = m_252907_(), right = left + w, bottom = top + h;
        // The inactive colours take precedence over the hover colours.
        int border = !f_93623_ ? 0xFF435A70 : hovered ? accent : 0xFF335068;
        int fill = !f_93623_ ? 0xFF1B2B3B : hovered ? 0xFF244354 : 0xFF152A3B;
        graphics.m_280509_(left, top, right, bottom, border);
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, fill);
        // A 2-pixel accent bar on the left marks the hovered button, and only while it is active.
        if (hovered && f_93623_) graphics.m_280509_(left + 1, top + 2, left + 3, bottom - 2, accent);
        String text = m_6035_().getString();
        // Over-long labels are cut with an ellipsis and shown in full as a tooltip
        if (font.m_92895_(text) > w - 12) {
            // The text plus the ellipsis is fitted into the width minus 12 pixels; for a width of
            // 81 that leaves 69 pixels.
            text = font.m_92834_(text, Math.max(0, w - 12 - font.m_92895_("…"))) + "…";
            // A tooltip with the full label is attached only if the button has none yet.
            if (m_278622_() == null) m_257544_(Tooltip.m_257550_(m_6035_()));
        }
        int color = !f_93623_ ? 0xFF9EACBB : hovered ? 0xFFFFE4A6 : 0xFFD9E5EC;
        graphics.m_280056_(font, text, left + (w - font.m_92895_(text)) / 2, top + (h - font.f_92710_) / 2, color, true);
    }
}
