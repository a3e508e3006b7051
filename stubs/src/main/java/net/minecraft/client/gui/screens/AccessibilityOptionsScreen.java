// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class AccessibilityOptionsScreen extends Screen {
	public AccessibilityOptionsScreen(Screen lastScreen, Options options) {
		super(Component.m_237115_("options.accessibility.title"));
	}
}
