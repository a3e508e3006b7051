// Replacement for the core mod's API: base core mining, fed by territory profile providers.
package com.dbchampions.core.api;

import com.dbchampions.core.api.mining.CoreMiningProfile;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.territory.CoreTerritory;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dbchampions.core.server.core.CoreTerritories;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * A core mines the ores of the profile its territory's provider gives: each ore adds its amount
 * every cycle (a tick being 50 ms of wall time) until its capacity is waiting.
 */
public final class ChampionsCoreMiningApi {
	private static final Map<String, BiFunction<CoreTerritory, BaseCoreSnapshot, CoreMiningProfile>> PROVIDERS =
			new LinkedHashMap<>();
	private static final Map<String, long[]> WAITING = new HashMap<>();

	private ChampionsCoreMiningApi() {
	}

	public static synchronized void registerProvider(String id,
			BiFunction<CoreTerritory, BaseCoreSnapshot, CoreMiningProfile> provider) {
		if (id == null || provider == null) throw new IllegalArgumentException("provider");
		PROVIDERS.put(id, provider);
	}

	public static synchronized boolean unregisterProvider(String id) {
		return PROVIDERS.remove(id) != null;
	}

	private static CoreMiningProfile profile(BaseCoreSnapshot core) {
		CoreTerritory t = CoreTerritories.resolve(core.dimension(), core.position());
		if (t == null) return null;
		for (BiFunction<CoreTerritory, BaseCoreSnapshot, CoreMiningProfile> p : PROVIDERS.values()) {
			CoreMiningProfile profile = p.apply(t, core);
			if (profile != null) return profile;
		}
		return null;
	}

	/** {waiting, lastMillis} of one ore, brought up to now. */
	private static long[] advance(String coreId, CoreMiningProfile.Ore ore, long now) {
		long[] s = WAITING.computeIfAbsent(coreId + "|" + ore.item(), k -> new long[]{0L, now});
		long cycleMillis = Math.max(1L, ore.cycleTicks()) * 50L;
		long cycles = (now - s[1]) / cycleMillis;
		if (cycles > 0) {
			s[0] = Math.min(ore.capacity(), s[0] + cycles * ore.amount());
			s[1] += cycles * cycleMillis;
		}
		return s;
	}

	/** The core's mining state: {"core","name","theme","richness","ores":[{item,waiting,amount,cycleTicks,capacity}]}. */
	public static synchronized String coreJson(String coreId) {
		JsonObject json = new JsonObject();
		BaseCoreSnapshot core;
		try {
			core = BaseCoreService.INSTANCE.snapshot(UUID.fromString(coreId));
		} catch (IllegalArgumentException | NullPointerException bad) {
			core = null;
		}
		if (core == null) return json.toString();
		json.addProperty("core", coreId);
		CoreMiningProfile profile = profile(core);
		if (profile == null) return json.toString();
		json.addProperty("name", profile.name());
		json.addProperty("theme", profile.themeKey());
		json.addProperty("richness", profile.richness());
		JsonArray ores = new JsonArray();
		long now = System.currentTimeMillis();
		for (CoreMiningProfile.Ore ore : profile.ores()) {
			JsonObject o = new JsonObject();
			o.addProperty("item", ore.item());
			o.addProperty("waiting", advance(coreId, ore, now)[0]);
			o.addProperty("amount", ore.amount());
			o.addProperty("cycleTicks", ore.cycleTicks());
			o.addProperty("capacity", ore.capacity());
			ores.add(o);
		}
		json.add("ores", ores);
		return json.toString();
	}

	/** Sets how many of an ore wait at the core; refused for an unknown core or ore, or out of range. */
	public static synchronized boolean setWaiting(String coreId, String item, long waiting) {
		BaseCoreSnapshot core;
		try {
			core = BaseCoreService.INSTANCE.snapshot(UUID.fromString(coreId));
		} catch (IllegalArgumentException | NullPointerException bad) {
			return false;
		}
		CoreMiningProfile profile = core == null ? null : profile(core);
		if (profile == null || waiting < 0) return false;
		for (CoreMiningProfile.Ore ore : profile.ores()) {
			if (!ore.item().equals(item)) continue;
			if (waiting > ore.capacity()) return false;
			advance(coreId, ore, System.currentTimeMillis())[0] = waiting;
			return true;
		}
		return false;
	}
}
