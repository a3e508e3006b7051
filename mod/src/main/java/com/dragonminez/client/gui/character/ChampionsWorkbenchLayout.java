/*
 * Splits a centred panel, at most 720 by 300 and at least 24 and 112 pixels smaller than the
 * screen, into list, stage and detail columns with 8 pixel gaps; body covers the whole panel.
 */
package com.dragonminez.client.gui.character;

final class ChampionsWorkbenchLayout {
    final Rect body;
    final Rect list;
    final Rect stage;
    final Rect detail;

    ChampionsWorkbenchLayout(int width, int height) {
        int w = Math.min(720, width - 24);
        int h = Math.min(300, height - 112);
        int x = (width - w) / 2;
        int y = (height - h) / 2 + 2;
        int usable = w - 16;
        // Two gaps leave usable; for w 720 that is 704, giving columns of 204, 176 and 324.
        int leftW = usable * 29 / 100;
        int centerW = usable * 25 / 100;
        body = new Rect(x, y, w, h);
        list = new Rect(x, y, leftW, h);
        stage = new Rect(list.right() + 8, y, centerW, h);
        detail = new Rect(stage.right() + 8, y, usable - leftW - centerW, h);
    }

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        int centerX() { return x + width / 2; }
        boolean contains(double mx, double my) {
            return mx >= x && mx < right() && my >= y && my < bottom();
        }
    }
}
