/*
 * Computes a HUD text scale multiplier that shrinks text when the GUI scale is above 2 or the
 * window is smaller than 1600 by 900.
 */
package com.dragonminez.champions.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/** Keeps Champions instructional text readable at high dynamic Minecraft GUI scales. */
public final class ChampionsHudDensity {
    private ChampionsHudDensity() {
    }

    /**
     * Example: GUI scale 4 in a 1920 by 1080 window gives 0.5 times min(1.2, 1.2) clamped to 1.0,
     * so 0.5.
     */
    public static float factor() {
        Window window = Minecraft.m_91087_().m_91268_();
        double guiScale = window.m_85449_();
        double viewport = Math.min(window.m_85441_() / 1600.0d, window.m_85442_() / 900.0d);
        float scaleGain = guiScale > 2.0d ? (float) (2.0d / guiScale) : 1.0f;
        return scaleGain * (float) Math.max(0.65d, Math.min(1.0d, viewport));
    }
}
