// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {
	public ProgressScreen(boolean clearScreenAfterStop) {
		super(Component.m_237119_());
	}
}
