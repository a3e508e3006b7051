/*
 * Builds the JSON text of an invasion notice: a sanitized id, the title and body, a severity, a
 * duration in seconds, and a "translations" object. The title and body keys are looked up in a
 * fixed table of Portuguese, English, Spanish and French texts. The shorter overload passes no
 * extra translations. Callers may add more translation objects through the extra map.
 */
package com.dragonminez.champions.invasion;

import com.google.gson.JsonObject;

import java.util.Map;

final class InvasionTexts {
	private InvasionTexts() {}

	static String notice(String id, String severity, String title, String body, int seconds) {
		return notice(id, severity, title, body, seconds, Map.of());
	}

	static String notice(String id, String severity, String title, String body, int seconds, Map<String, Map<String, String>> extra) {
		JsonObject n = new JsonObject();
		// Every character outside letters, digits and _ . : - becomes an underscore, so "raid #1"
		// becomes "raid__1"; the result is then cut to at most 64 characters.
		String safe = id.replaceAll("[^a-zA-Z0-9_.:-]", "_");
		n.addProperty("id", safe.length() > 64 ? safe.substring(0, 64) : safe);
		n.addProperty("title", title);
		// Double quotes in the body become single quotes before it is stored.
		n.addProperty("body", body.replace('"', '\''));
		n.addProperty("severity", severity);
		n.addProperty("seconds", seconds);
		JsonObject tr = new JsonObject();
		// Text after the first '|' is not part of the lookup key, so
		// "@dmz.invasion.victory.body|X|50" is translated under "@dmz.invasion.victory.body" while
		// the full body is still sent. A body without '|' is used whole.
		String bodyKey = body.contains("|") ? body.substring(0, body.indexOf('|')) : body;
		tr.add(title, texts(title));
		tr.add(bodyKey, texts(bodyKey));
		// Each extra entry adds one more translation object under its own key, with its inner map
		// copied as locale-to-text properties; a key equal to the title or body key replaces the
		// object added above.
		extra.forEach((key, values) -> {
			JsonObject o = new JsonObject();
			values.forEach(o::addProperty);
			tr.add(key, o);
		});
		n.add("translations", tr);
		return n.toString();
	}

	/**
	 * An unknown key falls back to the key itself for all four locales. The array is read by
	 * position, so every table entry must list its texts in the order pt_br, en_us, es_es, fr_fr.
	 */
	private static JsonObject texts(String key) {
		String[] v = TEXTS.getOrDefault(key, new String[]{key, key, key, key});
		JsonObject o = new JsonObject();
		o.addProperty("pt_br", v[0]);
		o.addProperty("en_us", v[1]);
		o.addProperty("es_es", v[2]);
		o.addProperty("fr_fr", v[3]);
		return o;
	}

	/**
	 * Body texts hold {0}, {1} and {2} placeholders that the table leaves unfilled.
	 */
	private static final Map<String, String[]> TEXTS = Map.ofEntries(
		Map.entry("@dmz.invasion.incoming.title", new String[]{"INVASÃO IMINENTE", "INVASION INCOMING", "INVASIÓN INMINENTE", "INVASION IMMINENTE"}),
		Map.entry("@dmz.invasion.incoming.body", new String[]{"{0} está descendo em {1} (Nv {2}). Defendam o core!", "{0} is landing on {1} (Lv {2}). Defend the core!", "{0} está descendiendo en {1} (Nv {2}). ¡Defended el núcleo!", "{0} atterrit sur {1} (Nv {2}). Défendez le noyau !"}),
		Map.entry("@dmz.invasion.ambush.title", new String[]{"EMBOSCADA", "AMBUSH", "EMBOSCADA", "EMBUSCADE"}),
		Map.entry("@dmz.invasion.ambush.body", new String[]{"{0} cercou você em {1} (Nv {2}).", "{0} has surrounded you on {1} (Lv {2}).", "{0} te ha rodeado en {1} (Nv {2}).", "{0} vous encercle sur {1} (Nv {2})."}),
		Map.entry("@dmz.invasion.victory.title", new String[]{"INVASÃO REPELIDA", "INVASION REPELLED", "INVASIÓN REPELIDA", "INVASION REPOUSSÉE"}),
		Map.entry("@dmz.invasion.victory.body", new String[]{"{0} foi derrotada. +{1} TP para cada defensor.", "{0} was defeated. +{1} TP for every defender.", "{0} fue derrotada. +{1} TP para cada defensor.", "{0} a été vaincue. +{1} TP pour chaque défenseur."}),
		Map.entry("@dmz.invasion.defeat.title", new String[]{"BASE SAQUEADA", "BASE RAIDED", "BASE SAQUEADA", "BASE PILLÉE"}),
		Map.entry("@dmz.invasion.defeat.body", new String[]{"{0} rompeu as defesas em {1}. O core foi danificado e parte da mineração foi levada.", "{0} broke through on {1}. The core was damaged and part of the mining was taken.", "{0} rompió las defensas en {1}. El núcleo fue dañado y se llevaron parte de la minería.", "{0} a percé les défenses sur {1}. Le noyau est endommagé et une partie de l'extraction a été volée."}),
		Map.entry("@dmz.invasion.ambush_won.title", new String[]{"EMBOSCADA VENCIDA", "AMBUSH BEATEN", "EMBOSCADA SUPERADA", "EMBUSCADE VAINCUE"}),
		Map.entry("@dmz.invasion.ambush_won.body", new String[]{"{0} foi derrotada. +{1} TP.", "{0} was defeated. +{1} TP.", "{0} fue derrotada. +{1} TP.", "{0} a été vaincue. +{1} TP."})
	);
}
