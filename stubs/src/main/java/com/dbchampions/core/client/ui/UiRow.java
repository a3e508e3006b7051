// Replacement for the core mod's API: children side by side (plain stand-in: layout only).
package com.dbchampions.core.client.ui;

public class UiRow extends UiNode {
	private int gap;

	public UiRow gap(int value) {
		gap = Math.max(0, value);
		invalidate();
		return this;
	}

	@Override
	protected void layoutChildren(UiRect bounds) {
		layoutLine(inner(bounds), true, gap, 60);
	}
}
