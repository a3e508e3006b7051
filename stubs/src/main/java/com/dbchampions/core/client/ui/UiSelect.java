// Replacement for the core mod's API: a choice among options (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/** The selected index is -1 with no options; {@link #selectSilently} sets it without telling the listener. */
public class UiSelect extends UiNode {
	private List<Component> options = List.of();
	private int selected = -1;

	public UiSelect() {
		minimumSize(0, 20);
	}

	public UiSelect options(List<Component> values) {
		options = values == null ? List.of() : List.copyOf(values);
		selected = options.isEmpty() ? -1 : Math.max(0, Math.min(selected, options.size() - 1));
		invalidate();
		return this;
	}

	public UiSelect selectSilently(int index) {
		selected = options.isEmpty() ? -1 : Math.max(0, Math.min(index, options.size() - 1));
		return this;
	}

	public UiSelect onSelected(IntConsumer listener) {
		return this;
	}
}
