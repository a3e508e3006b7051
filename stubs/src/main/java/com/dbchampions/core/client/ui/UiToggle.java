// Replacement for the core mod's API: an on/off switch with a label (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class UiToggle extends UiNode {
	private final Component label;
	private boolean checked;
	private Consumer<Boolean> onChanged = v -> {
	};

	public UiToggle(Component label) {
		this.label = label == null ? Component.m_237119_() : label;
		minimumSize(0, 20);
	}

	/** Sets the state without telling the listener. */
	public UiToggle checked(boolean value) {
		checked = value;
		return this;
	}

	public UiToggle onChanged(Consumer<Boolean> listener) {
		onChanged = listener == null ? v -> {
		} : listener;
		return this;
	}
}
