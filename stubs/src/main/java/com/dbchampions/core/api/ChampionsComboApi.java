// Replacement for the core mod's API: combo counters fed by hits.
package com.dbchampions.core.api;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A combo is kept per player and instance: each hit within {@link #WINDOW_MILLIS} of the last
 * adds one hit and its damage; a later hit starts over.
 */
public final class ChampionsComboApi {
	public static final long WINDOW_MILLIS = 3000L;

	public record Combo(int hits, BigDecimal damage, String lastTarget, long lastMillis) {
	}

	private static final Map<String, Combo> COMBOS = new ConcurrentHashMap<>();

	private ChampionsComboApi() {
	}

	public static Combo hit(String player, String instance, String damage, String target) {
		if (player == null) return null;
		BigDecimal d;
		try {
			d = new BigDecimal(damage);
		} catch (RuntimeException bad) {
			d = BigDecimal.ZERO;
		}
		long now = System.currentTimeMillis();
		BigDecimal add = d;
		return COMBOS.compute(player + "|" + instance, (k, c) -> c == null || now - c.lastMillis() > WINDOW_MILLIS
				? new Combo(1, add, target, now)
				: new Combo(c.hits() + 1, c.damage().add(add), target, now));
	}

}
