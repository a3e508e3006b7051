/*
 * Builds the JSON quest files for a saga of up to forty missions, its per-race rites and its side
 * quests, all from one Gson config object. Every setting is read through tolerant helpers that
 * fall back to a default when a key is missing, mistyped or unparsable. The two generators are
 * missoes and secundarias, and both return maps from output file name to quest object. Along the
 * way they chain prerequisites, turn config fights into health and damage through a geometric
 * curve, and compute TP rewards as BigInteger multiples of a fixed step. The remaining public
 * methods answer lookups on the same config or on quest ids, and the class keeps no mutable state.
 */
package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.sagarof.RofIds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class RofDefinicoes {

	// === Identidade da saga ===
	public static final String SAGA = "rof_saga";
	public static final String PASTA = "saga_rof";     // subpasta das missões geradas
	public static final String CATEGORIA = "saga_rof"; // categoria das missões
	public static final String SAGA_ANTERIOR = "beerus_saga";
	public static final int ANTERIOR_ULTIMA = 52;      // última missão da saga anterior

	// === Ritos que a saga toca ===
	public static final String SKILL_RITO_I = "formadivina";

	// === Dimensões do mod ===
	public static final String PLANETA = "dragonminez:planeta_bills";
	/**
	 * lugar treats PLANETA as a special case: a quest placed there is also satisfied in this
	 * dimension.
	 */
	public static final String ESPACO = "dragonminez:space";

	/**
	 * Only static members exist, so instantiation is blocked.
	 */
	private RofDefinicoes() {}

	// === TP: cada missão é medida em T (1 T = 10^12 TP), arredondada ao passo de 10^11 TP ===
	private static final BigInteger PASSO_TP = BigInteger.valueOf(100000000000L);
	/**
	 * Converts T to TP, so RITO_T of 12.6 T becomes 12,600,000,000,000 TP, which is 126 steps of
	 * PASSO_TP.
	 */
	private static final BigDecimal T = BigDecimal.valueOf(1000000000000L);
	public static final double RITO_T = 12.6;

	/** Leitura de config: o que faltar ou vier com tipo errado cai no padrão. */
	static JsonObject obj(JsonObject raiz, String nome) {
		// Returns a fresh empty object instead of null, so chained calls such as obj(obj(raiz,
		// "numeros"), "tp") never need null checks. Writing into that empty object does not touch
		// the config.
		return raiz != null && raiz.has(nome) && raiz.get(nome).isJsonObject()
				? raiz.getAsJsonObject(nome) : new JsonObject();
	}

	/**
	 * A value that is present and finite is clamped to min..max. The default is returned
	 * unclamped, which lets callers pass a sentinel such as -1 below min and detect the "not
	 * configured" case. A non-numeric string throws inside getAsDouble and is caught, so it also
	 * yields the default.
	 */
	static double num(JsonObject o, String nome, double padrao, double min, double max) {
		try {
			if (o == null || !o.has(nome) || !o.get(nome).isJsonPrimitive()) return padrao;
			double v = o.get(nome).getAsDouble();
			if (!Double.isFinite(v)) return padrao;
			return Math.max(min, Math.min(max, v));
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * No range check happens here, so each caller clamps the result itself.
	 */
	static int inteiro(JsonObject o, String nome, int padrao) {
		try {
			return o != null && o.has(nome) && o.get(nome).isJsonPrimitive() ? o.get(nome).getAsInt() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * Number and boolean primitives come back in their string form. JSON null and arrays are not
	 * primitives, so they yield the default.
	 */
	static String texto(JsonObject o, String nome, String padrao) {
		try {
			return o != null && o.has(nome) && o.get(nome).isJsonPrimitive()
					? o.get(nome).getAsString() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	private static JsonObject tp(JsonObject raiz) {
		return obj(obj(raiz, "numeros"), "tp");
	}

	/** Todo valor de TP sai como múltiplo inteiro do passo. */
	private static BigInteger arredonda(BigDecimal t) {
		// Divides by the step, rounds half up to a whole count and multiplies back. For example,
		// 1.26e13 gives 126 steps, and 1.5e11 gives 2 steps, which is 2e11.
		return t.divide(new BigDecimal(PASSO_TP), 0, RoundingMode.HALF_UP)
				.toBigInteger().multiply(PASSO_TP);
	}

	/** Marco configurável em numeros.marcos; fora de 1..40 vale o padrão. */
	public static int marco(JsonObject raiz, String nome, int padrao) {
		int v = inteiro(obj(obj(raiz, "numeros"), "marcos"), nome, padrao);
		// A value outside 1..40 is discarded in favour of the default rather than clamped, so 0 or
		// 41 both mean "use padrao".
		return v >= 1 && v <= 40 ? v : padrao;
	}

	/** Quantas falhas antes de mostrar a dica, limitado a 0..99. */
	public static int dicaAposFalhas(JsonObject raiz) {
		return Math.max(0, Math.min(99, inteiro(obj(obj(raiz, "numeros"), "dicas"), "aposFalhas", 2)));
	}

	/** Verdadeiro salvo quando a config traz explicitamente um booleano falso. */
	public static boolean relogioNoPrimeiro(JsonObject raiz) {
		// get on the empty fallback object returns null, which counts as true. A string "false" is
		// not a boolean primitive, so it also counts as true.
		JsonElement a = obj(obj(raiz, "numeros"), "percurso").get("relogioNoPrimeiro");
		return a == null || !a.isJsonPrimitive() || !a.getAsJsonPrimitive().isBoolean() || a.getAsBoolean();
	}
	public static int marcoRitos(JsonObject raiz) { return marco(raiz, "abreRitos", 12); }
	public static int marcoPortao(JsonObject raiz) { return marco(raiz, "portao", 32); }
	public static int marcoChefesDuros(JsonObject raiz) { return marco(raiz, "chefesDuros", 33); }

	/** TP da missão: da lista missoesT se houver, senão interpolado entre primeiraT e ultimaT. */
	public static BigInteger tp(JsonObject raiz, int missao) {
		JsonObject cfg = tp(raiz);
		// Mission numbers outside 1..40 reuse the first or last slot instead of extrapolating the
		// line.
		int n = Math.max(1, Math.min(40, missao));
		BigDecimal daLista = daLista(cfg, n);
		// A list entry wins over interpolation, but only for slots the list is long enough to
		// cover.
		if (daLista != null) return arredonda(daLista.multiply(T));
		BigDecimal primeira = BigDecimal.valueOf(num(cfg, "primeiraT", 11.9, 0.0, 1000.0));
		BigDecimal ultima = BigDecimal.valueOf(num(cfg, "ultimaT", 18.1, 0.0, 1000.0));
		// Linear from primeiraT at mission 1 to ultimaT at mission 40, over 39 gaps. With the
		// defaults, mission 20 gives 11.9 + 6.2×19/39 ≈ 14.9205 T, which rounds to 149 steps, so
		// 14.9e12 TP.
		return arredonda(primeira.add(ultima.subtract(primeira)
				.multiply(BigDecimal.valueOf(n - 1)).divide(BigDecimal.valueOf(39L), 8, RoundingMode.HALF_UP))
				.multiply(T));
	}

	private static BigDecimal daLista(JsonObject cfg, int n) {
		try {
			if (!cfg.has("missoesT") || !cfg.get("missoesT").isJsonArray()
					|| cfg.getAsJsonArray("missoesT").size() < n) {
				return null;
			}
			// A non-numeric entry throws here and is caught, so that slot falls back to
			// interpolation.
			double v = cfg.getAsJsonArray("missoesT").get(n - 1).getAsDouble();
			return Double.isFinite(v) ? BigDecimal.valueOf(Math.max(0.0, Math.min(1000.0, v))) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Fração de um valor de TP; nunca abaixo de um passo, salvo fração nula. */
	private static BigInteger fracao(BigInteger valor, double fracao) {
		// Example: 11.9e12 × 0.35 = 4.165e12, which rounds to 42 steps, or 4.2e12. A small
		// positive fraction that would round to zero is raised to one step.
		BigInteger parte = arredonda(new BigDecimal(valor).multiply(BigDecimal.valueOf(fracao)));
		return fracao <= 0.0 ? BigInteger.ZERO : parte.max(PASSO_TP);
	}

	/**
	 * Default rewards in T for the six known side quests. Ids not listed here use the fraction
	 * rule unless secundariasT configures them.
	 */
	public static final Map<String, Double> SECUNDARIAS_T = Map.of(
			"rof_s1_a_ra_curiosa", 6.6,
			"rof_s2_o_melhor_sorvete", 6.6,
			"rof_s3_baba_verde", 6.8,
			"rof_s4_foto_com_o_bills", 7.3,
			"rof_s5_soldados_sem_imperio", 7.7,
			"rof_s6_pizza_no_planeta", 7.7);

	public static BigInteger tpRito(JsonObject raiz) {
		// Every rite shares this single reward, 12.6 T by default, which is 126e11 TP.
		return emT(num(tp(raiz), "ritoT", RITO_T, 0.0, 1000.0));
	}

	/** TP da secundária: em T se configurada, senão fração do TP da missão em que abre. */
	public static BigInteger tpSecundaria(JsonObject raiz, String id, int missao) {
		Double padrao = SECUNDARIAS_T.get(id);
		// -1 marks "neither in SECUNDARIAS_T nor configured". A configured value is clamped to
		// 0..1000, so it is never negative and always takes the T path.
		double t = num(obj(tp(raiz), "secundariasT"), id, padrao == null ? -1.0 : padrao.doubleValue(), 0.0, 1000.0);
		// Example: rof_s1_a_ra_curiosa gives 6.6 T, or 66e11 TP. An unlisted id opening after
		// mission 1 gets 35% of 11.9 T, which is 4.2e12.
		return t >= 0.0 ? emT(t) : fracao(tp(raiz, missao), num(tp(raiz), "secundariaFracao", 0.35, 0.0, 1.0));
	}

	/** Soma de TP da saga inteira: missões, ritos e secundárias. */
	public static BigInteger tpTotal(JsonObject raiz) {
		BigInteger soma = BigInteger.ZERO;
		// Adds every slot 1..40 as tp derives it from numeros.tp, without consulting the missoes
		// list.
		for (int i = 1; i <= 40; i++) {
			soma = soma.add(tp(raiz, i));
		}
		// Each ritos key not starting with "_" whose value is an object adds one rite's TP.
		long ritos = obj(raiz, "ritos").entrySet().stream()
				.filter(entry -> !entry.getKey().startsWith("_") && entry.getValue().isJsonObject()).count();
		soma = soma.add(tpRito(raiz).multiply(BigInteger.valueOf(ritos)));
		if (raiz != null && raiz.has("secundarias") && raiz.get("secundarias").isJsonArray()) {
			for (JsonElement e : raiz.getAsJsonArray("secundarias")) {
				// Uses the same id pattern as secundarias, so ids skipped there are not counted
				// here either. tp clamps abreDepoisDe just as secundarias does.
				if (e.isJsonObject() && texto(e.getAsJsonObject(), "id", "").matches("rof_[a-z0-9_]{1,48}")) {
					soma = soma.add(tpSecundaria(raiz, texto(e.getAsJsonObject(), "id", ""),
							inteiro(e.getAsJsonObject(), "abreDepoisDe", 1)));
				}
			}
		}
		return soma;
	}

	private static BigInteger emT(double t) {
		// Negative T becomes zero TP instead of a negative reward.
		return arredonda(BigDecimal.valueOf(Math.max(0.0, t)).multiply(T));
	}

	/** Corta para 3 algarismos significativos; 0 e valores não finitos passam intactos. */
	static double sig3(double valor) {
		if (valor == 0.0 || !Double.isFinite(valor)) return valor;
		// new BigDecimal(double) takes the exact binary value before rounding. For example, 123456
		// becomes 123000 and 0.0012345 becomes 0.00123.
		return new BigDecimal(valor).round(new MathContext(3, RoundingMode.HALF_UP)).doubleValue();
	}

	/** Vida pela curva geométrica entre vidaMin e vidaMax, com o fator limitado a -0.5..1.5. */
	public static double vida(JsonObject raiz, double fator) {
		JsonObject lutas = obj(obj(raiz, "numeros"), "lutas");
		double piso = num(lutas, "vidaMin", 2.2e15, 1.0, 1.0e30);
		double topo = num(lutas, "vidaMax", 5.5e15, 1.0, 1.0e30);
		// Factor 0 gives vidaMin and 1 gives vidaMax. With the defaults, 0.5 gives √(2.2×5.5)e15 ≈
		// 3.48e15, and the cap of 1.5 extrapolates to 2.2e15×2.5^1.5 ≈ 8.70e15.
		return sig3(piso * Math.pow(topo / piso, Math.max(-0.5, Math.min(1.5, fator))));
	}

	/** Golpe pela curva log entre golpeMin e golpeMax, indexada pela vida. Devolve -1 quando não aplica. */
	static double golpeDaCurva(JsonObject lutas, double vida) {
		// Both keys must exist; otherwise the caller keeps the plain per-health damage.
		if (lutas == null || !lutas.has("golpeMin") || !lutas.has("golpeMax")) return -1.0;
		// The -1 defaults bypass num's clamp, so a mistyped golpe value is caught by the check
		// below.
		double golpeMin = num(lutas, "golpeMin", -1.0, 1.0, 1.0e30);
		double golpeMax = num(lutas, "golpeMax", -1.0, 1.0, 1.0e30);
		double vidaMin = num(lutas, "vidaMin", 2.2e15, 1.0, 1.0e30);
		double vidaMax = num(lutas, "vidaMax", 5.5e15, 1.0, 1.0e30);
		// !(vida > 0) also rejects NaN. Equal health bounds would make the denominator log(1),
		// which is zero.
		if (golpeMin <= 0 || golpeMax <= 0 || vidaMax == vidaMin || !(vida > 0)) return -1.0;
		// z is 0 at vidaMin and 1 at vidaMax. vida already includes any hard-boss factor, so z can
		// exceed 1. Example: with golpeMin 1e10 and golpeMax 4e10, a health at the geometric
		// middle gives z 0.5 and a hit of 2e10.
		double z = Math.log(vida / vidaMin) / Math.log(vidaMax / vidaMin);
		return golpeMin * Math.pow(golpeMax / golpeMin, z);
	}

	/** Preenche vida e dano do objetivo a partir do fator "_f"; sem ele, o objetivo fica como está. */
	static void numerosDaLuta(JsonObject raiz, JsonObject luta, int degrau) {
		if (!luta.has("_f")) return;
		JsonObject lutas = obj(obj(raiz, "numeros"), "lutas");
		// The default 0 applies only when _f exists but is not numeric.
		double posicao = num(luta, "_f", 0, -0.5, 1.5);
		double vida = vida(raiz, posicao);
		// With the defaults at 2.2e15 health, melee is about 2.12e10 and ki about 3.86e10.
		double melee = vida * num(lutas, "meleePorVida", 9.636e-06, 0.0, 1.0);
		double ki = vida * num(lutas, "kiPorVida", 1.7552e-05, 0.0, 1.0);
		// A partir do degrau dos chefes duros, vida e dano sobem por fator
		if (degrau > 0 && degrau >= inteiro(lutas, "degrauDaMissao", marcoChefesDuros(raiz))) {
			vida *= num(lutas, "fatorVida", 1.2, 0.1, 10.0);
			double fd = num(lutas, "fatorDano", 1.1, 0.1, 10.0);
			melee *= fd;
			ki *= fd;
		}
		// Com a curva de golpe configurada, o melee segue a curva e o ki mantém a razão ki/melee
		double golpe = golpeDaCurva(lutas, vida);
		if (golpe > 0) {
			double meleePorVida = num(lutas, "meleePorVida", 9.636e-06, 0.0, 1.0);
			// Keeps the configured ki-to-melee ratio, about 1.82 with the defaults. If
			// meleePorVida is 0, the earlier ki value stays.
			ki = meleePorVida > 0 ? golpe * num(lutas, "kiPorVida", 1.7552e-05, 0.0, 1.0) / meleePorVida : ki;
			melee = golpe;
		}
		// _parte scales only health, between 1% and all of it; damage is left untouched.
		double vidaParte = vida * num(luta, "_parte", 1.0, 0.01, 1.0);
		// Vida dividida entre os mobs; dano dividido pela raiz da quantidade
		String tipo = texto(luta, "type", "");
		int quantas = "SURVIVE_WAVES".equals(tipo)
				? Math.max(1, inteiro(luta, "mobs_per_wave", 1))
				: "KILL".equals(tipo) ? Math.max(1, inteiro(luta, "count", 1)) : 1;
		// Example: KILL with count 4 and 3.48e15 health gives 8.7e14 per mob, and damage is
		// divided by 2. Rounding to three digits happens after the split.
		luta.addProperty("health", sig3(vidaParte / quantas));
		luta.addProperty("meleeDamage", sig3(melee / Math.sqrt(quantas)));
		luta.addProperty("kiDamage", sig3(ki / Math.sqrt(quantas)));
	}

	/** Copia os objetivos da missão, trocando a entidade pela provisória quando a real não está disponível. */
	static JsonArray objetivos(JsonObject raiz, JsonObject missao, int degrau, Predicate<String> disponivel) {
		JsonArray saida = new JsonArray();
		// The mode is compared in lower case, so any casing of "aberto" drops SKILL objectives
		// from the copy.
		String modoPortao = texto(obj(missao, "portao"), "modo", "skill").toLowerCase(Locale.ROOT);
		JsonElement lista = missao.get("objetivos");
		if (lista == null || !lista.isJsonArray()) return saida;
		for (JsonElement e : lista.getAsJsonArray()) {
			if (!e.isJsonObject()) continue;
			// Every later addProperty writes to this copy, so repeated generation from the same
			// config gives the same result.
			JsonObject objetivo = e.getAsJsonObject().deepCopy();
			if ("aberto".equals(modoPortao) && "SKILL".equals(texto(objetivo, "type", ""))) continue;
			String provisorio = texto(objetivo, "_provisorio", "");
			// The swap happens when no predicate is given or the predicate rejects the entity. The
			// original id is kept in _corpo_sf7.
			if (!provisorio.isEmpty() && objetivo.has("entity")
					&& (disponivel == null || !disponivel.test(texto(objetivo, "entity", "")))) {
				objetivo.addProperty("_corpo_sf7", texto(objetivo, "entity", ""));
				objetivo.addProperty("entity", provisorio);
			}
			// Runs after the swap, so the placeholder entity receives the computed numbers.
			numerosDaLuta(raiz, objetivo, degrau);
			// relogio is written only when the config explicitly sets relogioNoPrimeiro to false.
			if ("PERCURSO".equals(texto(objetivo, "type", "")) && !relogioNoPrimeiro(raiz)) {
				objetivo.addProperty("relogio", "inicio");
			}
			saida.add(objetivo);
		}
		return saida;
	}

	/** Normaliza o id de dimensão; sem namespace, assume "minecraft:". */
	public static String dimensao(String nome) {
		// Blank or null input yields null, which lugar turns into "no requirement". " Overworld "
		// becomes "minecraft:overworld".
		if (nome == null || nome.isBlank()) return null;
		String id = nome.trim().toLowerCase(Locale.ROOT);
		return id.indexOf(':') < 0 ? "minecraft:" + id : id;
	}

	/** Requisito de lugar; o planeta também aceita o espaço. */
	static JsonObject lugar(String mundo) {
		String id = dimensao(mundo);
		if (id == null) return null;
		// The comparison uses the normalized id, so spacing and letter case in the config do not
		// matter.
		if (PLANETA.equals(id)) {
			return grupo("OR", condDim(PLANETA), condDim(ESPACO));
		}
		return grupo("AND", condDim(id));
	}

	static JsonObject grupo(String operador, JsonObject... condicoes) {
		JsonObject g = new JsonObject();
		g.addProperty("operator", operador);
		JsonArray lista = new JsonArray();
		// Conditions keep their argument order in the output array.
		for (JsonObject c : condicoes) {
			lista.add(c);
		}
		g.add("conditions", lista);
		return g;
	}

	static JsonObject condDim(String dimensao) {
		JsonObject c = new JsonObject();
		c.addProperty("type", "DIMENSION");
		c.addProperty("dimension", dimensao);
		return c;
	}

	static JsonObject condSaga(String saga, int missao) {
		JsonObject c = new JsonObject();
		c.addProperty("type", "SAGA_QUEST");
		c.addProperty("sagaId", saga);
		c.addProperty("questId", missao);
		return c;
	}

	static JsonObject condSkill(String skill, int nivel) {
		JsonObject c = new JsonObject();
		c.addProperty("type", "SKILL");
		c.addProperty("skill", skill);
		c.addProperty("minLevel", nivel);
		return c;
	}

	static JsonObject condRace(String raca) {
		JsonObject c = new JsonObject();
		c.addProperty("type", "RACE");
		c.addProperty("race", raca);
		return c;
	}

	static JsonObject recTp(BigInteger valor) {
		JsonObject r = new JsonObject();
		r.addProperty("type", "TPS");
		// The BigInteger is stored as an exact JSON number, with no double rounding.
		r.addProperty("amount", valor);
		return r;
	}

	/** Missões da config com n > 0, em ordem de n. */
	public static List<JsonObject> missoesCfg(JsonObject raiz) {
		List<JsonObject> lista = new ArrayList<>();
		if (raiz == null || !raiz.has("missoes") || !raiz.get("missoes").isJsonArray()) return lista;
		for (JsonElement e : raiz.getAsJsonArray("missoes")) {
			// Entries without a positive integer n are dropped.
			if (e.isJsonObject() && inteiro(e.getAsJsonObject(), "n", 0) > 0) {
				lista.add(e.getAsJsonObject());
			}
		}
		// List.sort is stable, so entries sharing n keep their config order.
		lista.sort((a, b) -> Integer.compare(inteiro(a, "n", 0), inteiro(b, "n", 0)));
		return lista;
	}

	public static Map<String, JsonObject> missoes(JsonObject raiz, Predicate<String> emFlat) {
		Map<String, JsonObject> saida = new LinkedHashMap<>();
		// Tracks the last mission actually emitted, so gaps chain to the previous present one.
		// With missions 1, 2 and 5, mission 5 requires 2.
		int anterior = 0;
		for (JsonObject missao : missoesCfg(raiz)) {
			int n = inteiro(missao, "n", 0);
			// n above 40 is skipped rather than clamped, unlike in tp.
			if (n < 1 || n > 40) continue;
			// Characters are replaced but not lower-cased, so "Torneio-1" becomes "_orneio_1".
			// Entries with the same n and slug share a key, and the later one replaces the
			// earlier.
			String slug = texto(missao, "slug", "missao").replaceAll("[^a-z0-9_]", "_");

			JsonObject q = new JsonObject();
			q.addProperty("id", n);
			q.addProperty("title", "dmz.quest.rof" + n + ".name");
			q.addProperty("description", "dmz.quest.rof" + n + ".desc");
			q.addProperty("type", "SAGA");
			q.addProperty("category", CATEGORIA);
			// Absent or non-primitive values mean false.
			q.addProperty("parallel_objectives", missao.has("paralelo") && missao.get("paralelo").isJsonPrimitive()
					&& missao.get("paralelo").getAsBoolean());
			q.addProperty("party_scaling", true);
			q.addProperty("secret", false);
			q.addProperty("claim_mode", "TREE_OR_NPC");
			q.add("quest_giver", JsonNull.INSTANCE);
			q.add("turn_in", JsonNull.INSTANCE);

			// Cada missão exige a anterior; a primeira exige o fim da saga anterior
			q.add("prerequisites", grupo("AND",
					anterior == 0 ? condSaga(SAGA_ANTERIOR, ANTERIOR_ULTIMA) : condSaga(SAGA, anterior)));

			JsonObject reqLugar = lugar(texto(missao, "mundo", null));
			// Without a usable mundo, the quest has no requirements key at all.
			if (reqLugar != null) q.add("requirements", reqLugar);

			q.add("objectives", objetivos(raiz, missao, n, emFlat));

			JsonArray recs = new JsonArray();
			recs.add(recTp(tp(raiz, n)));
			q.add("rewards", recs);

			// Carries selected config keys under _rof alongside the generated fields.
			q.add("_rof", meta(missao));
			saida.put(String.format(Locale.ROOT, "%02d_%s.json", n, slug), q);
			anterior = n;
		}
		return saida;
	}

	private static JsonObject meta(JsonObject missao) {
		JsonObject m = new JsonObject();
		m.addProperty("frente", "sf6");
		m.addProperty("gerado",
				"edite config/dragonminez/missoes/rof_saga.json e use /dmzsaga rof recarregar; este arquivo \u00e9 refeito");
		// Deep copies keep later edits to the output from reaching the config.
		for (String chave : new String[]{"arco", "tipo", "lugar", "mundo", "luta", "lutaObjetivo", "cena", "cenas",
				"escolha", "eco", "portao"}) {
			if (missao.has(chave)) {
				m.add(chave, missao.get(chave).deepCopy());
			}
		}
		return m;
	}

	public static JsonObject manifesto() {
		// Ties the saga id to the previous saga and to the folder where missoes' files are
		// written.
		JsonObject m = new JsonObject();
		m.addProperty("id", SAGA);
		m.addProperty("name", "dmz.saga.rof_saga");
		JsonObject reqs = new JsonObject();
		reqs.addProperty("previousSaga", SAGA_ANTERIOR);
		m.add("requirements", reqs);
		m.addProperty("questFolder", PASTA);
		return m;
	}

	/** Condições de raça do rito; com racas separadas, android e humano puro têm raça própria. */
	static List<JsonObject> condRaca(String raca, boolean racasSeparadas) {
		List<JsonObject> lista = new ArrayList<>();
		if ("android".equals(raca)) {
			// Without separate races, an android is a human race check plus androidforms level 1.
			// Other race keys pass through unchanged.
			lista.add(condRace(racasSeparadas ? "android" : "human"));
			if (!racasSeparadas) {
				lista.add(condSkill("androidforms", 1));
			}
		} else if ("human".equals(raca)) {
			lista.add(condRace(racasSeparadas ? "human_puro" : "human"));
		} else {
			lista.add(condRace(raca));
		}
		return lista;
	}

	/** Ritos por raça e secundárias da config, prontos para gravar. */
	public static Map<String, JsonObject> secundarias(JsonObject raiz, Predicate<String> emFlat, boolean racasSeparadas) {
		Map<String, JsonObject> saida = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : obj(raiz, "ritos").entrySet()) {
			// Keys starting with "_" and non-object values are skipped, matching the count in
			// tpTotal.
			if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
			String raca = entry.getKey();
			JsonObject rito = entry.getValue().getAsJsonObject();
			// The default id is built from the race key and is not checked against the side-quest
			// pattern.
			String id = texto(rito, "id", "rof_rito_" + raca);
			int abre = Math.max(1, Math.min(40, inteiro(rito, "abreNaMissao", marcoRitos(raiz))));
			List<JsonObject> conds = new ArrayList<>();
			conds.add(condSaga(SAGA, abre));
			conds.add(condSkill(texto(rito, "exigeRitoI", SKILL_RITO_I), 1));
			conds.addAll(condRaca(raca, racasSeparadas));
			saida.put(id + ".json", lateral(raiz, rito, id, "story",
					grupo("AND", conds.toArray(new JsonObject[0])), tpRito(raiz), emFlat, raca));
		}
		if (raiz != null && raiz.has("secundarias") && raiz.get("secundarias").isJsonArray()) {
			for (JsonElement e : raiz.getAsJsonArray("secundarias")) {
				if (!e.isJsonObject()) continue;
				JsonObject sec = e.getAsJsonObject();
				String id = texto(sec, "id", "");
				// Ids outside the pattern are skipped silently. A side quest whose id equals a
				// rite id replaces that rite's entry in the map.
				if (!id.matches("rof_[a-z0-9_]{1,48}")) continue;
				int abre = Math.max(1, Math.min(40, inteiro(sec, "abreDepoisDe", 1)));
				saida.put(id + ".json", lateral(raiz, sec, id, texto(sec, "categoria", "story"),
						grupo("AND", condSaga(SAGA, abre)), tpSecundaria(raiz, id, abre), emFlat, null));
			}
		}
		return saida;
	}

	/**
	 * Shared builder for rites and side quests. It passes degrau 0 to objetivos, so the hard-boss
	 * scaling never applies, and the quest id is the string id rather than a number.
	 */
	private static JsonObject lateral(JsonObject raiz, JsonObject cfg, String id, String categoria,
			JsonObject prerequisitos, BigInteger premio, Predicate<String> emFlat, String raca) {
		JsonObject q = new JsonObject();
		q.addProperty("id", id);
		q.addProperty("title", "dmz.sidequest." + id + ".name");
		q.addProperty("description", "dmz.sidequest." + id + ".desc");
		q.addProperty("type", "SIDEQUEST");
		q.addProperty("category", categoria);
		q.addProperty("parallel_objectives", false);
		q.addProperty("party_scaling", true);
		q.addProperty("secret", false);
		q.addProperty("claim_mode", "TREE_OR_NPC");
		q.add("quest_giver", JsonNull.INSTANCE);
		q.add("turn_in", JsonNull.INSTANCE);
		q.add("prerequisites", prerequisitos);
		JsonObject reqLugar = lugar(texto(cfg, "mundo", null));
		if (reqLugar != null) q.add("requirements", reqLugar);
		q.add("objectives", objetivos(raiz, cfg, 0, emFlat));
		JsonArray recs = new JsonArray();
		recs.add(recTp(premio));
		q.add("rewards", recs);
		JsonObject m = new JsonObject();
		m.addProperty("frente", "sf6");
		// A non-null raca is what marks a rite, as opposed to an ordinary side quest.
		m.addProperty("grupo", raca != null ? "segundo_rito" : "secundaria");
		if (raca != null) {
			m.addProperty("raca", raca);
		}
		for (String chave : new String[]{"luta", "lutaObjetivo", "lugar", "mundo", "abreNaMissao", "abreDepoisDe"}) {
			if (cfg.has(chave)) {
				m.add(chave, cfg.get(chave).deepCopy());
			}
		}
		m.addProperty("gerado",
				"edite config/dragonminez/missoes/rof_saga.json e use /dmzsaga rof recarregar; este arquivo \u00e9 refeito");
		q.add("_rof", m);
		return q;
	}

	public static String arco(JsonObject raiz, int n) {
		// Returns the arc of the first entry with that n in sorted order, or "" when none exists.
		for (JsonObject missao : missoesCfg(raiz)) {
			if (inteiro(missao, "n", 0) == n) {
				return texto(missao, "arco", "");
			}
		}
		return "";
	}

	/** O arco da missão n, se ela for a última dele; senão vazio. */
	public static String arcoQueFecha(JsonObject raiz, int n) {
		// Example: if missions 10 and 11 share arc "a", n=10 gives "" and n=11 gives "a". Only
		// missions numbered above n are checked.
		String arco = arco(raiz, n);
		if (arco.isEmpty()) return "";
		for (JsonObject missao : missoesCfg(raiz)) {
			if (inteiro(missao, "n", 0) > n && arco.equals(texto(missao, "arco", ""))) {
				return "";
			}
		}
		return arco;
	}

	/** Número da missão a partir de "rof_saga:N"; 0 se não for da saga. */
	public static int numero(String id) {
		// "rof_saga:7" gives 7, while "beerus_saga:7" or "rof_saga:x" give 0. parseInt also
		// accepts a sign, so "rof_saga:-3" gives -3.
		if (id == null || !id.startsWith(SAGA + ":")) return 0;
		try {
			return Integer.parseInt(id.substring(SAGA.length() + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * n is the mission carrying the eco, fala is a value from 1 to 3, and daMissao is the mission
	 * it refers to.
	 */
	public record Eco(int n, int fala, int daMissao) {}

	public static List<Eco> ecos(JsonObject raiz) {
		List<Eco> lista = new ArrayList<>();
		for (JsonObject missao : missoesCfg(raiz)) {
			JsonObject eco = obj(missao, "eco");
			int daMissao = inteiro(eco, "daMissao", 0);
			int fala = inteiro(eco, "fala", 0);
			// Ecos with no positive daMissao or with fala outside 1..3 are left out.
			if (daMissao > 0 && fala >= 1 && fala <= 3) {
				lista.add(new Eco(inteiro(missao, "n", 0), fala, daMissao));
			}
		}
		return lista;
	}

	public static String escolhaId(JsonObject raiz, int n) {
		for (JsonObject missao : missoesCfg(raiz)) {
			if (inteiro(missao, "n", 0) == n && missao.has("escolha")) {
				String id = texto(obj(missao, "escolha"), "id", "");
				String completo = texto(obj(missao, "escolha"), "completo", "");
				// completo is used as is. Otherwise the short id is combined with n through
				// RofIds.escolha, and "" is returned when both are empty.
				return !completo.isEmpty() ? completo : id.isEmpty() ? "" : RofIds.escolha(n, id);
			}
		}
		return "";
	}
}
