// Replacement for the core mod's API: territory resolvers, asked in registration order.
package com.dbchampions.core.server.core;

import com.dbchampions.core.api.territory.CoreTerritory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;

public final class CoreTerritories {
	private static final Map<String, BiFunction<String, BlockPos, CoreTerritory>> RESOLVERS = new LinkedHashMap<>();

	private CoreTerritories() {
	}

	public static synchronized void register(String id, BiFunction<String, BlockPos, CoreTerritory> resolver) {
		if (id == null || resolver == null) throw new IllegalArgumentException("resolver");
		RESOLVERS.put(id, resolver);
	}

	public static synchronized boolean unregister(String id) {
		return RESOLVERS.remove(id) != null;
	}

	/** The first territory a resolver reports for the spot, or null. */
	public static CoreTerritory resolve(String dimension, BlockPos pos) {
		Iterable<BiFunction<String, BlockPos, CoreTerritory>> resolvers;
		synchronized (CoreTerritories.class) {
			resolvers = java.util.List.copyOf(RESOLVERS.values());
		}
		for (BiFunction<String, BlockPos, CoreTerritory> r : resolvers) {
			CoreTerritory t = r.apply(dimension, pos);
			if (t != null) return t;
		}
		return null;
	}
}
