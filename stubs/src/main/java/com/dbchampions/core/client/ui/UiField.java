// Replacement for the core mod's API: a labelled form field around one control (plain stand-in: layout only).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

/** The label sits above the control; description, unit and error are kept for the field's text. */
public class UiField extends UiNode {
	private static final int LABEL = 12;

	private final UiNode control;

	public UiField(Component label, UiNode control) {
		this.control = control;
		add(control);
		minimumSize(0, LABEL + 22);
	}

	public UiField description(Component text) {
		return this;
	}

	public UiField unit(Component text) {
		return this;
	}

	/** An empty text clears the error. */
	public UiField error(Component text) {
		return this;
	}

	@Override
	protected void layoutChildren(UiRect bounds) {
		UiRect in = inner(bounds);
		control.layout(in.x(), in.y() + LABEL, in.width(), Math.max(0, in.height() - LABEL));
	}
}
