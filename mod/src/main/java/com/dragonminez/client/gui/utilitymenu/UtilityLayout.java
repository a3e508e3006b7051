/*
 * Computes rectangles for the utility menu's explorer modal, centre points for the radial view,
 * hit tests and exponential smoothing. explorer derives every Rect from screen size and entry
 * count. Explorer.rowAt maps a pointer back to an entry index using the same ROW pitch.
 */
package com.dragonminez.client.gui.utilitymenu;

/** Pure layout/input geometry for the utility menu. */
public final class UtilityLayout {
	public static final int ROW = 28;

	private UtilityLayout() {
	}

	public record Rect(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}

		public boolean contains(double px, double py) {
			// Half-open, so a point on the right or bottom edge is outside.
			return px >= x && px < right() && py >= y && py < bottom();
		}
	}

	public record Explorer(Rect modal, Rect list, Rect detail, Rect search, Rect back, Rect action, Rect preview,
			int rows) {
		public int rowAt(double x, double y, int scroll, int count) {
			if (!list.contains(x, y)) {
				return -1;
			}
			int row = (int) ((y - list.y()) / ROW);
			// The last 3 pixels of each row are a gap. An offset of 53 gives row 1, but 53 % 28 =
			// 25, so it returns -1.
			if ((y - list.y()) % ROW >= ROW - 3) {
				return -1;
			}
			int index = scroll + row;
			// A row past the visible rows or an index past count also gives -1.
			return row < rows && index < count ? index : -1;
		}
	}

	public static Explorer explorer(int screenWidth, int screenHeight, int count) {
		int width = Math.min(480, screenWidth - 24);
		int maxRows = Math.max(5, Math.min(8, count));
		// maxRows is kept in 5..8, and rows then fits the screen with a floor of 2. A height of
		// 400 allows 7.
		int rows = Math.max(2, Math.min(maxRows, (screenHeight - 190) / ROW));
		int height = rows * ROW + 90;
		int x = (screenWidth - width) / 2;
		int y = Math.max(54, (screenHeight - height) / 2);
		// 36 pixels cover the three 12-pixel margins. At width 480 this gives 209, leaving 235 for
		// detail.
		int leftWidth = Math.round((width - 36) * 0.47F);
		Rect modal = new Rect(x, y, width, height);
		Rect list = new Rect(x + 12, y + 60, leftWidth, rows * ROW);
		Rect detail = new Rect(list.right() + 12, y + 42, width - leftWidth - 36, height - 54);
		Rect action = new Rect(detail.x() + 10, detail.bottom() - 33, detail.width() - 20, 23);
		Rect preview = new Rect(detail.x() + 8, detail.y() + 50, detail.width() - 16,
				Math.max(0, action.y() - detail.y() - 60));
		return new Explorer(modal, list, detail, new Rect(list.x(), y + 34, leftWidth, 22), new Rect(x + 12, y + 10, 22, 19),
				action, preview, rows);
	}

	public static float radialX(int width) {
		// Screens at least 560 wide move the centre 84 pixels left.
		return width >= 560 ? (width - 168) / 2F : width / 2F;
	}

	public static float radialY(int height) {
		return height / 2F + 4F;
	}

	public static float approach(float current, float target, float seconds) {
		// The fraction 1 - e^(-14s) does not depend on frame rate. At 0.05 s it closes about half
		// the gap, and negative time returns current.
		return current + (target - current) * (float) -Math.expm1(-14F * Math.max(0F, seconds));
	}
}
