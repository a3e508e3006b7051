// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
	private final Component reason;

	public DisconnectedScreen(Screen parent, Component title, Component reason) {
		this(parent, title, reason, Component.m_237115_("gui.toMenu"));
	}

	public DisconnectedScreen(Screen parent, Component title, Component reason, Component buttonText) {
		super(title);
		this.reason = reason;
	}
}
