/*
 * Stores each player's chosen language in the player's persistent NBT under NBT_KEY. Every code is
 * normalized by trimming, lowercasing and turning hyphens into underscores, then checked against
 * four supported codes. Reads fall back to en_us, and writes of unsupported codes are ignored.
 */
package com.dragonminez.champions;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class ChampionsLanguagePreference {
	public static final String NBT_KEY = "dmz_champions_language";
	public static final String DEFAULT = "en_us";
	public static final String ES_ES = "es_es";

	private static final List<String> SUPPORTED_LIST = List.of(
			"en_us",
			"pt_br",
			"fr_fr",
			"es_es");
	/**
	 * The Set answers membership checks; the List keeps a fixed order for supportedLanguages.
	 */
	private static final Set<String> SUPPORTED = Set.copyOf(SUPPORTED_LIST);

	private ChampionsLanguagePreference() {}

	public static boolean isSupported(String code) {
		return code != null && SUPPORTED.contains(normalizeCode(code));
	}

	public static String normalize(String code) {
		String normalized = normalizeCode(code);
		// Any unsupported or empty value, including a null code, maps to DEFAULT, so callers never
		// get an unknown code.
		return SUPPORTED.contains(normalized) ? normalized : DEFAULT;
	}

	public static List<String> supportedLanguages() {
		return SUPPORTED_LIST;
	}

	public static String get(Player player) {
		if (player == null) return DEFAULT;
		CompoundTag data = player.getPersistentData();
		return normalize(data.m_128461_(NBT_KEY));
	}

	public static boolean isConfigured(Player player) {
		if (player == null) return false;
		CompoundTag data = player.getPersistentData();
		// Requires both a stored key and a supported value, so a stored but invalid code still
		// counts as unconfigured.
		return data.m_128441_(NBT_KEY) && isSupported(data.m_128461_(NBT_KEY));
	}

	public static void set(Player player, String code) {
		// Unsupported codes are silently dropped. A code such as "PT-BR" is stored as "pt_br".
		if (player == null || !isSupported(code)) return;
		player.getPersistentData().m_128359_(NBT_KEY, normalize(code));
	}

	private static String normalizeCode(String code) {
		// For example, "  EN-us " becomes "en_us".
		return code == null ? "" : code.trim().toLowerCase(Locale.ROOT).replace('-', '_');
	}
}
