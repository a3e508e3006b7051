/*
 * Computes pixel rectangles, each as {x, y, width, height}, for a row of equal category tabs
 * followed by a wider options tab, and for a row of sub-tabs. There are also helpers for a row's
 * right edge and a cell's label space. The category row is centred and sits CAT_BOTTOM above
 * headerTop, while sub-tabs begin at a caller-given x.
 */
package com.dragonminez.client.gui.character.util;

import java.util.Arrays;

public final class MenuNavLayout {
    public static final int X0 = 22;
    public static final int MARGEM_DIR = 22;
    public static final int MARGEM = 12;
    public static final int MAX_TOTAL = 574;
    public static final int MARCA_GAP = 10;
    public static final int CAT_H = 24;
    public static final int GAP = 3;
    public static final int OPCOES_MIN = 48;
    public static final int OPCOES_PAD = 24;
    public static final int CAT_BOTTOM = 28;
    public static final int SUB_GAP = 3;
    public static final int SUB_MIN = 40;
    public static final int SUB_Y = 4;
    public static final int SUB_H = 15;
    public static final int[] SUB_PADS = new int[]{16, 10, 6};

    private MenuNavLayout() {
    }

    public static int[][] categorias(int width, int headerTop, int n, int opcoesLabelWidth) {
        // The row width is the screen width minus 24, capped at 574, but never below n * 33 + 48;
        // for example, width 800 with n 4 gives 574.
        int total = Math.max(n * 30 + 48 + 3 * n, Math.min(574, width - 24));
        int opcoesW = Math.max(48, opcoesLabelWidth + 24);
        // Category cells share what remains after the options tab and one gap per category: with
        // total 574, n 4 and opcoesW 60, each cell is (574 - 60 - 12) / 4 = 125.
        int catW = Math.max(8, (total - opcoesW - 3 * n) / n);
        // floorDiv rounds toward negative infinity when the row is wider than the screen and start
        // becomes negative.
        int start = Math.floorDiv(width - (catW * n + 3 * n + opcoesW), 2);
        int y = headerTop - CAT_BOTTOM;
        int[][] rects = new int[n + 1][];
        int x = start;
        for (int i = 0; i < n; ++i) {
            rects[i] = new int[]{x, y, catW, CAT_H};
            x += catW + GAP;
        }
        // The options tab is always last, at index n, after the n category gaps.
        rects[n] = new int[]{x, y, opcoesW, CAT_H};
        return rects;
    }

    public static int[][] subAbas(int start, int contentRight, int[] labelWidths) {
        int n = labelWidths.length;
        int[][] rects = new int[n][];
        if (n == 0) {
            return rects;
        }
        // Space runs from start up to contentRight less X0, minus one GAP between each pair of
        // tabs.
        int available = contentRight - X0 - start - 3 * (n - 1);
        int[] widths = new int[n];
        boolean fits = false;
        // Try decreasing paddings until the tabs fit; otherwise share the space evenly.
        for (int pad : SUB_PADS) {
            int sum = 0;
            for (int i = 0; i < n; ++i) {
                widths[i] = Math.max(40, labelWidths[i] + pad);
                sum += widths[i];
            }
            if (sum > available) continue;
            fits = true;
            break;
        }
        if (!fits) {
            int cell = Math.max(8, available / n);
            Arrays.fill(widths, cell);
        }
        int x = start;
        for (int i = 0; i < n; ++i) {
            rects[i] = new int[]{x, 4, widths[i], SUB_H};
            x += widths[i] + GAP;
        }
        return rects;
    }

    public static int inicioDaTrilha(int catRight) {
        return 32 + catRight;
    }

    public static int fim(int[][] rects) {
        // Right edge of the last rectangle, or 0 for an empty array.
        return rects.length == 0 ? 0 : rects[rects.length - 1][0] + rects[rects.length - 1][2];
    }

    public static int espacoDoRotulo(int cellW) {
        return Math.max(0, cellW - 4);
    }
}
