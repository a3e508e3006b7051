// Stand-in for the game (Minecraft): one operator: a profile, its permission level (1 to 4), and whether it may join
// a full server.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpListEntry {
	private final GameProfile profile;
	private final int level;

	public ServerOpListEntry(GameProfile profile, int level, boolean bypassesPlayerLimit) {
		this.profile = profile;
		this.level = level;
	}

	/** Stand-in use: whose entry this is. */
	public GameProfile profile() {
		return profile;
	}

	/** Stand-in use: the permission level. */
	public int level() {
		return level;
	}
}
