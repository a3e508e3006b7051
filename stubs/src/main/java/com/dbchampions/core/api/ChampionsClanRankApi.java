// Replacement for the core mod's API: clan rank points.
package com.dbchampions.core.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ChampionsClanRankApi {
	private static final Map<String, Long> POINTS = new HashMap<>();
	private static final Map<String, Long> FAUNA_DAY = new HashMap<>();
	private static final Set<String> RECEIPTS = new HashSet<>();

	private ChampionsClanRankApi() {
	}

	/** Adds points (negative lowers, never under 0) and returns the clan's new total. */
	public static synchronized long add(String clan, long points, String category, String source) {
		if (clan == null || clan.isEmpty()) return 0L;
		long total = Math.max(0L, POINTS.getOrDefault(clan, 0L) + points);
		POINTS.put(clan, total);
		return total;
	}

	/**
	 * Awards fauna points once per receipt, within a daily cap per clan; returns the points given.
	 */
	public static synchronized long awardFauna(UUID clan, long day, String receipt, long points, long cap) {
		if (clan == null || points <= 0 || cap <= 0 || !RECEIPTS.add(clan + "|" + receipt)) return 0L;
		String dayKey = clan + "|" + day;
		long given = FAUNA_DAY.getOrDefault(dayKey, 0L);
		long awarded = Math.min(points, Math.max(0L, cap - given));
		if (awarded <= 0) return 0L;
		FAUNA_DAY.put(dayKey, given + awarded);
		add(clan.toString(), awarded, "fauna", receipt);
		return awarded;
	}
}
