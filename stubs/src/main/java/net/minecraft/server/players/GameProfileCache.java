// Stand-in for the game (Minecraft): the profiles of players the server has seen, by name and UUID.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
	private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
	private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

	public void m_10991_(GameProfile profile) {
		byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
		byId.put(profile.getId(), profile);
	}

	public Optional<GameProfile> m_10996_(String name) {
		return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
	}

	public Optional<GameProfile> m_11002_(UUID id) {
		return Optional.ofNullable(byId.get(id));
	}
}
