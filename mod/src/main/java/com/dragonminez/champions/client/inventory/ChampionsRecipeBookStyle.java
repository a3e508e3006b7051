/*
 * Redraws parts of the recipe book in the Champions theme, but only while
 * ChampionsInventory.themedNow() holds. Each entry point returns false without drawing when it
 * does not apply, and true after drawing. background covers the panel, tab covers category tabs,
 * and recipe covers recipe tiles. toggle handles two exact regions of the recipe book texture and
 * hands off to arrow or filter.
 */
package com.dragonminez.champions.client.inventory;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class ChampionsRecipeBookStyle {

	private static final ResourceLocation RECIPE_BOOK = new ResourceLocation("minecraft", "textures/gui/recipe_book.png");

	private static final int NAVY = 0x101B27;
	private static final int RAIL = 0x425562;
	private static final int WELL = 0x070D14;
	private static final int MISSING = 0x2A1C22;
	private static final int MISSING_RAIL = 0xE07A6A;
	private static final int CYAN = 0xFF94CFE2;
	private static final int GOLD = 0xFFEBC568;

	private ChampionsRecipeBookStyle() {
	}

	/**
	 * Draws the panel plate, top glow and accents, a magnifier icon at (x+11, y+16), and a darker
	 * 131x106 well starting at (x+8, y+28).
	 */
	public static boolean background(GuiGraphics g, int x, int y, int w, int h) {
		if (!ChampionsInventory.themedNow()) {
			return false;
		}
		ChampionsMenuTheme.plate(g, x, y, w, h, 5, ChampionsMenuTheme.alpha(NAVY, .97f));
		g.m_280024_(x + 5, y + 1, x + w - 1, y + 40,
			ChampionsMenuTheme.alpha(CYAN, .05f), ChampionsMenuTheme.alpha(CYAN, 0f));
		g.m_280509_(x + 8, y, x + w - 4, y + 1, ChampionsMenuTheme.alpha(CYAN, .24f));
		g.m_280509_(x + 6, y, x + 34, y + 1, ChampionsMenuTheme.alpha(CYAN, .72f));
		g.m_280509_(x + w - 1, y + 7, x + w, y + 26, ChampionsMenuTheme.alpha(CYAN, .45f));

		ChampionsInventoryPainter.magnifier(g, x + 11, y + 16, ChampionsMenuTheme.alpha(CYAN, .80f));
		ChampionsMenuTheme.plate(g, x + 8, y + 28, 131, 106, 4, ChampionsMenuTheme.alpha(WELL, .55f));
		return true;
	}

	/**
	 * The face is brightest when chosen, slightly lit on hover and dark otherwise. Only a chosen
	 * tab gets the gold top rail.
	 */
	public static boolean tab(GuiGraphics g, int x, int y, int w, int h, int leftPos, boolean chosen, boolean hover) {
		if (!ChampionsInventory.themedNow()) {
			return false;
		}
		// The tab runs from x to leftPos+31 and is never shorter than 8 px. With leftPos 100 and x
		// 70 it is 61 px; with x 135 the raw value is -4, so it becomes 8.
		int length = Math.max(8, leftPos + 31 - x);
		int face = chosen
			? ChampionsMenuTheme.alpha(NAVY, .97f)
			: ChampionsMenuTheme.alpha(hover ? 0x15212D : 0x0B131C, .95f);
		ChampionsMenuTheme.plate(g, x, y, length, h - 2, 4, face);
		int rail = chosen ? ChampionsMenuTheme.alpha(GOLD, .90f)
			: hover ? ChampionsMenuTheme.alpha(CYAN, .80f) : ChampionsMenuTheme.alpha(RAIL, .70f);
		g.m_280509_(x, y + 4, x + 1, y + h - 6, rail);
		if (chosen) {
			g.m_280509_(x + 4, y, x + length - 1, y + 1, ChampionsMenuTheme.alpha(GOLD, .50f));
		}
		return true;
	}

	public static boolean recipe(GuiGraphics g, int x, int y, int w, int h, int u, int v, boolean chosen) {
		if (!ChampionsInventory.themedNow()) {
			return false;
		}
		// The tile state comes only from the texture coordinates: u below 54 gives the normal face
		// and any higher u gives the MISSING colours. v of 231 or more adds a shortcut backing
		// plate.
		boolean ready = u < 54;
		boolean shortcut = v >= 231;
		// Tiles are drawn square. A 25x25 shortcut tile becomes a 23 px square over a 23x23
		// backing plate offset by 2 px, and the chosen outline grows 1 px on each side.
		int side = shortcut ? Math.min(w, h) - 2 : Math.min(w, h);
		if (shortcut) {
			ChampionsMenuTheme.plate(g, x + 2, y + 2, w - 2, h - 2, 3, ChampionsMenuTheme.alpha(0x1A2938, .55f));
		}
		if (chosen) {
			ChampionsMenuTheme.plate(g, x - 1, y - 1, side + 2, side + 2, 4, ChampionsMenuTheme.alpha(CYAN, .85f));
		}
		ChampionsMenuTheme.plate(g, x, y, side, side, 3, ChampionsMenuTheme.alpha(ready ? 0x1A2938 : MISSING, .96f));
		g.m_280509_(x + 3, y + side - 1, x + side - 3, y + side,
			ready ? ChampionsMenuTheme.alpha(CYAN, .45f) : ChampionsMenuTheme.alpha(MISSING_RAIL, .55f));
		return true;
	}

	/**
	 * Only the vanilla recipe_book texture is matched, and only two exact regions: 12x17 at (1,
	 * 208) for the arrow and 26x16 at (152, 41) for the filter. Anything else returns false.
	 */
	public static boolean toggle(GuiGraphics g, ResourceLocation texture, int x, int y, int w, int h, int u, int v,
	                             boolean triggered, boolean hover) {
		if (!RECIPE_BOOK.equals(texture) || !ChampionsInventory.themedNow()) {
			return false;
		}
		if (w == 12 && h == 17 && u == 1 && v == 208) {
			arrow(g, x, y, triggered, hover);
			return true;
		}
		if (w == 26 && h == 16 && u == 152 && v == 41) {
			filter(g, x, y, w, h, triggered, hover);
			return true;
		}
		return false;
	}

	private static void arrow(GuiGraphics g, int x, int y, boolean back, boolean hover) {
		ChampionsMenuTheme.plate(g, x, y, 12, 17, 3, ChampionsMenuTheme.alpha(hover ? 0x21404F : 0x1A2938, .95f));
		int color = hover ? 0xFFE4EDF3 : CYAN;
		// Columns run 4 to 7 forward, or 7 to 4 when back is set. Both diagonals reach row y+8 at
		// i=3, which forms the tip.
		for (int i = 0; i < 4; i++) {
			int column = back ? 7 - i : 4 + i;
			g.m_280509_(x + column, y + 5 + i, x + column + 1, y + 6 + i, color);
			g.m_280509_(x + column, y + 11 - i, x + column + 1, y + 12 - i, color);
		}
	}

	private static void filter(GuiGraphics g, int x, int y, int w, int h, boolean active, boolean hover) {
		ChampionsMenuTheme.plate(g, x, y, w, h, 3, ChampionsMenuTheme.alpha(hover ? 0x21404F : 0x1A2938, .95f));
		g.m_280509_(x + 3, y + h - 2, x + w - 3, y + h - 1,
			active ? ChampionsMenuTheme.alpha(GOLD, .75f)
				: hover ? ChampionsMenuTheme.alpha(CYAN, .60f) : ChampionsMenuTheme.alpha(RAIL, .70f));

		int grid = active ? ChampionsMenuTheme.alpha(0xFFE4EDF3, .90f) : ChampionsMenuTheme.alpha(0xFF8C9DAC, .90f);
		// The grid is nine 2x2 dots on a 3 px pitch, covering x+4 to x+12 and y+4 to y+12.
		for (int cx = 0; cx < 3; cx++) {
			for (int cy = 0; cy < 3; cy++) {
				g.m_280509_(x + 4 + cx * 3, y + 4 + cy * 3, x + 6 + cx * 3, y + 6 + cy * 3, grid);
			}
		}
		// When active, a gold tick is drawn from seven 2x1 points. When inactive, three grey
		// strokes 7 px wide are drawn beside the grid.
		if (active) {
			int[][] tick = {{15, 8}, {16, 9}, {17, 10}, {18, 9}, {19, 8}, {20, 7}, {21, 6}};
			for (int[] point : tick) {
				g.m_280509_(x + point[0], y + point[1], x + point[0] + 2, y + point[1] + 1, GOLD);
			}
		} else {
			int strike = ChampionsMenuTheme.alpha(0xFF8C9DAC, .90f);
			for (int row = 0; row < 3; row++) {
				g.m_280509_(x + 15, y + 4 + row * 3, x + 22, y + 5 + row * 3, strike);
			}
		}
	}
}
