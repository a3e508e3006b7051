// Replacement for the core mod's API: the values of a dragon ball cycle.
package com.dbchampions.core.server.dragon;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DragonCycle {
	private DragonCycle() {
	}

	/** DORMANT: no balls; SURGE: balls fell, none picked; HUNT: being gathered; RITUAL: summoning; SELECTION: wishing; REST: cooling down. */
	public enum Phase {
		DORMANT, SURGE, HUNT, RITUAL, SELECTION, REST
	}

	public record Position(String dimension, int x, int y, int z) {
		public double distanceSquared(Position other) {
			double dx = x - other.x, dy = y - other.y, dz = z - other.z;
			return dx * dx + dy * dy + dz * dz;
		}
	}

	/** {@code holder}: "ground", "player:&lt;uuid&gt;" or "container:&lt;dimension&gt;:&lt;x&gt;:&lt;y&gt;:&lt;z&gt;". */
	public record Ball(int star, Position position, String holder) {
	}

	public record Ritual(UUID player, Position shrine, long started, float facingYaw) {
	}

	public record Wish(String id, String title, String category, String effect, String zeni, String essences,
			long durationMillis, Map<String, String> params) {
	}

	public record Grant(UUID id, UUID player, UUID clan, Wish wish, long at) {
	}

	/** Where the set's balls fall and how long the cycle's timed phases last. */
	public record Config(String set, String dimension, int radius, long restMillis, long selectionMillis) {
	}

	public record State(String id, String set, Phase phase, List<Ball> balls, Ritual ritual, List<Grant> grants,
			Config config, long phaseSince) {
	}
}
