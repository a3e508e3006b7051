// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game's main menu: its buttons, laid out as the game lays them out; nothing is drawn. */
public class TitleScreen extends Screen {
	public TitleScreen() {
		super(Component.m_237115_("narrator.screen.title"));
	}

	/**
	 * The menu's buttons: singleplayer, multiplayer and Realms in a column, then the language, options and
	 * accessibility buttons. The world list, the server list and Realms have no screen on this client, so their
	 * buttons open nothing.
	 */
	@Override
	protected void m_7856_() {
		int top = this.f_96544_ / 4 + 48;
		int x = this.f_96543_ / 2 - 100;
		m_142416_(Button.m_253074_(Component.m_237115_("menu.singleplayer"), button -> {
		}).m_252987_(x, top, 200, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237115_("menu.multiplayer"), button -> {
		}).m_252987_(x, top + 24, 200, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237115_("menu.online"), button -> {
		}).m_252987_(x, top + 48, 200, 20).m_253136_());
		Options options = this.f_96541_.f_91066_;
		m_142416_(Button.m_253074_(Component.m_237115_("options.language"),
				button -> this.f_96541_.m_91152_(new LanguageSelectScreen(this, options, this.f_96541_.m_91102_())))
				.m_252987_(x - 24, top + 84, 20, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237115_("menu.options"),
				button -> this.f_96541_.m_91152_(new OptionsScreen(this, options)))
				.m_252987_(x, top + 84, 98, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237115_("options.accessibility"),
				button -> this.f_96541_.m_91152_(new AccessibilityOptionsScreen(this, options)))
				.m_252987_(x + 204, top + 84, 20, 20).m_253136_());
	}

	@Override
	public void m_86600_() {
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}
}
