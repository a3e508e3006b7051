// Replacement for the core mod's API: the chips each player sees in the pause menu corner.
package com.dbchampions.core.api;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Chips are kept per player name and handed to that player's client view. */
public final class ChampionsCantoApi {
	private static final Map<String, Map<String, ChampionsCantoChip>> CHIPS = new LinkedHashMap<>();

	private ChampionsCantoApi() {
	}

	/** Sets (or replaces) a chip for the player; false for a chip that does not read. */
	public static synchronized boolean definir(String player, String json) {
		if (player == null || json == null) return false;
		ChampionsCantoChip chip;
		try {
			chip = ChampionsCantoChip.fromJson(JsonParser.parseString(json).getAsJsonObject());
		} catch (RuntimeException bad) {
			return false;
		}
		if (chip == null) return false;
		CHIPS.computeIfAbsent(player, k -> new LinkedHashMap<>()).put(chip.id(), chip);
		if (ChampionsWaypointApi.clientsOwn(null, player)) ChampionsCantoClient.receive(player, chips(player));
		return true;
	}

	public static synchronized boolean remover(String player, String id) {
		Map<String, ChampionsCantoChip> chips = CHIPS.get(player);
		if (chips == null || chips.remove(id) == null) return false;
		if (ChampionsWaypointApi.clientsOwn(null, player)) ChampionsCantoClient.receive(player, chips(player));
		return true;
	}

	/** The player's chips in their order. */
	public static synchronized List<ChampionsCantoChip> chips(String player) {
		List<ChampionsCantoChip> out = new ArrayList<>(CHIPS.getOrDefault(player, Map.of()).values());
		out.sort(Comparator.comparingInt(ChampionsCantoChip::ordem));
		return out;
	}
}
