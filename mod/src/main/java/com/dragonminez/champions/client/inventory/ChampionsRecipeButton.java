/*
 * Replaces a recipe book button with a themed one that copies the original's position and size and
 * delegates presses to original.m_5691_(). On every render it moves itself back onto the
 * original's position before drawing. The frame and book glyph are lit whenever the screen's
 * recipe book is open, whether or not the button is hovered.
 */
package com.dragonminez.champions.client.inventory;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

final class ChampionsRecipeButton extends Button {

	private static final String KEY = "gui.dragonminez.inventory.recipe_book";

	private final InventoryScreen screen;
	private final Button original;

	ChampionsRecipeButton(InventoryScreen screen, Button original) {
		super(original.m_252754_(), original.m_252907_(), original.m_5711_(), original.m_93694_(),
			Component.m_237115_(KEY), b -> original.m_5691_(), f_252438_);
		this.screen = screen;
		this.original = original;
		m_257544_(Tooltip.m_257550_(ChampionsMenuTheme.clean(Component.m_237115_(KEY))));
	}

	@Override
	protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Keeping the position tied to the original each frame means a relayout that moves the
		// original also moves this button.
		if (m_252754_() != original.m_252754_() || m_252907_() != original.m_252907_()) {
			m_264152_(original.m_252754_(), original.m_252907_());
		}
		boolean open = screen.m_5564_().m_100385_();
		boolean hover = m_198029_();
		ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover ? 1f : 0f,
			open, true, 0xFF94CFE2);
		// The glyph is gold while the book is open, regardless of hover. When closed it is
		// near-white on hover and 90% cyan otherwise.
		int color = open ? 0xFFEBC568
			: hover ? 0xFFE4EDF3 : ChampionsMenuTheme.alpha(0xFF94CFE2, .90f);
		ChampionsInventoryPainter.bookGlyph(g, m_252754_() + f_93618_ / 2, m_252907_() + f_93619_ / 2, color);
	}

	/**
	 * Overrides the click sound to play MainSounds.UI_MENU_SWITCH with the values 1 and 0.5.
	 */
	@Override
	public void m_7435_(SoundManager soundManager) {
		soundManager.m_120367_(SimpleSoundInstance.m_119755_(MainSounds.UI_MENU_SWITCH.get(), 1f, .5f));
	}
}
