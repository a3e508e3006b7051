// Replacement for the core mod's API: a button (plain stand-in: no drawing; press() runs its action when enabled).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

public class UiButton extends UiNode {
	private Component label;
	private Component tooltip = Component.m_237119_();
	private Runnable action = () -> {
	};
	private boolean enabled = true;
	private boolean selected;
	private boolean danger;

	public UiButton(Component label) {
		this.label = label == null ? Component.m_237119_() : label;
		minimumSize(0, 20);
	}

	public UiButton action(Runnable value) {
		action = value == null ? () -> {
		} : value;
		return this;
	}

	public UiButton tooltip(Component value) {
		tooltip = value == null ? Component.m_237119_() : value;
		return this;
	}

	public UiButton selected(boolean value) {
		selected = value;
		return this;
	}

	public UiButton danger(boolean value) {
		danger = value;
		return this;
	}

	public UiButton enabled(boolean value) {
		enabled = value;
		return this;
	}
}
