// Stand-in for the game (Minecraft): the server's one scoreboard, shared by all its levels.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
	private final MinecraftServer server;

	public ServerScoreboard(MinecraftServer server) {
		this.server = server;
	}
}
