// Replacement for the core mod's API: a screen drawn from a tree of interface nodes (plain stand-in: layout, no drawing).
package com.dbchampions.core.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The tree is built by {@link #createRoot} each time the screen is initialised (opened or
 * resized); it is laid out over the whole screen whenever it changed. Dialogs shown with
 * {@link #showModal} join the root until they close.
 */
public abstract class UiTreeScreen extends Screen {
	private final UiTheme theme;
	private UiNode root;

	protected UiTreeScreen(Component title, UiTheme theme) {
		super(title);
		this.theme = theme == null ? UiTheme.championsDark() : theme;
	}

	protected abstract UiNode createRoot();

	public UiTheme theme() {
		return theme;
	}

	public UiNode root() {
		if (root == null) root = createRoot();
		return root;
	}

	public void showModal(UiModal modal) {
		UiNode r = root();
		modal.shownBy(() -> r.remove(modal));
		r.add(modal);
		layoutTree();
	}

	private void layoutTree() {
		root().layout(0, 0, f_96543_, f_96544_);
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		root = createRoot();
		layoutTree();
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (root().needsLayout()) layoutTree();
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}
}
