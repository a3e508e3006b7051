// Replacement for the core mod's API: a validation message under a control (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

public class UiValidationMessage extends UiNode {
	public enum Severity {
		INFO,
		WARNING,
		ERROR
	}

	private Component value = Component.m_237119_();

	public UiValidationMessage() {
		minimumSize(0, 10);
	}

	public UiValidationMessage severity(Severity value) {
		return this;
	}

	public UiValidationMessage value(Component text) {
		value = text == null ? Component.m_237119_() : text;
		return this;
	}
}
