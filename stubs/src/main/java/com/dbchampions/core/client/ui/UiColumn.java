// Replacement for the core mod's API: children one under another (plain stand-in: layout only).
package com.dbchampions.core.client.ui;

public class UiColumn extends UiNode {
	private int gap;

	public UiColumn gap(int value) {
		gap = Math.max(0, value);
		invalidate();
		return this;
	}

	@Override
	protected void layoutChildren(UiRect bounds) {
		layoutLine(inner(bounds), false, gap, 20);
	}
}
