// Replacement for the core mod's API: a number input that reports text which is not a number (plain stand-in: no typing).
package com.dbchampions.core.client.ui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class UiNumberField extends UiNode {
	private String value = "";
	private int maxLength = 64;

	public UiNumberField() {
		minimumSize(0, 20);
	}

	public UiNumberField value(String text) {
		value = text == null ? "" : text.length() > maxLength ? text.substring(0, maxLength) : text;
		return this;
	}

	public UiNumberField maxLength(int value) {
		maxLength = Math.max(1, value);
		return this;
	}

	public UiNumberField onChanged(Consumer<String> listener) {
		return this;
	}

	/** Empty while the text is blank or a finite number; otherwise the message to show. */
	public Component error() {
		String t = value.trim();
		if (t.isEmpty()) return Component.m_237119_();
		try {
			if (Double.isFinite(Double.parseDouble(t))) return Component.m_237119_();
		} catch (NumberFormatException e) {
			// falls through to the message
		}
		return Component.m_237115_("championscore.ui.number.invalid");
	}
}
