/*
 * Holds the data of a CENA quest objective: a scene id, a time limit in seconds and a fallback.
 * The constructor normalises all three, so deJson can hand it raw or missing JSON values and
 * escrever writes back the cleaned values under the same keys. checkProgress always answers false,
 * so the objective never advances through that method. resolver is a separate helper that fills
 * the race placeholder into a scene id.
 */
package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.common.quest.QuestObjective;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;

/** O dado do objetivo CENA: a cena, o tempo máximo em segundos e o fallback. */
public final class CenaObjetivo extends QuestObjective {

	public static final Set<String> CHAVES = Set.of("type", "cena", "maxS", "fallback");

	public static final String RACA = "{raca}";

	private final String cena;
	private final int maxS;
	private final String fallback;

	public CenaObjetivo(String cena, int maxS, String fallback) {
		super(ObjectiveType.CENA, 1);
		// A null scene becomes "", so getCena never returns null. Otherwise it is trimmed and
		// lower-cased with Locale.ROOT, so " Intro " is stored as "intro".
		this.cena = cena == null ? "" : cena.trim().toLowerCase(Locale.ROOT);
		// Clamps to 5..900 seconds: 2 becomes 5, 1000 becomes 900, and 120 stays 120.
		this.maxS = Math.max(5, Math.min(900, maxS));
		this.fallback = fallback == null || fallback.isBlank()
				? "complete" : fallback.trim();
	}

	public static CenaObjetivo deJson(JsonObject json) {
		String cena = json != null && json.has("cena") && json.get("cena").isJsonPrimitive()
				? json.get("cena").getAsString() : "";
		// A missing or unreadable "maxS" falls back to 120 through PercursoObjetivo.inteiro. A
		// missing fallback arrives as null, and the constructor turns it into "complete".
		return new CenaObjetivo(cena, PercursoObjetivo.inteiro(json, "maxS", 120),
				json != null && json.has("fallback") && json.get("fallback").isJsonPrimitive()
						? json.get("fallback").getAsString() : null);
	}

	public void escrever(JsonObject json) {
		json.addProperty("cena", cena);
		json.addProperty("maxS", maxS);
		json.addProperty("fallback", fallback);
	}

	/** Troca {@link #RACA} na cena pelo nome dado, quando houver nome. */
	public static String resolver(String cena, String nome) {
		if (cena == null) {
			return "";
		}
		// The placeholder is replaced only when a non-blank name is given. With "{raca}_x" and
		// "saiyan" the result is "saiyan_x". With a null or blank name the placeholder stays in
		// the text.
		return cena.contains(RACA) && nome != null && !nome.isBlank() ? cena.replace(RACA, nome) : cena;
	}

	@Override
	public boolean checkProgress(Object... context) {
		return false;
	}

	public String getCena() {
		return cena;
	}

	public int getMaxS() {
		return maxS;
	}

	public String getFallback() {
		return fallback;
	}
}
