/*
 * Decides whether a bar is shown: HIDE and SHOW force the answer, while AUTO judges from
 * protection and maximum health.
 */
package com.dragonminez.champions.npc;

import java.math.BigDecimal;
import java.util.Locale;

public enum ChampionsBarVisibility {
	AUTO,
	SHOW,
	HIDE;

	public static final String KEY = "ChampionsBarVisibility";

	/**
	 * Case and surrounding spaces are ignored, so " show " gives SHOW; null, empty or unknown text
	 * gives null.
	 */
	public static ChampionsBarVisibility parse(String raw) {
		if (raw == null || raw.isEmpty()) return null;
		return switch (raw.trim().toUpperCase(Locale.ROOT)) {
			case "AUTO" -> AUTO;
			case "SHOW" -> SHOW;
			case "HIDE" -> HIDE;
			default -> null;
		};
	}

	public boolean show(boolean protectedByChampions, BigDecimal exactMaximumHealth) {
		if (this == HIDE) return false;
		if (this == SHOW) return true;

		// AUTO shows when protected or when the maximum is strictly above 100, so exactly 100
		// stays hidden; a null maximum counts only through protection.
		return protectedByChampions
			|| exactMaximumHealth != null
			&& exactMaximumHealth.compareTo(BigDecimal.valueOf(100L)) > 0;
	}
}
