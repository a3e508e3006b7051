package com.dragonminez.server.commands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Permission levels of the mod's commands and admin actions, on the game's operator scale:
 * 0 everyone, 2 game masters (cheat commands, command blocks), 3 server admins, 4 owners (the
 * console always has 4).
 */
public final class DMZPermissions {
	/** Editing forms, granting techniques and the other game-master actions. */
	public static final int ADMIN = 2;
	/** Memory diagnostics write files under logs/ and snapshot the server, so only server admins. */
	public static final int MEMORY_DIAGNOSTICS = 3;

	private DMZPermissions() {}

	/** Whether a command source (player, console, command block) has the level. */
	public static boolean hasPermission(CommandSourceStack source, int level) {
		return source != null && source.m_6761_(level);
	}

	/** Whether an online player has the level: their operator level on this server. */
	public static boolean hasPermission(ServerPlayer player, int level) {
		return player != null && player.m_20310_(level);
	}
}
