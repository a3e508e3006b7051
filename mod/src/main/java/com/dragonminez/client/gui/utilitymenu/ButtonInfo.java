package com.dragonminez.client.gui.utilitymenu;

import net.minecraft.network.chat.Component;

/**
 * What a utility-menu slot shows this frame: its label, the value under it and whether it is
 * the selected one. The empty info (no label) hides the slot.
 */
public record ButtonInfo(Component label, Component value, boolean selected) {
	/** A hidden slot. */
	public ButtonInfo() {
		this(null, null, false);
	}

	public boolean visible() {
		return label != null;
	}
}
