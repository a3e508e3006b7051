package com.dragonminez.client.gui.hud;

/**
 * Coordinates are relative to the rendered HUD's top-left corner.
 */
final class ChampionsHudLayout {
    private ChampionsHudLayout() {
    }

    /**
     * Places value text to the right of the bar, separated by the gap.
     */
    static int textLeftOutside(int barX, int barWidth, int gap) {
        // Negative width or gap count as 0. For example, 56, 131, 10 gives 197.
        return barX + Math.max(0, barWidth) + Math.max(0, gap);
    }

    /**
     * Centers text of the given font height on the bar's opaque Y extent.
     */
    static int textY(int opaqueTop, int opaqueHeight, int fontHeight) {
        // floorDiv rounds toward negative infinity. For example, 31, 7, 9 gives 30, so a taller
        // font overhangs above the bar.
        return opaqueTop + Math.floorDiv(opaqueHeight - fontHeight, 2);
    }

    /**
     * Horizontal center of the bar, rounded down to a whole GUI pixel.
     */
    static int barCenter(int barX, int barWidth) {
        // For example, 56 and 131 give 56 + 65 = 121.
        return barX + Math.floorDiv(Math.max(0, barWidth), 2);
    }
}
