// Stand-in for the game (Minecraft): the server's operators, by profile id. Kept in memory only.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class ServerOpList {
	private final Map<UUID, ServerOpListEntry> entries = new LinkedHashMap<>();

	/** Adds the entry, in place of any earlier one for the same profile. */
	public void m_11381_(ServerOpListEntry entry) {
		entries.put(entry.profile().getId(), entry);
	}

	/** Stand-in use: the profile's entry, or null if it is no operator. */
	@Nullable
	public ServerOpListEntry get(GameProfile profile) {
		return entries.get(profile.getId());
	}

	/** Stand-in use: the profile is no longer an operator. */
	public void remove(GameProfile profile) {
		entries.remove(profile.getId());
	}
}
