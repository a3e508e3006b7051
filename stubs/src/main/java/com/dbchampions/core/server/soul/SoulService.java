// Replacement for the core mod's API: the soul (alma) service of the server object.
package com.dbchampions.core.server.soul;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Soul fragments per player; the rest of the soul system is still to come. */
public final class SoulService {
	public static final SoulService INSTANCE = new SoulService();

	private final Map<UUID, Long> fragments = new ConcurrentHashMap<>();

	private SoulService() {
	}

	public long fragments(UUID player) {
		return player == null ? 0L : fragments.getOrDefault(player, 0L);
	}
}
