/*
 * Shows, updates, queries and removes cast bars by handing every call to VisualBarApiSupport,
 * aimed at a named player, at every player (global) or at an instance id. Each show call fixes the
 * kind to CAST_BAR and passes the same color constant, the same 1 argument and true, so callers
 * choose only the id, the label or localized texts, the progress and the duration. Progress
 * arrives as a double and is narrowed to float before it is passed on.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;

/** Cast-bar convenience API with a fixed fill color. */
public final class ChampionsCastBarApi {
	private ChampionsCastBarApi() {
	}

	/**
	 * No argument is checked in this class; the boolean result comes straight from
	 * VisualBarApiSupport.show.
	 */
	public static boolean showByName(String playerName, String id, String label, double progress,
			int durationTicks) {
		return VisualBarApiSupport.show(playerName, ChampionsVisualData.Kind.CAST_BAR, id, label, (float) progress,
				1, 0xFFB46BFF, durationTicks, true);
	}

	/**
	 * The three strings are passed in en_us, pt_br, fr_fr order, with the same fixed color, 1
	 * argument and true as the plain form.
	 */
	public static boolean showLocalizedByName(String playerName, String id, String enUs, String ptBr,
			String frFr, double progress, int durationTicks) {
		return VisualBarApiSupport.showLocalized(playerName, ChampionsVisualData.Kind.CAST_BAR, id, enUs, ptBr,
				frFr, (float) progress, 1, 0xFFB46BFF, durationTicks, true);
	}

	public static boolean showGlobal(String id, String label, double progress, int durationTicks) {
		return VisualBarApiSupport.showGlobal(ChampionsVisualData.Kind.CAST_BAR, id, label, (float) progress, 1,
				0xFFB46BFF, durationTicks, true);
	}

	public static boolean showInstance(String instanceId, String id, String label, double progress,
			int durationTicks) {
		return VisualBarApiSupport.showInstance(instanceId, ChampionsVisualData.Kind.CAST_BAR, id, label,
				(float) progress, 1, 0xFFB46BFF, durationTicks, true);
	}

	public static boolean showLocalizedGlobal(String id, String enUs, String ptBr, String frFr, double progress,
			int durationTicks) {
		return VisualBarApiSupport.showLocalizedGlobal(ChampionsVisualData.Kind.CAST_BAR, id, enUs, ptBr, frFr,
				(float) progress, 1, 0xFFB46BFF, durationTicks, true);
	}

	/**
	 * Update passes the same 1 argument as the show calls and resends only the progress; label,
	 * color and duration are not part of the call.
	 */
	public static boolean updateByName(String playerName, String id, double progress) {
		return VisualBarApiSupport.update(playerName, id, (float) progress, 1);
	}

	public static boolean updateGlobal(String id, double progress) {
		return VisualBarApiSupport.updateGlobal(id, (float) progress, 1);
	}

	public static boolean existsByName(String playerName, String id) {
		return VisualBarApiSupport.exists(playerName, id);
	}

	public static boolean existsGlobal(String id) {
		return VisualBarApiSupport.existsGlobal(id);
	}

	public static boolean removeByName(String playerName, String id) {
		return VisualBarApiSupport.remove(playerName, id);
	}

	public static boolean removeGlobal(String id) {
		return VisualBarApiSupport.removeGlobal(id);
	}

	public static void clearByName(String playerName) {
		VisualBarApiSupport.clear(playerName);
	}

	public static void clearGlobal() {
		VisualBarApiSupport.clearGlobal();
	}
}
