// Replacement for the core mod's API: the bounty ("wanted") shown on a player, by name.
package com.dbchampions.core.api;

import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The bounty JSON ({@code title, amount, resource, seconds}) is kept per player; null clears it. */
public final class ChampionsWantedApi {
	private static final Map<String, String> WANTED = new ConcurrentHashMap<>();

	private ChampionsWantedApi() {
	}

	public static ResultCode set(String player, String json) {
		if (player == null) return ResultCode.INVALID;
		if (json == null || json.isBlank()) {
			WANTED.remove(player);
			return ResultCode.SUCCESS;
		}
		try {
			if (!JsonParser.parseString(json).isJsonObject()) return ResultCode.INVALID;
		} catch (RuntimeException bad) {
			return ResultCode.INVALID;
		}
		WANTED.put(player, json);
		return ResultCode.SUCCESS;
	}
}
