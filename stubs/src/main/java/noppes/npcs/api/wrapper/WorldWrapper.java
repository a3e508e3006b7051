// Plain stand-in for an outside mod, CustomNPCs: the API's wrapper of a server level.
package noppes.npcs.api.wrapper;

import net.minecraft.server.level.ServerLevel;

public class WorldWrapper {
	private final ServerLevel level;

	public WorldWrapper(ServerLevel level) {
		this.level = level;
	}

	public ServerLevel getMCLevel() {
		return level;
	}
}
