// Replacement for the core mod's API: a rectangle of the core's interface, in GUI pixels.
package com.dbchampions.core.client.ui;

public record UiRect(int x, int y, int width, int height) {
	public static final UiRect EMPTY = new UiRect(0, 0, 0, 0);

	public int bottom() {
		return y + height;
	}
}
