package com.dragonminez.client.events;

/** Target panel geometry for the screen card and the world strip. */
public record ChampionsTargetLayout(boolean world, boolean ki, boolean posture, boolean battlePower, boolean broken) {

    public ChampionsTargetLayout(boolean world, boolean ki, boolean posture, boolean battlePower) {
        this(world, ki, posture, battlePower, false);
    }

    public int width() { return world ? 148 : 180; }

    public int healthY() { return world ? 14 : 24; }

    public int kiY() { return healthY() + (world ? 18 : 24); }

    public int postureY() {
        return kiY() + (ki ? (world ? 16 : 20) : 0);
    }

    public int footerY() {
        // For the world strip with ki and posture: health at 14, ki at 32, posture at 48, footer
        // at 66. The screen card reserves 12 more rows for the broken notice.
        return postureY() + (posture ? (world ? 16 : 20) : 0)
                + 2 + (!world && posture && broken ? 12 : 0);
    }

    /**
     * The world strip ends at the footer. The screen card adds a 16-row battle power row, or 3
     * rows of padding without one.
     */
    public int height() { return world ? footerY() : footerY() + (battlePower ? 16 : 3); }

    public int right() { return width() - 9; }

    /** Local pose origin of the panel top, measured up from the anchor. */
    public float worldTop() { return 40.0f - height(); }

    /** Scales the vertical offset by how close the native scale is to the readable one. */
    public float worldTop(float scaleValue, float nominal) {
        // Closeness is capped at 1, and a non-positive nominal scale counts as full closeness.
        float closeness = nominal > 0.0f ? Math.min(1.0f, scaleValue / nominal) : 1.0f;
        float depth = 40.0f * closeness;
        return depth - height() - 8.0f * (1.0f - closeness);
    }

    /**
     * Right edge of a bar at a given row, pulled in one unit per row below the bottom chamfer.
     * With width 100, height 8 and inset 1, the chamfer starts at row 5, so row 7 ends at 97.
     */
    public static float edge(float width, float height, float row, float rightInset) {
        return width - rightInset - Math.max(0.0f, row - (height - Math.min(3.0f, height / 2.0f)));
    }
}
