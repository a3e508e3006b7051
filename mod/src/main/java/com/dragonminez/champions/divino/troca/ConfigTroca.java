/*
 * Turns the "troca" and "desperto" JSON sections into an immutable set of swap settings and
 * answers per-step lookups from them. servidor() takes the live ConfigII and reuses the cached
 * result while that same instance is current; otherwise de() rebuilds a small JSON root from the
 * two sections and ler() parses it. Every read falls back to a default when the key is missing,
 * has the wrong type or is not finite, and is then clamped to a range. The four-entry arrays are
 * indexed by a step clamped to 0..3, so lookups never go out of bounds.
 */
package com.dragonminez.champions.divino.troca;

import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ConfigTroca {

	public final boolean ativo;
	public final boolean pvpAtivo;
	public final boolean toqueDuploG;
	public final boolean despertoAtivo;
	public final int[] animacaoMs;
	public final int[] recargaMs;
	public final double[] kiFracao;
	public final double[] perda;
	public final double recargaPvpMult;
	public final double velocidadeAnimacao;
	public final long guardadoMs;
	public final long exaustaoMaxMs;
	public final boolean quebraLapidadaSoChefe;
	public final int deixaJanelaMs;
	public final int deixaAnimacaoMs;
	public final long bonusCadaMs;
	public final long bonusCadaPvpMs;
	public final double bonusPvpFracao;
	public final double recargaDescendoFracao;
	public final int despertoEm;
	public final int deixaSemKiEm;
	public final boolean resquicioAtivo;
	public final boolean limpoAtivo;
	public final boolean limpoPvpMeio;
	public final int[] resquicioCheioMs;
	public final int resquicioDeslizeMs;
	public final double resquicioPvpFator;

	/**
	 * config may be null when the "troca" section is absent or not an object; the helpers treat a
	 * null parent as "key missing", so every field then takes its default.
	 */
	private ConfigTroca(JsonObject config, boolean despertoAtivo, int despertoEm, int deixaSemKiEm) {
		this.ativo = bool(config, "ativo", true);
		this.pvpAtivo = bool(config, "pvpAtivo", true);
		this.toqueDuploG = bool(config, "toqueDuploG", true);
		this.despertoAtivo = despertoAtivo;
		this.animacaoMs = inteiros(config, "animacaoMs", new int[]{800, 650, 500, 350}, 1, 100, 3000);
		// The key is read in seconds and scaled by 1000: [10, 8, 6, 4] becomes 10000..4000 ms,
		// each clamped to 1000..300000 ms.
		this.recargaMs = inteiros(config, "recargaS", new int[]{20000, 16000, 12000, 8000}, 1000, 1000, 300000);
		// Values are percents: 8 becomes 0.08, clamped to 0..1.
		this.kiFracao = fracoes(config, "kiPct", new double[]{0.08, 0.07, 0.06, 0.05}, 1.0);
		this.perda = fracoes(config, "perdaPct", new double[]{0.25, 0.2, 0.15, 0.1}, 1.0);
		this.recargaPvpMult = num(config, "recargaPvpMult", 1.5, 1.0, 5.0);
		this.velocidadeAnimacao = num(config, "velocidadeAnimacao", 0.8, 0.3, 1.0);
		// Clamped to 0..600 seconds before scaling, so 30.0 becomes 30000 ms.
		this.guardadoMs = (long) (num(config, "guardadoS", 30.0, 0.0, 600.0) * 1000.0);
		this.exaustaoMaxMs = (long) (num(config, "exaustaoMaxS", 15.0, 0.0, 15.0) * 1000.0);
		// Only the text "forte" (any case) turns this off; a missing key or any other text leaves
		// it true.
		this.quebraLapidadaSoChefe = !"forte".equalsIgnoreCase(texto(config, "quebraLapidadaPve", "chefe_ou_ultimate"));
		JsonObject deixa = obj(config, "deixa");
		this.deixaJanelaMs = (int) num(deixa, "janelaMs", 400.0, 60.0, 2000.0);
		this.deixaAnimacaoMs = (int) num(deixa, "animacaoMs", 200.0, 100.0, 3000.0);
		this.bonusCadaMs = (long) (num(deixa, "bonusCadaS", 30.0, 0.0, 600.0) * 1000.0);
		this.bonusCadaPvpMs = (long) (num(deixa, "bonusCadaSPvp", 45.0, 0.0, 600.0) * 1000.0);
		this.bonusPvpFracao = num(deixa, "bonusPvpFracao", 0.5, 0.0, 1.0);
		this.recargaDescendoFracao = num(deixa, "recargaDescendoFracao", 0.5, 0.1, 1.0);
		this.despertoEm = despertoEm;
		this.deixaSemKiEm = deixaSemKiEm;
		JsonObject resquicio = obj(config, "resquicio");
		this.resquicioAtivo = bool(resquicio, "ativo", true);
		this.resquicioCheioMs = inteiros(resquicio, "cheioMs", new int[]{1500, 2000, 3000, 4000}, 1, 0, 10000);
		this.resquicioDeslizeMs = (int) num(resquicio, "deslizeMs", 1000.0, 0.0, 5000.0);
		this.resquicioPvpFator = num(resquicio, "pvpFator", 1.0, 0.0, 1.0);
		this.limpoAtivo = bool(resquicio, "limpo", true);
		this.limpoPvpMeio = bool(resquicio, "limpoPvpMeio", true);
	}

	public static ConfigTroca ler(JsonObject root, int despertoEm, int deixaSemKiEm) {
		return new ConfigTroca(obj(root, "troca"), bool(obj(root, "desperto"), "ativo", true),
				despertoEm, deixaSemKiEm);
	}

	/**
	 * A section whose JSON string is null, empty or unparsable is simply left out of the root, so
	 * its settings fall back to defaults instead of failing.
	 */
	public static ConfigTroca de(ConfigII config) {
		JsonObject root = new JsonObject();
		por(root, "troca", config.valor("troca"));
		por(root, "desperto", config.valor("desperto"));
		return ler(root, config.despertoIIEm, config.deixaSemKiEm);
	}

	private static void por(JsonObject root, String chave, String json) {
		if (json == null || json.isEmpty()) return;
		try {
			root.add(chave, JsonParser.parseString(json));
		} catch (RuntimeException ignored) {
		}
	}

	private record Cache(ConfigII origem, ConfigTroca valor) {
	}

	/**
	 * Source and result are stored together in one record, so a reader never pairs a value with a
	 * different ConfigII.
	 */
	private static volatile Cache cache;

	/**
	 * The cache check is by identity: any new ConfigII instance triggers a rebuild, even if its
	 * contents are equal.
	 */
	public static ConfigTroca servidor() {
		ConfigII vivo = ConfigII.servidor();
		Cache atual = cache;
		if (atual != null && atual.origem == vivo) return atual.valor;
		ConfigTroca novo = de(vivo);
		cache = new Cache(vivo, novo);
		return novo;
	}

	public static boolean desligadaNaJvm() {
		return Patamar2.desligadaNaJvm("dragonminez.champions.trocaDivina");
	}

	/**
	 * Keeps array indexes valid: 5 becomes 3 and -1 becomes 0.
	 */
	private static int degrau(int l) {
		return Math.max(0, Math.min(3, l));
	}

	/**
	 * With deixa the time is capped by deixaAnimacaoMs; with defaults, step 0 gives min(800, 200)
	 * = 200.
	 */
	public int animacao(int l, boolean deixa) {
		int ms = animacaoMs[degrau(l)];
		return deixa ? Math.min(ms, deixaAnimacaoMs) : ms;
	}

	/**
	 * With defaults, step 0 in PvP while descending gives 20000 × 1.5 × 0.5 = 15000 ms.
	 */
	public long recarga(int l, boolean pvp, boolean descendo) {
		return Math.round(recargaMs[degrau(l)] * (pvp ? recargaPvpMult : 1.0) * (descendo ? recargaDescendoFracao : 1.0));
	}

	public double ki(int l) {
		return kiFracao[degrau(l)];
	}

	public double perda(int l) {
		return perda[degrau(l)];
	}

	public int resquicioCheio(int l) {
		return resquicioCheioMs[degrau(l)];
	}

	public long bonusCada(boolean pvp) {
		return pvp ? bonusCadaPvpMs : bonusCadaMs;
	}

	public boolean desperto(double kh) {
		return despertoAtivo && kh >= despertoEm;
	}

	private static JsonObject obj(JsonObject parent, String key) {
		JsonElement element = parent == null ? null : parent.get(key);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static boolean bool(JsonObject parent, String key, boolean fallback) {
		JsonElement element = parent == null ? null : parent.get(key);
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
				? element.getAsBoolean() : fallback;
	}

	private static String texto(JsonObject parent, String key, String fallback) {
		JsonElement element = parent == null ? null : parent.get(key);
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
				? element.getAsString() : fallback;
	}

	/**
	 * The fallback goes through the same clamp, so a default outside [min, max] would also be
	 * pulled into range.
	 */
	private static double num(JsonObject parent, String key, double fallback, double min, double max) {
		return Math.max(min, Math.min(max, valor(parent == null ? null : parent.get(key), fallback)));
	}

	/**
	 * A numeric string such as "5" is not a number primitive and yields the fallback, as do NaN
	 * and infinity.
	 */
	private static double valor(JsonElement element, double fallback) {
		try {
			if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) return fallback;
			double out = element.getAsDouble();
			return Double.isFinite(out) ? out : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * The array is used only when it has exactly four elements; a non-numeric entry keeps its
	 * default while the other entries are still read. Each value is multiplied by unidade,
	 * rounded, then clamped.
	 */
	private static int[] inteiros(JsonObject parent, String key, int[] fallback, int unidade, int min, int max) {
		JsonArray array = lista(parent, key);
		int[] out = fallback.clone();
		if (array == null) return out;
		for (int i = 0; i < 4; i++) {
			double v = valor(array.get(i), Double.NaN);
			if (Double.isFinite(v)) out[i] = (int) Math.max(min, Math.min(max, Math.round(v * unidade)));
		}
		return out;
	}

	/**
	 * Same rules as inteiros, except each value is divided by 100 and clamped to 0..max.
	 */
	private static double[] fracoes(JsonObject parent, String key, double[] fallback, double max) {
		JsonArray array = lista(parent, key);
		double[] out = fallback.clone();
		if (array == null) return out;
		for (int i = 0; i < 4; i++) {
			double v = valor(array.get(i), Double.NaN);
			if (Double.isFinite(v)) out[i] = Math.max(0.0, Math.min(max, v / 100.0));
		}
		return out;
	}

	private static JsonArray lista(JsonObject parent, String key) {
		JsonElement element = parent == null ? null : parent.get(key);
		return element != null && element.isJsonArray() && element.getAsJsonArray().size() == 4
				? element.getAsJsonArray() : null;
	}
}
