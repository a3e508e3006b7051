// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Connecting to a server: shows itself; there is no network client here. */
public class ConnectScreen extends Screen {
	private ConnectScreen(Screen parent) {
		super(Component.m_237115_("connect.connecting"));
	}

	public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
		minecraft.m_91152_(new ConnectScreen(parent));
		minecraft.setCurrentServer(data);
	}
}
