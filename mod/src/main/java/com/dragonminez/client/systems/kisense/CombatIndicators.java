package com.dragonminez.client.systems.kisense;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Last combat indicator shown over each entity (game time it was raised), by entity UUID. */
public final class CombatIndicators {
	private static final Map<UUID, Long> SHOWN = new HashMap<>();

	private CombatIndicators() {
	}

	public static void mark(UUID entity, long gameTime) {
		SHOWN.put(entity, gameTime);
	}

	public static Long shownAt(UUID entity) {
		return SHOWN.get(entity);
	}

	public static void removeEntity(UUID entity) {
		SHOWN.remove(entity);
	}

	public static void clear() {
		SHOWN.clear();
	}
}
