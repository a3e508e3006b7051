// Replacement for the core mod's API: a titled section of a form, children one under another (plain stand-in).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

public class UiFormSection extends UiColumn {
	public UiFormSection(Component title) {
		gap(6);
		padding(4);
	}

	public UiFormSection description(Component text) {
		return this;
	}
}
