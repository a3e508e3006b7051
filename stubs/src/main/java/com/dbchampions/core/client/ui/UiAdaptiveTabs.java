// Replacement for the core mod's API: a tab strip that turns compact below a width (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

public class UiAdaptiveTabs extends UiNode {
	private final List<Component> tabs = new ArrayList<>();
	private int selected;

	public UiAdaptiveTabs() {
		minimumSize(0, 24);
	}

	public UiAdaptiveTabs compactWidth(int value) {
		return this;
	}

	public UiAdaptiveTabs tab(Component label) {
		tabs.add(label == null ? Component.m_237119_() : label);
		return this;
	}

	/** Shows the tab as selected without telling the listener. */
	public UiAdaptiveTabs selected(int index) {
		selected = tabs.isEmpty() ? 0 : Math.max(0, Math.min(index, tabs.size() - 1));
		return this;
	}

	public UiAdaptiveTabs onSelected(IntConsumer listener) {
		return this;
	}
}
