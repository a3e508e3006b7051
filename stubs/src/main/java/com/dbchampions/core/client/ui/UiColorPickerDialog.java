// Replacement for the core mod's API: a colour picker dialog (plain stand-in: no drawing or picking input).
package com.dbchampions.core.client.ui;

import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/** Starts at {@code initial} (RGB); apply hands the colour over, default (when allowed) asks for none. */
public class UiColorPickerDialog extends UiModal {
	private final Component title;
	private final boolean allowDefault;
	private int color;
	private IntConsumer onApply = c -> {
	};
	private Runnable onDefault = () -> {
	};

	public UiColorPickerDialog(UiTheme theme, Component title, int initial, boolean allowDefault) {
		super(theme);
		this.title = title;
		this.color = initial & 0xFFFFFF;
		this.allowDefault = allowDefault;
	}

	public UiColorPickerDialog onApply(IntConsumer listener) {
		onApply = listener == null ? c -> {
		} : listener;
		return this;
	}

	public UiColorPickerDialog onDefault(Runnable listener) {
		onDefault = listener == null ? () -> {
		} : listener;
		return this;
	}
}
