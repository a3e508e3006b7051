package com.dragonminez.client.gui.character.util;

/** Scaled bounds of the tutorial hint strip. */
public final class TutorialHintLayout {
    private TutorialHintLayout() {
    }

    /** {@code {x, y, width, height, scale}}, already multiplied by the scale, or empty if the UI is too small. */
    public static double[] bounds(int uiWidth, int uiHeight, double guiScale) {
        // An empty array means the hint strip should not be drawn.
        if (uiWidth < 64 || uiHeight < 60 || !Double.isFinite(guiScale) || guiScale <= 0.0D) {
            return new double[0];
        }

        // At least 16 units of margin each side, at most 580 wide. Example: width 400 at scale 2
        // gives x 32 and width 736.
        int width = Math.min(580, uiWidth - 32);
        return new double[]{(uiWidth - width) * 0.5D * guiScale, (uiHeight - 51) * guiScale,
                width * guiScale, 20.0D * guiScale, guiScale};
    }
}
