package com.dragonminez.common.passives;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.passives.handlers.PaladinPassive;
import com.dragonminez.common.stats.StatsData;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class passives and their values. A value comes from the player's race stats file, under the
 * class's {@code passive.values}; a value the file does not give takes the caller's default.
 */
public final class ClassPassives {

	/** Every class passive there is. */
	public static final List<IClassPassive> ALL = List.of(new PaladinPassive());

	private ClassPassives() {
	}

	/** Whether the player's character has the class {@code classKey} (any case). */
	public static boolean is(StatsData data, String classKey) {
		if (data == null || classKey == null) return false;
		String own = data.getCharacter().getCharacterClass();
		return own != null && own.trim().equalsIgnoreCase(classKey.trim());
	}

	/** The passive value {@code key} of the player's race and class, or {@code def}. */
	public static double value(StatsData data, String key, double def) {
		if (data == null || key == null) return def;
		RaceStatsConfig race = ConfigManager.getRaceStats(data.getCharacter().getRace());
		if (race == null) return def;
		String characterClass = data.getCharacter().getCharacterClass();
		RaceStatsConfig.ClassStats stats = race.getClassStats(characterClass);
		if (stats == null && characterClass != null) stats = race.getClassStats(characterClass.toLowerCase(Locale.ROOT));
		if (stats == null || stats.getPassive() == null) return def;
		Map<String, Double> values = stats.getPassive().getValues();
		Double value = values == null ? null : values.get(key);
		return value == null || !Double.isFinite(value) ? def : value;
	}

	/** The passive of the player's class, or null. */
	public static IClassPassive of(StatsData data) {
		for (IClassPassive passive : ALL) {
			if (is(data, passive.classKey())) return passive;
		}
		return null;
	}
}
