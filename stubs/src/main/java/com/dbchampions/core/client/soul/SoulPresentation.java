// Replacement for the core mod's API: the registry of soul preview bodies other mods provide.
package com.dbchampions.core.client.soul;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Mob;

/**
 * A factory turns a soul profile (JSON) into a body to draw. create asks the factory named by the
 * suggestion first, then the others in registration order; the first body wins.
 */
public final class SoulPresentation {
	public interface Factory {
		Mob create(ClientLevel level, String profileJson, String suggestion, int scale);
	}

	private static final Map<String, Factory> FACTORIES = new LinkedHashMap<>();

	private SoulPresentation() {
	}

	public static synchronized void register(String id, Factory factory) {
		if (id != null && factory != null) FACTORIES.put(id, factory);
	}

	public static Mob create(ClientLevel level, String profileJson, String suggestion, int scale) {
		Map<String, Factory> factories;
		synchronized (SoulPresentation.class) {
			factories = new LinkedHashMap<>(FACTORIES);
		}
		Factory first = suggestion == null ? null : factories.remove(suggestion);
		if (first != null) {
			Mob m = first.create(level, profileJson, suggestion, scale);
			if (m != null) return m;
		}
		for (Factory f : factories.values()) {
			Mob m = f.create(level, profileJson, suggestion, scale);
			if (m != null) return m;
		}
		return null;
	}
}
