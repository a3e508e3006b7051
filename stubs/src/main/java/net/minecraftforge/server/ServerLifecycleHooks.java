// Stand-in for Forge: the server currently running (set by the host when it starts and stops one).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {

	private static volatile MinecraftServer currentServer;

	private ServerLifecycleHooks() {
	}

	public static MinecraftServer getCurrentServer() {
		return currentServer;
	}

	/** Host side: the server that has started, or null once it has stopped. */
	public static void setCurrentServer(MinecraftServer server) {
		currentServer = server;
	}
}
