// Stand-in for Forge: fired before the server loads its levels.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {

	public ServerAboutToStartEvent(MinecraftServer server) {
		super(server);
	}
}
