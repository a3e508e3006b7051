// Replacement for the core mod's API: an on/off switch with a label (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class UiToggle extends UiNode {
	public UiToggle(Component label) {
		minimumSize(0, 20);
	}

	/** Sets the state without telling the listener. */
	public UiToggle checked(boolean value) {
		return this;
	}

	public UiToggle onChanged(Consumer<Boolean> listener) {
		return this;
	}
}
