// Replacement for the core mod's API: companions that follow their player with a lag, sampled between ticks.
package com.dbchampions.core.cosmetics.client.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each tick a companion moves a share ({@code follow}) of the way to its spot beside the player
 * (the offset turned with the player's body) and turns to the player's facing; a new item, a new
 * entity, another dimension or a jump of more than {@code snap} blocks puts it straight on its spot.
 * Samples interpolate between the last two ticks.
 */
public final class CosmeticCompanionFollow {
	public record Position(double x, double y, double z) {
		Position lerp(Position to, double t) {
			return new Position(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
		}

		double distance(Position o) {
			double dx = x - o.x, dy = y - o.y, dz = z - o.z;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
	}

	/**
	 * From the item's assets: "scale" (1), "offsetX" (0.8, to the player's right), "offsetY" (1.2),
	 * "offsetZ" (-0.4, along the facing: a little behind), "follow" (0.25 of the way per tick) and "snap" (8 blocks).
	 */
	public record Settings(double scale, double offsetX, double offsetY, double offsetZ, double follow, double snap) {
		public static Settings read(Map<String, String> assets) {
			return new Settings(number(assets, "scale", 1D), number(assets, "offsetX", 0.8D),
					number(assets, "offsetY", 1.2D), number(assets, "offsetZ", -0.4D),
					Math.max(0.01D, Math.min(1D, number(assets, "follow", 0.25D))), number(assets, "snap", 8D));
		}

		private static double number(Map<String, String> assets, String key, double otherwise) {
			try {
				String v = assets == null ? null : assets.get(key);
				double d = v == null ? otherwise : Double.parseDouble(v.trim());
				return Double.isFinite(d) ? d : otherwise;
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}
	}

	/** Where a companion is drawn this frame, its yaw (degrees) and how far it moved in the last tick. */
	public record Sample(UUID player, String itemId, int entityId, Position position, double yaw, double movement) {
	}

	private static final class State {
		String itemId;
		String dimension;
		int entityId;
		Position previous;
		Position current;
		double previousYaw;
		double yaw;
	}

	private final Map<UUID, State> states = new LinkedHashMap<>();

	/** The companion's spot in a preview: its offset from the origin. */
	public static Position preview(Settings settings) {
		return new Position(settings.offsetX(), settings.offsetY(), settings.offsetZ());
	}

	public void update(UUID player, String itemId, String dimension, int entityId, Position at, float bodyYaw,
			double seconds, Settings settings, boolean follow) {
		double r = Math.toRadians(bodyYaw);
		double cos = Math.cos(r), sin = Math.sin(r);
		// Minecraft yaw: 0 faces +z; the right hand side is -x at yaw 0.
		double dx = -settings.offsetX() * cos - settings.offsetZ() * sin;
		double dz = -settings.offsetX() * sin + settings.offsetZ() * cos;
		Position spot = new Position(at.x() + dx, at.y() + settings.offsetY(), at.z() + dz);
		State s = states.get(player);
		boolean fresh = s == null || !itemId.equals(s.itemId) || !dimension.equals(s.dimension) || entityId != s.entityId
				|| s.current.distance(spot) > settings.snap() || !follow;
		if (fresh) {
			s = new State();
			s.itemId = itemId;
			s.dimension = dimension;
			s.entityId = entityId;
			s.previous = s.current = spot;
			s.previousYaw = s.yaw = bodyYaw;
			states.put(player, s);
			return;
		}
		s.previous = s.current;
		s.current = s.current.lerp(spot, settings.follow());
		s.previousYaw = s.yaw;
		s.yaw = s.yaw + wrap(bodyYaw - s.yaw) * settings.follow();
	}

	private static double wrap(double degrees) {
		double d = degrees % 360D;
		if (d >= 180D) d -= 360D;
		if (d < -180D) d += 360D;
		return d;
	}

	public void retain(Set<UUID> players) {
		states.keySet().retainAll(players);
	}

	public void clear() {
		states.clear();
	}

	public List<Sample> samples(float partialTick) {
		double t = Math.max(0D, Math.min(1D, partialTick));
		List<Sample> out = new ArrayList<>();
		for (Map.Entry<UUID, State> e : states.entrySet()) {
			State s = e.getValue();
			out.add(new Sample(e.getKey(), s.itemId, s.entityId, s.previous.lerp(s.current, t),
					s.previousYaw + wrap(s.yaw - s.previousYaw) * t, s.previous.distance(s.current)));
		}
		return out;
	}
}
