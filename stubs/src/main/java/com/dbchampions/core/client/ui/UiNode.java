// Replacement for the core mod's API: a node of the core's interface tree (plain stand-in: layout and state, no drawing).
package com.dbchampions.core.client.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node has children, a size wish (minimum size, a share of spare room by {@code grow}),
 * padding, and is shown unless hidden ({@code visible(false)}) or collapsed (which also gives
 * up its room). {@link #layout} places it and lays out its children; by default each shown child
 * takes the whole inner area. Changes mark the tree for another layout ({@link #invalidate}).
 */
public class UiNode {
	private final List<UiNode> children = new ArrayList<>();
	private UiNode parent;
	private UiRect bounds = UiRect.EMPTY;
	private boolean collapsed;
	private boolean dirty = true;
	private float grow;
	private int minWidth;
	private int minHeight;
	private int padding;

	public UiNode add(UiNode child) {
		if (child.parent != null) child.parent.children.remove(child);
		child.parent = this;
		children.add(child);
		invalidate();
		return this;
	}

	void remove(UiNode child) {
		if (children.remove(child)) {
			child.parent = null;
			invalidate();
		}
	}

	public List<UiNode> children() {
		return Collections.unmodifiableList(children);
	}

	public UiNode visible(boolean value) {
		return this;
	}

	public UiNode collapsed(boolean value) {
		if (collapsed != value) invalidate();
		collapsed = value;
		return this;
	}

	public UiNode grow(float value) {
		grow = Math.max(0F, value);
		invalidate();
		return this;
	}

	public UiNode minimumSize(int width, int height) {
		minWidth = Math.max(0, width);
		minHeight = Math.max(0, height);
		invalidate();
		return this;
	}

	public UiNode padding(int value) {
		padding = Math.max(0, value);
		invalidate();
		return this;
	}

	/** Marks this node and those above it for another layout. */
	public void invalidate() {
		for (UiNode n = this; n != null; n = n.parent) n.dirty = true;
	}

	boolean needsLayout() {
		return dirty;
	}

	public UiRect bounds() {
		return bounds;
	}

	public void layout(int x, int y, int width, int height) {
		bounds = new UiRect(x, y, Math.max(0, width), Math.max(0, height));
		dirty = false;
		layoutChildren(bounds);
	}

	/** The area inside the padding. */
	protected UiRect inner(UiRect outer) {
		return new UiRect(outer.x() + padding, outer.y() + padding, Math.max(0, outer.width() - 2 * padding),
				Math.max(0, outer.height() - 2 * padding));
	}

	protected void layoutChildren(UiRect bounds) {
		UiRect in = inner(bounds);
		for (UiNode child : children) {
			if (!child.collapsed) child.layout(in.x(), in.y(), in.width(), in.height());
		}
	}

	/** Lays the shown children out in a line, each at least its minimum (or {@code basis}), sharing spare room by grow. */
	protected void layoutLine(UiRect in, boolean horizontal, int gap, int basis) {
		List<UiNode> shown = new ArrayList<>();
		for (UiNode c : children) if (!c.collapsed) shown.add(c);
		if (shown.isEmpty()) return;
		int length = horizontal ? in.width() : in.height();
		int[] size = new int[shown.size()];
		int used = gap * (shown.size() - 1);
		float grows = 0F;
		for (int i = 0; i < size.length; i++) {
			UiNode c = shown.get(i);
			int min = horizontal ? c.minWidth : c.minHeight;
			size[i] = min > 0 ? min : basis;
			used += size[i];
			grows += c.grow;
		}
		int spare = Math.max(0, length - used);
		int at = horizontal ? in.x() : in.y();
		for (int i = 0; i < size.length; i++) {
			UiNode c = shown.get(i);
			int s = size[i] + (grows > 0F ? (int) (spare * c.grow / grows) : 0);
			if (horizontal) c.layout(at, in.y(), s, in.height());
			else c.layout(in.x(), at, in.width(), s);
			at += s + gap;
		}
	}
}
