// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;

/** Asks servers for their status. This stand-in has no network: every ping fails. */
public class ServerStatusPinger {
	public void m_105459_(ServerData data, Runnable onStatus) throws UnknownHostException {
		throw new UnknownHostException("no network in this stand-in");
	}

	public void m_105453_() {
	}

	public void m_105465_() {
	}
}
