// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
	public boolean m_6982_() {
		return false;
	}

	public boolean isDedicatedServer() {
		return m_6982_();
	}
}
