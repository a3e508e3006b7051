// Replacement for the core mod's API: a colour picker dialog (plain stand-in: no drawing or picking input).
package com.dbchampions.core.client.ui;

import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/** Starts at {@code initial} (RGB); apply hands the colour over, default (when allowed) asks for none. */
public class UiColorPickerDialog extends UiModal {
	private int color;

	public UiColorPickerDialog(UiTheme theme, Component title, int initial, boolean allowDefault) {
		super(theme);
		this.color = initial & 0xFFFFFF;
	}

	public UiColorPickerDialog onApply(IntConsumer listener) {
		return this;
	}

	public UiColorPickerDialog onDefault(Runnable listener) {
		return this;
	}
}
