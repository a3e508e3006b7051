/*
 * Computes where compact cooldown rows sit on screen. The rows are centred horizontally and
 * stacked upward from a baseline, limited to eight and to whatever height is available. compute is
 * a pure function of its arguments: it returns the row geometry, the number of entries left out,
 * and a y position for a summary line, or -1 when there is no room.
 */
package com.dragonminez.champions.client;

import java.util.ArrayList;
import java.util.List;

/** Screen-aware placement for compact cooldown HUD rows. */
public final class ChampionsCooldownLayout {
    public static final int ROW_HEIGHT = 16;
    public static final int ROW_GAP = 2;
    public static final int TRACK_WIDTH = 56;
    private static final int MIN_PANEL_WIDTH = 150;
    private static final int MAX_PANEL_WIDTH = 320;
    private static final int SCREEN_MARGIN = 4;

    private ChampionsCooldownLayout() {
    }

    public record Row(int index, int panelX, int y, int panelWidth,
                      int labelMaxWidth, int trackLeft, int trackRight, int trackTop) {
    }

    public record Result(List<Row> rows, int hiddenCount, int summaryY) {
    }

    public static Result compute(int screenWidth, int screenHeight, int baseY, int[] labelWidths) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        // The baseline is clamped to stay inside the four-pixel margins at the top and bottom of
        // the screen.
        int rowBottom = Math.min(Math.max(SCREEN_MARGIN, baseY), safeHeight - SCREEN_MARGIN);
        int available = Math.max(0, rowBottom - SCREEN_MARGIN);
        // Every row takes 16 pixels plus a 2-pixel gap, except that the last row needs no gap. 60
        // available pixels give (60+2)/18 = 3 rows.
        int byHeight = Math.max(0, (available + ROW_GAP) / (ROW_HEIGHT + ROW_GAP));
        int count = labelWidths == null ? 0 : labelWidths.length;
        int visible = Math.min(Math.min(8, count), byHeight);
        // When the height limit cuts the list, one row is given up to the summary line: 10 entries
        // with room for 3 show 2 rows and report 8 hidden.
        if (count > visible && visible == byHeight && visible > 0) visible--;

        int maxPanelWidth = Math.max(1, safeWidth - SCREEN_MARGIN * 2);
        List<Row> rows = new ArrayList<>(visible);
        for (int index = 0; index < visible; index++) {
            int labelWidth = labelWidths[index] < 0 ? 0 : labelWidths[index];
            // Label width plus an 8-pixel left inset, an 8-pixel gap, the 56-pixel track and an
            // 8-pixel right inset; the panel is then kept between the minimum width and the screen
            // width less its margins.
            int desired = labelWidth + 8 + 8 + TRACK_WIDTH + 8;
            int panelWidth = Math.min(maxPanelWidth, Math.max(MIN_PANEL_WIDTH, desired));
            int panelX = (safeWidth - panelWidth) / 2;
            int leftInset = Math.min(8, panelWidth / 2);
            int rightInset = Math.min(8, panelWidth / 2);
            int contentLeft = panelX + leftInset;
            int trackRight = panelX + panelWidth - rightInset;
            int trackWidth = Math.min(TRACK_WIDTH, Math.max(0, panelWidth - leftInset - rightInset));
            int trackLeft = Math.max(contentLeft, trackRight - trackWidth);
            // Keeps a 6-pixel gap between the label text and the track; a narrow panel can push
            // this down to 0.
            int labelMaxWidth = Math.max(0, trackLeft - contentLeft - 6);
            // Row 0 sits just above the baseline. With rowBottom 200, row 0 is at y=184 and row 1
            // at y=166.
            int y = rowBottom - (index + 1) * ROW_HEIGHT - index * ROW_GAP;
            rows.add(new Row(index, panelX, y, panelWidth, labelMaxWidth, trackLeft, trackRight, y + 6));
        }

        int hidden = Math.max(0, count - visible);
        int summaryY = hidden > 0
                ? rowBottom - (visible + 1) * ROW_HEIGHT - visible * ROW_GAP
                : -1;
        // The summary is dropped, as -1, if it would start above the top margin.
        if (summaryY < SCREEN_MARGIN) summaryY = -1;
        return new Result(List.copyOf(rows), hidden, summaryY);
    }
}
