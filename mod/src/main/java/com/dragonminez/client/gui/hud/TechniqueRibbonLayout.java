package com.dragonminez.client.gui.hud;

/**
 * Geometry of the technique ribbon: four slots side by side with gaps and padding, never wider
 * than the screen less its margins.
 */
public final class TechniqueRibbonLayout {
    public static final int SLOTS = 4;
    public static final int SLOT = 40;
    public static final int GAP = 4;
    public static final int PADDING = 8;
    public static final int MARGIN = 8;

    private TechniqueRibbonLayout() {
    }

    /** The ribbon's width on a screen this wide. */
    public static int panelWidth(int screenWidth) {
        int full = SLOTS * SLOT + (SLOTS - 1) * GAP + 2 * PADDING;
        return Math.max(0, Math.min(full, screenWidth - 2 * MARGIN));
    }

    /** Left edge of slot i in a ribbon starting at x. */
    public static int slotX(int x, int index, int panelWidth) {
        int slot = Math.max(1, (panelWidth - 2 * PADDING - (SLOTS - 1) * GAP) / SLOTS);
        return x + PADDING + index * (slot + GAP);
    }
}
