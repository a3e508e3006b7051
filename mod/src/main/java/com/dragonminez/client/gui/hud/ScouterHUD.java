package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.client.systems.kisense.KiSenseScan;

import net.minecraft.client.Minecraft;

/**
 * The scouter's reading panel, shown on the left while the player wears a scouter; other HUD
 * parts keep clear of its area.
 */
public final class ScouterHUD {
    public static final int WIDTH = 110;
    public static final int HEIGHT = 60;
    public static final int MARGIN = 8;

    private ScouterHUD() {
    }

    /** The panel's area on a screen of this size, or null when no scouter is worn. */
    public static OverlayPacking.Box area(int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !KiSenseScan.hasScouter(mc.f_91074_)) {
            return null;
        }
        return box(width, height);
    }

    /** The panel's area: the left edge, centred vertically. */
    public static OverlayPacking.Box box(int width, int height) {
        return new OverlayPacking.Box(MARGIN, Math.max(0, (height - HEIGHT) / 2), Math.min(WIDTH, width), HEIGHT);
    }
}
