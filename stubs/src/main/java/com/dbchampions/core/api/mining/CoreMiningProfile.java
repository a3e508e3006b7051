// Replacement for the core mod's API: what a base core mines in its territory.
package com.dbchampions.core.api.mining;

import java.util.List;

public record CoreMiningProfile(String name, String themeKey, int richness, List<Ore> ores) {
	/** {@code amount} items every {@code cycleTicks} ticks, up to {@code capacity} waiting. */
	public record Ore(String item, long amount, int cycleTicks, long capacity) {
	}
}
