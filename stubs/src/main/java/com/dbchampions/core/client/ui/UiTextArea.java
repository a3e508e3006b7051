// Replacement for the core mod's API: a multi-line text input (plain stand-in: no drawing or typing).
package com.dbchampions.core.client.ui;

import java.util.function.Consumer;

public class UiTextArea extends UiNode {
	private String value = "";
	private int maxLength = 32_768;

	public UiTextArea() {
		minimumSize(0, 60);
	}

	/** Sets the text, cut to the maximum length, without telling the listener. */
	public UiTextArea value(String text) {
		value = cut(text == null ? "" : text);
		return this;
	}

	public UiTextArea maxLength(int value) {
		maxLength = Math.max(1, value);
		this.value = cut(this.value);
		return this;
	}

	public UiTextArea onChanged(Consumer<String> listener) {
		return this;
	}

	private String cut(String text) {
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}
}
