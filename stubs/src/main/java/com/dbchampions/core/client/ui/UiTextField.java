// Replacement for the core mod's API: a one-line text input (plain stand-in: no drawing or typing).
package com.dbchampions.core.client.ui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class UiTextField extends UiNode {
	private String value = "";
	private int maxLength = 256;

	public UiTextField() {
		minimumSize(0, 20);
	}

	/** Sets the text, cut to the maximum length, without telling the listener. */
	public UiTextField value(String text) {
		value = cut(text == null ? "" : text);
		return this;
	}

	public UiTextField hint(Component text) {
		return this;
	}

	public UiTextField maxLength(int value) {
		maxLength = Math.max(1, value);
		this.value = cut(this.value);
		return this;
	}

	public UiTextField editable(boolean value) {
		return this;
	}

	public UiTextField onChanged(Consumer<String> listener) {
		return this;
	}

	private String cut(String text) {
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}
}
