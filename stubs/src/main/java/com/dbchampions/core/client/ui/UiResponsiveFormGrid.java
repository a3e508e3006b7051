// Replacement for the core mod's API: form fields in as many columns as the width allows (plain stand-in: layout only).
package com.dbchampions.core.client.ui;

import java.util.ArrayList;
import java.util.List;

/** Columns: as many of at least {@code minimumColumnWidth} as fit (one at least); fields fill rows left to right. */
public class UiResponsiveFormGrid extends UiNode {
	private int columnWidth = 200;
	private int columnGap;
	private int rowGap;

	public UiResponsiveFormGrid minimumColumnWidth(int value) {
		columnWidth = Math.max(1, value);
		invalidate();
		return this;
	}

	public UiResponsiveFormGrid gaps(int column, int row) {
		columnGap = Math.max(0, column);
		rowGap = Math.max(0, row);
		invalidate();
		return this;
	}

	public UiResponsiveFormGrid field(UiField field) {
		add(field);
		return this;
	}

	@Override
	protected void layoutChildren(UiRect bounds) {
		UiRect in = inner(bounds);
		int columns = Math.max(1, (in.width() + columnGap) / (columnWidth + columnGap));
		int width = (in.width() - columnGap * (columns - 1)) / columns;
		List<UiNode> shown = new ArrayList<>(children());
		int y = in.y();
		for (int i = 0; i < shown.size(); i += columns) {
			int rowHeight = 34;
			for (int k = 0; k < columns && i + k < shown.size(); k++) {
				shown.get(i + k).layout(in.x() + k * (width + columnGap), y, width, rowHeight);
			}
			y += rowHeight + rowGap;
		}
	}
}
