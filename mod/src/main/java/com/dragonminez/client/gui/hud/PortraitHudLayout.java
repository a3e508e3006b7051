/*
 * Fixed pixel layout for a 220 by 88 portrait panel whose bars have a bevelled lower-right corner.
 */
package com.dragonminez.client.gui.hud;

public final class PortraitHudLayout {
    public static final int WIDTH = 220;
    public static final int HEIGHT = 88;

    public static final Bar HEALTH = new Bar(57, 20, 161, 16, 2);
    public static final Bar KI = new Bar(57, 40, 129, 10, 2);
    public static final Bar STAMINA = new Bar(57, 54, 129, 8, 2);
    public static final Bar POSTURE = new Bar(111, 67, 99, 5, 1);

    public static final int POWER_Y = 76;
    public static final int TELEMETRY_RIGHT = WIDTH - 10;

    private PortraitHudLayout() {
    }

    public record Bar(int x, int y, int width, int height, int inset) {
        public int cut() {
            // Bevel depth is 4 px, or half the height for short bars.
            return Math.min(4, height / 2);
        }

        public float rightEdge(float yFromTop, float topInset) {
            // Each row in the last cut rows loses one more pixel: HEALTH (height 16, cut 4) at y
            // 14 gives 161 - 2 - 2 = 157.
            return width - topInset - Math.max(0f, yFromTop - (height - cut()));
        }

        public int innerHeight() {
            return height - inset * 2;
        }

        public int innerWidth(int yFromTop) {
            float topInset = inset + yFromTop;
            int topLeft = (int) rightEdge(topInset, inset);
            return Math.max(0, topLeft - inset);
        }

        public int filledWidth(int yFromTop, float fraction) {
            fraction = Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : 0f;
            int rectangularWidth = innerWidth(0);
            // The fill scales the unbevelled inner width and is capped by the row's width. HEALTH
            // at fraction 1 and row 12 fills 155 of 157 px.
            return Math.min(innerWidth(yFromTop), Math.round(rectangularWidth * fraction));
        }
    }
}
