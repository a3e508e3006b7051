/*
 * Computes HUD scale factors from the window size, the GUI scale and the user's configured HUD
 * scale. factor() and retratoPx() both compare the window against a 1600x900 reference and clamp
 * that ratio to 0.65 to 1.0. retrato() converts the pixel size into GUI units and caps it by the
 * frame size.
 */
package com.dragonminez.champions.client;

import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public final class ChampionsHudDensity {

    public static final float RETRATO_MIN_PX = 1.7F;

    private ChampionsHudDensity() {}

    public static float factor() {
        Window window = Minecraft.m_91087_().m_91268_();
        double scale = window.m_85449_();
        // Above GUI scale 2 the HUD shrinks to offset it. Example: scale 3 gives 2/3, and at
        // 1280x720 the aspect factor is 0.8, so the result is about 0.53.
        float guiScaleFactor = scale > 2.0 ? (float) (2.0 / scale) : 1f;
        float aspectFactor = (float) Math.max(0.65,
                Math.min(1.0, Math.min(window.m_85441_() / 1600.0,
                        window.m_85442_() / 900.0)));
        return guiScaleFactor * aspectFactor;
    }

    public static float retrato(int finalSize) {
        Window window = Minecraft.m_91087_().m_91268_();
        double guiScale = Math.max(1.0, window.m_85449_());
        float configuredFactor = ConfigManager.getUserConfig().getChampionsHudScale();
        float screenPx = retratoPx(window.m_85441_(), window.m_85442_(), configuredFactor);
        // Convierte los píxeles de pantalla a unidades de GUI.
        float vanillaGuiPx = (float) (screenPx / guiScale);
        // Example: finalSize 120 gives 108/222, about 0.49; the value never goes below 0.35.
        float maxByFinalFrame = Math.max(0.35F, (finalSize - 12) / 222F);
        return Math.min(vanillaGuiPx, maxByFinalFrame);
    }

    public static float retratoPx(int screenWidth, int screenHeight, float configuredFactor) {
        double aspectFactor = Math.min(screenWidth / 1600.0, screenHeight / 900.0);
        float safeAspectFactor = Float.isFinite((float) aspectFactor) ? (float) Math.max(0.65, Math.min(1.0, aspectFactor)) : 1f;
        // A non-finite configured scale falls back to 1; otherwise it is clamped to the range 0.5
        // to 3.
        float factor = Float.isFinite(configuredFactor) ? Math.max(0.5f, Math.min(3.0f, configuredFactor)) : 1f;
        // Example: 1280x720 at factor 1 gives 2 × 0.8 = 1.6, which is raised to the 1.7 floor;
        // 1920x1080 clamps to 1.0 and gives 2.0.
        return Math.max(RETRATO_MIN_PX, 2.0f * safeAspectFactor * factor);
    }
}
