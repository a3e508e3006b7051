package com.dragonminez.champions.client.hotbar;

import com.dragonminez.champions.client.OverlayPacking;

/**
 * Geometry of the custom hotbar: a row of nine tiles centred at the bottom of
 * the screen, with the off-hand tile on one side and the charge gauge on the
 * other, and strips placed beyond them. {@link #reservation} gives the area
 * {@link OverlayPacking} keeps free for it.
 */
public final class ChampionsHotbarLayout {

    /** Tile edge. */
    public static final int TILE = 20;
    /** Gap between tiles. */
    public static final int GAP = 2;
    /**
     * 22 pixels from one tile's left edge to the next.
     */
    public static final int PITCH = TILE + GAP;
    /** Corner cut. */
    public static final int CUT = 3;

    /** Slot count and the width of the nine-tile row. */
    public static final int SLOTS = 9;
    /**
     * Equals stripWidth(9): 9 * 20 + 8 * 2 = 196; it must change with TILE, GAP or SLOTS.
     */
    public static final int WIDTH = 196;

    /** Space between the row and the off-hand tile, the gauge or a strip. */
    public static final int GROUP_GAP = 6;

    /** Width of the charge gauge. */
    public static final int GAUGE = 12;

    /** How far the selected tile is raised. */
    public static final int LIFT = 1;

    /** Height of the area reserved at the bottom of the screen. */
    public static final int RESERVE_HEIGHT = 64;

    /** XP track height + its offset above the bottom edge. */
    public static final int XP_HEIGHT = 3;
    public static final int XP_FROM_BOTTOM = 27;
    /** Offset of the XP level number above the bottom edge. */
    public static final int LEVEL_FROM_BOTTOM = 36;

    private ChampionsHotbarLayout() {
    }

    /** Left edge of the nine-tile row. */
    public static int left(int screenWidth) {
        // Integer halving: a 427 wide screen gives 213 - 98 = 115.
        return screenWidth / 2 - WIDTH / 2;
    }

    public static int right(int screenWidth) {
        return left(screenWidth) + WIDTH;
    }

    public static int top(int screenHeight) {
        // On a 240 high screen top is 219, and the selected tile, raised by LIFT, starts at 218.
        return screenHeight - TILE - LIFT;
    }

    public static int tileX(int screenWidth, int index) {
        return left(screenWidth) + index * PITCH;
    }

    /** X of the off-hand tile. */
    public static int offhandX(int screenWidth, boolean offhandRight) {
        // On a 320 wide screen left is 62 and right is 258, so the off-hand tile sits at 264 or at
        // 36.
        return offhandRight ? right(screenWidth) + GROUP_GAP : left(screenWidth) - GROUP_GAP - TILE;
    }

    /** X of the charge gauge, on the side opposite the off-hand. */
    public static int gaugeX(int screenWidth, boolean offhandRight) {
        return offhandRight ? left(screenWidth) - GROUP_GAP - GAUGE : right(screenWidth) + GROUP_GAP;
    }

    /** Rightmost x covered by the row, the off-hand tile and the gauge. */
    public static int reachRight(int screenWidth, boolean offhandRight, boolean gaugeOn) {
        // The off-hand tile is counted whether or not a stack is shown in it, and the gauge
        // whenever gaugeOn is true, even while full charge hides it. Strips therefore do not move
        // as those come and go.
        if (offhandRight) {
            return right(screenWidth) + GROUP_GAP + TILE;
        }
        return gaugeOn ? right(screenWidth) + GROUP_GAP + GAUGE : right(screenWidth);
    }

    /** Leftmost x covered by the row, the off-hand tile and the gauge. */
    public static int reachLeft(int screenWidth, boolean offhandRight, boolean gaugeOn) {
        if (!offhandRight) {
            return left(screenWidth) - GROUP_GAP - TILE;
        }
        return gaugeOn ? left(screenWidth) - GROUP_GAP - GAUGE : left(screenWidth);
    }

    /**
     * Width of a strip of {@code count} tiles, at least one.
     */
    public static int stripWidth(int count) {
        // A count of zero or less is sized as one tile; 3 tiles give 64.
        int n = Math.max(1, count);
        return n * TILE + (n - 1) * GAP;
    }

    /** X of a strip of {@code count} tiles placed beyond everything the hotbar covers on the given side. */
    public static int stripX(int screenWidth, int count, boolean rightSide, boolean offhandRight, boolean gaugeOn) {
        return rightSide ? reachRight(screenWidth, offhandRight, gaugeOn) + GROUP_GAP
                : reachLeft(screenWidth, offhandRight, gaugeOn) - GROUP_GAP - stripWidth(count);
    }

    /** The bottom area kept free for the row with an off-hand tile width on either side. */
    public static OverlayPacking.Box reservation(int screenWidth, int screenHeight) {
        // Symmetric: an off-hand tile plus gap on both sides, whichever side it is on. That is 248
        // wide, starting at 36 on a 320 wide screen. x is clamped at 0 and the width is capped at
        // the screen width. The 12px gauge fits in the same room.
        int x = left(screenWidth) - GROUP_GAP - TILE;
        return new OverlayPacking.Box(Math.max(0, x), Math.max(0, screenHeight - RESERVE_HEIGHT),
                Math.min(screenWidth, WIDTH + 2 * (GROUP_GAP + TILE)), RESERVE_HEIGHT);
    }
}
