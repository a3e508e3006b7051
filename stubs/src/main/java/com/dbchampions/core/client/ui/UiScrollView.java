// Replacement for the core mod's API: a scrolling viewport over one child (plain stand-in: no scrolling input).
package com.dbchampions.core.client.ui;

/** The child is laid out at the viewport's width and at least its height; the offset starts at the top. */
public class UiScrollView extends UiNode {
	private final UiNode content;

	public UiScrollView(UiNode content) {
		this.content = content;
		add(content);
	}

	@Override
	protected void layoutChildren(UiRect bounds) {
		UiRect in = inner(bounds);
		content.layout(in.x(), in.y(), in.width(), in.height());
	}
}
