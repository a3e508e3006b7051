// Replacement for the core mod's API: a text line or paragraph (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

public class UiText extends UiNode {
	private Component value;
	private int color;

	public UiText(Component value, int color) {
		this.value = value == null ? Component.m_237119_() : value;
		this.color = color;
		minimumSize(0, 10);
	}

	public UiText value(Component text) {
		value = text == null ? Component.m_237119_() : text;
		invalidate();
		return this;
	}

	public UiText color(int argb) {
		color = argb;
		return this;
	}

	public UiText wrap(boolean value) {
		invalidate();
		return this;
	}

	/** At most this many lines when wrapping (0: no limit). */
	public UiText maxLines(int value) {
		invalidate();
		return this;
	}
}
