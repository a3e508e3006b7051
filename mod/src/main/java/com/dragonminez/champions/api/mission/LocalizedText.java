/*
 * Stores text per language code, with codes normalized by trimming, lowercasing and turning "-"
 * into "_". Writing blank text removes the entry. resolve falls back first to English and then to
 * the earliest stored language.
 */
package com.dragonminez.champions.api.mission;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class LocalizedText {
	public static final String EN_US = "en_us";
	public static final String PT_BR = "pt_br";
	public static final String FR_FR = "fr_fr";
	public static final String ES_ES = "es_es";

	private final Map<String, String> values = new LinkedHashMap<>();

	public LocalizedText() { }
	public LocalizedText(LocalizedText other) { if (other != null) values.putAll(other.values); }

	/**
	 * A null or blank language code is ignored. Text is cut to its first 512 characters.
	 */
	public LocalizedText set(String language, String text) {
		String code = normalize(language);
		if (code.isEmpty()) return this;
		if (text == null || text.isBlank()) values.remove(code);
		else values.put(code, text.substring(0, Math.min(text.length(), 512)));
		return this;
	}

	public String get(String language) { return values.get(normalize(language)); }
	/**
	 * For example, with only "fr_fr" and "es_es" stored, resolve("de_de") finds neither German nor
	 * English and returns the French text. With nothing stored it returns "".
	 */
	public String resolve(String language) {
		String selected = get(language);
		if (selected != null && !selected.isBlank()) return selected;
		String english = values.get(EN_US);
		if (english != null && !english.isBlank()) return english;
		return values.values().stream().findFirst().orElse("");
	}

	public Map<String, String> values() { return Collections.unmodifiableMap(values); }
	public boolean isEmpty() { return values.isEmpty(); }

	private static String normalize(String language) {
		if (language == null) return "";
		// For example, " EN-US " becomes "en_us".
		return language.trim().toLowerCase(Locale.ROOT).replace('-', '_');
	}
}
