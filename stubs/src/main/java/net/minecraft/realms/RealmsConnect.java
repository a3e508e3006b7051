// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.realms;

import net.minecraft.client.gui.screens.Screen;

/** Connects to a Realms server; nothing goes over a network here, so it only keeps the screen to return to. */
public class RealmsConnect {
	private final Screen f_120688_;

	public RealmsConnect(Screen onlineScreen) {
		this.f_120688_ = onlineScreen;
	}
}
