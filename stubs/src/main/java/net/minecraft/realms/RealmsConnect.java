// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.realms;

import net.minecraft.client.gui.screens.Screen;

/** Connects to a Realms server; nothing goes over a network here, so it only keeps the screen to return to. */
public class RealmsConnect {

	public RealmsConnect(Screen onlineScreen) {
	}
}
