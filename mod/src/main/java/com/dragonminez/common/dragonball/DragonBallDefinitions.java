/*
 * Reads the bundled dragon_balls.json from the classpath into two immutable maps, one of ball sets
 * and one of dragons, each keyed by its JSON id. load() parses the file through decode(), which
 * builds each entry on its own and drops any that throw, then publishes both maps through volatile
 * fields. The lookups call load() themselves while a field is still null, so no start-up call is
 * required. Once a load has run, even empty maps stop further loads.
 */
package com.dragonminez.common.dragonball;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;


/**
 * Dragon-ball sets and their dragons, read from {@code data/dragonminez/dragon_balls.json} as the
 * mod starts (or on first use).
 */
public final class DragonBallDefinitions {

	public static final String RESOURCE = "/data/dragonminez/dragon_balls.json";


	/**
	 * Null until load() first runs; after that it holds an unmodifiable map, which is empty if the
	 * file was missing or unreadable.
	 */
	private static volatile Map<String, DragonBallSetDefinition> sets;
	private static volatile Map<String, DragonDefinition> dragons;

	private DragonBallDefinitions() {
	}

	/** Loads the shipped sets and dragons. */
	public static synchronized void load() {
		Map<String, DragonBallSetDefinition> newSets = new LinkedHashMap<>();
		Map<String, DragonDefinition> newDragons = new LinkedHashMap<>();
		try (InputStream in = DragonBallDefinitions.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				LogUtil.warn(Env.COMMON, "[DragonBalls] Dragon ball definitions {} missing", RESOURCE);
			} else {
				try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					// A root that is not an object, or a "sets" or "dragons" value that is not an
					// object, throws past the per-entry catches and is logged below. Entries
					// already decoded are still published.
					decode(JsonParser.parseReader(reader).getAsJsonObject(), newSets, newDragons);
				}
			}
		} catch (Exception e) {
			LogUtil.error(Env.COMMON, "[DragonBalls] Dragon ball definitions {} unreadable", RESOURCE, e);
		}
		sets = Map.copyOf(newSets);
		dragons = Map.copyOf(newDragons);
	}

	/** Reads {"sets": {id: {...}}, "dragons": {id: {...}}} into the two maps; bad entries are left out. */
	public static void decode(JsonObject root, Map<String, DragonBallSetDefinition> setsOut,
			Map<String, DragonDefinition> dragonsOut) {
		JsonObject setsJson = root.has("sets") ? root.getAsJsonObject("sets") : new JsonObject();
		for (String id : setsJson.keySet()) {
			try {
				JsonObject o = setsJson.getAsJsonObject(id);
				// A missing radius or cooldown defaults to 0. The values are fixed here, and the
				// suppliers just return them.
				int radius = o.has("scatterRadius") ? o.get("scatterRadius").getAsInt() : 0;
				int cooldown = o.has("cooldownSeconds") ? o.get("cooldownSeconds").getAsInt() : 0;
				Map<Integer, String> balls = new LinkedHashMap<>();
				JsonObject ballsJson = o.getAsJsonObject("balls");
				// Keys are star counts as text, so "3" maps to 3. A non-numeric key or a missing
				// "balls" object throws, and the whole set is skipped.
				for (String star : ballsJson.keySet()) balls.put(Integer.parseInt(star), ballsJson.get(star).getAsString());
				setsOut.put(id, new DragonBallSetDefinition(id, strings(o, "dimensions"), () -> radius, () -> cooldown,
						o.has("wishes") ? o.get("wishes").getAsInt() : 1, Map.copyOf(balls)));
			} catch (RuntimeException e) {
				LogUtil.warn(Env.COMMON, "[DragonBalls] Dragon ball set {} skipped: {}", id, e.toString());
			}
		}
		JsonObject dragonsJson = root.has("dragons") ? root.getAsJsonObject("dragons") : new JsonObject();
		for (String id : dragonsJson.keySet()) {
			try {
				JsonObject o = dragonsJson.getAsJsonObject(id);
				// Only homeBallSet is required; without it, get returns null and the dragon is
				// skipped. Id "shenron" with nothing else gets nameKey
				// "entity.dragonminez.shenron", scale and hover height 1.0, an empty sound and 1
				// wish.
				dragonsOut.put(id, new DragonDefinition(id,
						o.has("nameKey") ? o.get("nameKey").getAsString() : "entity.dragonminez." + id,
						o.has("scale") ? o.get("scale").getAsFloat() : 1.0F,
						o.has("hoverHeight") ? o.get("hoverHeight").getAsFloat() : 1.0F,
						strings(o, "ballSets"), o.get("homeBallSet").getAsString(),
						o.has("summonSound") ? o.get("summonSound").getAsString() : "",
						o.has("wishes") ? o.get("wishes").getAsInt() : 1));
			} catch (RuntimeException e) {
				LogUtil.warn(Env.COMMON, "[DragonBalls] Dragon {} skipped: {}", id, e.toString());
			}
		}
	}

	/**
	 * An absent key gives an empty set and repeats collapse into one. A value that is not an array
	 * of strings throws, which skips the calling entry.
	 */
	private static Set<String> strings(JsonObject o, String key) {
		Set<String> out = new LinkedHashSet<>();
		if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
		return Set.copyOf(out);
	}

	/** The ball set with this id, or null. */
	public static DragonBallSetDefinition getBallSet(String id) {
		// A null id returns null without loading, because the map from Map.copyOf throws on a null
		// key.
		return id == null ? null : sets().get(id);
	}

	/** The dragon with this id, or null. */
	public static DragonDefinition getDragon(String id) {
		return id == null ? null : dragons().get(id);
	}

	/** Every dragon, in file order. */
	public static Collection<DragonDefinition> getDragons() {
		return dragons().values();
	}

	private static Map<String, DragonBallSetDefinition> sets() {
		if (sets == null) load();
		return sets;
	}

	private static Map<String, DragonDefinition> dragons() {
		if (dragons == null) load();
		return dragons;
	}
}
