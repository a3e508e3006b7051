/*
 * Builds settings from the "visual" object of a JSON text: a master switch ativo, one switch per
 * Parte, hook switches named in GANCHOS, clamped budget numbers, and per-race overrides under
 * "racas". Every switch defaults to on, and any parse failure yields PADRAO. ligada and gancho
 * therefore return false only when something is turned off explicitly, or, for gancho, when the
 * name is not in GANCHOS.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

public final class VisualConfig {
	public enum Parte {AURA, PAINEL, SINAL, MARCAS, CENA}

	public static final List<String> GANCHOS = List.of(
			"sinalSobreAura", "sinalUmLado", "sinalOrdem", "sinalOssos",
			"iris", "irisCor", "aparencia", "proporcao",
			"auraExtra", "dragao3d", "formasHd");

	/**
	 * Must stay below GANCHOS, because building PADRAO reads GANCHOS while the class is still
	 * initializing.
	 */
	public static final VisualConfig PADRAO = new VisualConfig(new JsonObject());
	public final boolean ativo;
	private final boolean[] partes = new boolean[Parte.values().length];
	public final double sinalDistancia;
	public final int sinalMax;
	public final double marcasDistancia;
	public final int marcasMax;
	public final double estadoNaAuraDistancia;
	private final JsonObject racas;
	private final boolean[] ganchos = new boolean[GANCHOS.size()];

	private VisualConfig(JsonObject base) {
		ativo = bool(base, "ativo", true);
		for (Parte parte : Parte.values()) {
			partes[parte.ordinal()] = bool(base, chave(parte), true);
		}
		JsonObject orcamento = obj(base, "orcamento");
		// Each budget is clamped to its range, and the int fields truncate: sinalMax 100 becomes
		// 64 and 12.7 becomes 12.
		sinalDistancia = num(orcamento, "sinalDistancia", 48.0, 4.0, 160.0);
		sinalMax = (int) num(orcamento, "sinalMax", 12, 0.0, 64.0);
		marcasDistancia = num(orcamento, "marcasDistancia", 32.0, 4.0, 96.0);
		marcasMax = (int) num(orcamento, "marcasMax", 12, 0.0, 64.0);
		estadoNaAuraDistancia = num(orcamento, "estadoNaAuraDistancia", 48.0, 4.0, 160.0);
		racas = obj(base, "racas");
		JsonObject ganchosObj = obj(base, "ganchos");
		for (int i = 0; i < ganchos.length; i++) {
			ganchos[i] = bool(ganchosObj, GANCHOS.get(i), true);
		}
	}

	public boolean gancho(String nome) {
		int indice = GANCHOS.indexOf(nome);
		return ativo && indice >= 0 && ganchos[indice];
	}

	/**
	 * The race name is trimmed and lowercased before lookup. A race absent from "racas" follows
	 * the global setting, while a listed race can turn off all its hooks with "ativo" or turn off
	 * one hook by name.
	 */
	public boolean gancho(String nome, String raca) {
		if (!gancho(nome)) return false;
		if (raca == null) return true;
		JsonObject dados = obj(racas, raca.trim().toLowerCase(Locale.ROOT));
		return bool(dados, "ativo", true) && bool(dados, nome, true);
	}

	/**
	 * Returns null when either argument is null, or when the race entry or the key is missing or
	 * not a primitive.
	 */
	public String texto(String raca, String chave) {
		if (raca == null || chave == null) return null;
		JsonObject dados = obj(racas, raca.trim().toLowerCase(Locale.ROOT));
		try {
			return dados.has(chave) && dados.get(chave).isJsonPrimitive()
					? dados.get(chave).getAsString() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String chave(Parte parte) {
		return parte.name().toLowerCase(Locale.ROOT);
	}

	public static VisualConfig doDivino(String json) {
		if (json == null || json.isBlank()) return PADRAO;
		try {
			JsonElement element = JsonParser.parseString(json);
			if (element == null || !element.isJsonObject()) return PADRAO;
			// Only the root's "visual" member is used; a root without it still builds a config
			// with every default.
			return new VisualConfig(obj(element.getAsJsonObject(), "visual"));
		} catch (RuntimeException e) {
			return PADRAO;
		}
	}

	public boolean ligada(Parte parte) {
		return ativo && partes[parte.ordinal()];
	}

	public boolean ligada(Parte parte, String raca) {
		if (!ligada(parte)) return false;
		if (raca == null) return true;
		JsonObject dados = obj(racas, raca.trim().toLowerCase(Locale.ROOT));
		return bool(dados, "ativo", true) && bool(dados, chave(parte), true);
	}

	private static JsonObject obj(JsonObject base, String chave) {
		return base != null && base.has(chave) && base.get(chave).isJsonObject()
				? base.getAsJsonObject(chave) : new JsonObject();
	}

	private static boolean bool(JsonObject base, String chave, boolean padrao) {
		try {
			return base != null && base.has(chave) && base.get(chave).isJsonPrimitive()
					? base.get(chave).getAsBoolean() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * A non-finite value returns padrao without clamping. This stays in range only because every
	 * default passed here lies within its bounds.
	 */
	private static double num(JsonObject base, String chave, double padrao, double min, double max) {
		try {
			double valor = base != null && base.has(chave) && base.get(chave).isJsonPrimitive()
					? base.get(chave).getAsDouble() : padrao;
			return Double.isFinite(valor) ? Math.max(min, Math.min(max, valor)) : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}
}
