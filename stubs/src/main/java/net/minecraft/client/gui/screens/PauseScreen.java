// Stand-in for the game client (Minecraft): plain state, no rendering. The pause menu (Escape in game): back to the
// game, and the options.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
	private final boolean showPauseMenu;

	public PauseScreen(boolean showPauseMenu) {
		super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
		this.showPauseMenu = showPauseMenu;
	}

	@Override
	protected void m_7856_() {
		if (!showPauseMenu) return;
		int x = this.f_96543_ / 2 - 102;
		int y = this.f_96544_ / 4 + 8;
		m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> this.f_96541_.m_91152_(null))
				.m_252987_(x, y, 204, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237115_("menu.options"),
				b -> this.f_96541_.m_91152_(new OptionsScreen(this, this.f_96541_.f_91066_)))
				.m_252987_(x, y + 24, 204, 20).m_253136_());
	}
}
