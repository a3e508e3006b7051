// Replacement for the core mod's API: a titled section of a form, children one under another (plain stand-in).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

public class UiFormSection extends UiColumn {
	private final Component title;
	private Component description = Component.m_237119_();

	public UiFormSection(Component title) {
		this.title = title == null ? Component.m_237119_() : title;
		gap(6);
		padding(4);
	}

	public UiFormSection description(Component text) {
		description = text == null ? Component.m_237119_() : text;
		return this;
	}
}
