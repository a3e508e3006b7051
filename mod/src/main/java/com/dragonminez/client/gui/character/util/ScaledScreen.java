package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen laid out in its own UI units: when the window (in GUI pixels) is smaller than the
 * screen's minimum size, the whole UI is scaled down to fit, never below the minimum scale.
 * Subclasses draw between {@link #beginUiScale} and {@link #endUiScale} and turn mouse positions
 * into UI units with {@link #toUiX} and {@link #toUiY}.
 */
public class ScaledScreen extends Screen {
    private float uiScale = 1.0F;

    protected ScaledScreen(Component title) {
        super(title);
    }

    /** Smallest width, in UI units, the screen needs; 0 for none. */
    protected int getMinGuiWidth() {
        return 0;
    }

    /** Smallest height, in UI units, the screen needs; 0 for none. */
    protected int getMinGuiHeight() {
        return 0;
    }

    /** The scale is never taken below this. */
    protected float getMinUiScale() {
        return 0.25F;
    }

    /**
     * The scale for the current window: the preferred scale, lowered so the minimum size fits.
     */
    protected float computeDynamicScale(float uiScale) {
        return fitScale(uiScale, this.f_96543_, this.f_96544_, getMinGuiWidth(), getMinGuiHeight());
    }

    /** The preferred scale, or the largest scale at which minW x minH fits in width x height if smaller. */
    public static float fitScale(float preferred, int width, int height, int minW, int minH) {
        float fit = preferred;
        if (minW > 0 && width > 0) {
            fit = Math.min(fit, (float) width / minW);
        }
        if (minH > 0 && height > 0) {
            fit = Math.min(fit, (float) height / minH);
        }
        return fit;
    }

    /** Recomputes the scale for the current size. */
    protected void updateUiScale() {
        float s = computeDynamicScale(1.0F);
        if (!Float.isFinite(s) || s <= 0.0F) {
            s = 1.0F;
        }
        this.uiScale = Math.max(getMinUiScale(), s);
    }

    @Override
    protected void m_7856_() {
        updateUiScale();
        super.m_7856_();
    }

    public float getUiScale() {
        return uiScale;
    }

    /** Width of the screen in UI units. */
    protected int getUiWidth() {
        return Math.round(this.f_96543_ / uiScale);
    }

    /** Height of the screen in UI units. */
    protected int getUiHeight() {
        return Math.round(this.f_96544_ / uiScale);
    }

    /** A screen x (GUI pixels) in UI units. */
    protected double toUiX(double x) {
        return x / uiScale;
    }

    /** A screen y (GUI pixels) in UI units. */
    protected double toUiY(double y) {
        return y / uiScale;
    }

    /** A position in UI units back in GUI pixels. */
    protected int toScreenCoord(double ui) {
        return (int) Math.round(ui * uiScale);
    }

    /** Starts drawing in UI units. */
    protected void beginUiScale(GuiGraphics graphics) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(uiScale, uiScale, 1.0F);
    }

    /** Back to GUI pixels. */
    protected void endUiScale(GuiGraphics graphics) {
        graphics.m_280168_().m_85849_();
    }
}
