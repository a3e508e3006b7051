/*
 * Computes a bar rectangle in scaled pixels, returned as {x, y, width, height, guiScale}; an empty
 * array marks a too-small UI or an invalid scale.
 */
package com.dragonminez.client.gui.character.util;

public final class TutorialHintLayout {
    private TutorialHintLayout() {
    }

    public static double[] bounds(int uiWidth, int uiHeight, double guiScale) {
        if (uiWidth < 64 || uiHeight < 60 || !Double.isFinite(guiScale) || guiScale <= 0.0) {
            return new double[0];
        }

        // The bar is up to 580 wide and leaves at least 16 units on each side.
        int width = Math.min(580, uiWidth - 32);
        double x = (uiWidth - width) * 0.5 * guiScale;
        double y = (uiHeight - 51) * guiScale;
        double rectWidth = width * guiScale;
        double rectHeight = 20.0 * guiScale;
        return new double[]{x, y, rectWidth, rectHeight, guiScale};
    }
}
