// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;

public class LanguageSelectScreen extends Screen {
	public LanguageSelectScreen(Screen lastScreen, Options options, LanguageManager languageManager) {
		super(Component.m_237115_("options.language.title"));
	}
}
