// Replacement for the core mod's API: a button (plain stand-in: no drawing; nothing presses it here).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

public class UiButton extends UiNode {
	private boolean selected;

	public UiButton(Component label) {
		minimumSize(0, 20);
	}

	public UiButton action(Runnable value) {
		return this;
	}

	public UiButton tooltip(Component value) {
		return this;
	}

	public UiButton selected(boolean value) {
		selected = value;
		return this;
	}

	public UiButton danger(boolean value) {
		return this;
	}

	public UiButton enabled(boolean value) {
		return this;
	}
}
