// Stand-in for Forge: fired while the server starts.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {

	public ServerStartingEvent(MinecraftServer server) {
		super(server);
	}
}
