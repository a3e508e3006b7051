/*
 * Lays out the bottom navigation bar, with cells returning one {x, y, width, height} array per
 * cell in a row centred horizontally and placed BOTTOM above the screen bottom. maxTotal and the
 * screen margins cap the total width. widths either splits that width evenly or sizes cells to the
 * label widths passed in labels, using the largest padding that fits. cells tries the normal gap
 * first and switches to GAP_MIN when sizing to the labels fails.
 */
package com.dragonminez.client.gui.character.util;

import java.util.Arrays;

/** Shared GUI-pixel geometry for the hub bottom navigation. */
public final class HubNavLayout {
    public static final int GAP = 3;
    public static final int HEIGHT = 24;
    public static final int BOTTOM = 28;

    public static final int PAD = 10;
    public static final int PAD_MIN = 4;
    public static final int MARGIN = 12;
    public static final int GAP_MIN = 2;
    public static final int PAD_TIGHT = 2;

    private HubNavLayout() {}

    /** Widest bar for up to seven cells, growing linearly per extra cell; callers clamp to screen width. */
    public static int maxTotal(int n) {
        return 574 + Math.max(0, n - 7) * 82;
    }

    public static int[][] cells(int W, int H, int n, int[] labels) {
        if (n <= 0) {
            return new int[0][];
        }
        // The lower bound keeps each cell at least 2·PAD_MIN wide even on narrow screens. With W
        // 400 and 3 cells, total is min(574, 376) = 376; three cells of 123 plus two gaps of 3 use
        // 375, so x starts at 12.
        int total = Math.max(n * 2 * PAD_MIN + (n - 1) * GAP, Math.min(maxTotal(n), W - 2 * MARGIN));
        // Tighten the gap when the labels cannot fit with the normal one.
        int gap = labels != null && labels.length >= n
                && widths(total - (n - 1) * GAP, n, labels, false) == null ? GAP_MIN : GAP;
        int[] width = widths(total - (n - 1) * gap, n, labels, true);
        int used = (n - 1) * gap;
        for (int item : width) {
            used += item;
        }

        int x = Math.floorDiv(W - used, 2);
        int y = H - BOTTOM;
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) {
            out[i] = new int[]{x, y, width[i], HEIGHT};
            x += width[i] + gap;
        }
        return out;
    }

    /**
     * Returns widths summing to at most avail. With avail 100 and labels 60 and 30, even cells of
     * 50 are too small, PAD needs 110 and PAD_MIN needs 98, so the cells are 65 and 35. When no
     * padding fits, fallback true gives equal cells and false gives null.
     */
    static int[] widths(int avail, int n, int[] labels, boolean fallback) {
        int[] width = new int[n];
        int equal = Math.max(1, avail / n);
        if (labels == null || labels.length < n || fits(labels, n, equal, PAD)) {
            Arrays.fill(width, equal);
            return width;
        }

        // Size cells to their labels with the largest padding that fits, sharing out the remaining space.
        for (int pad : new int[]{PAD, PAD_MIN, PAD_TIGHT}) {
            int need = 0;
            for (int i = 0; i < n; i++) {
                need += labels[i] + pad;
            }
            if (need <= avail) {
                int extra = (avail - need) / n;
                int rest = avail - need - extra * n;
                for (int i = 0; i < n; i++) {
                    width[i] = labels[i] + pad + extra + (i < rest ? 1 : 0);
                }
                return width;
            }
        }

        if (!fallback) {
            return null;
        }
        Arrays.fill(width, equal);
        return width;
    }

    private static boolean fits(int[] labels, int n, int cell, int pad) {
        for (int i = 0; i < n; i++) {
            if (labels[i] + pad > cell) {
                return false;
            }
        }
        return true;
    }

    public static int labelRoom(int w) {
        return Math.max(0, w - PAD_TIGHT);
    }
}
