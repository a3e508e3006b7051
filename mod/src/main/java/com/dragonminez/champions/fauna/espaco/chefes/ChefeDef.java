package com.dragonminez.champions.fauna.espaco.chefes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A definicao de um chefe, lida do JSON.
 *
 * O corpo, os golpes, as fases e os pontos fracos saem do arquivo.
 * Um valor ruim cai no padrao e fica anotado em recusados:
 *   - uma chave que nao existe vira padrao,
 *   - um numero fora da faixa vira padrao,
 *   - um golpe ruim nao afeta os outros.
 */
public final class ChefeDef {

	/** Onde ficam os arquivos dos chefes. */
	public static final String RAIZ = "assets/dragonminez/bossfights/";

	/** Os quatro chefes. */
	public static final List<String> IDS = List.of("mae_tear", "arado", "fornalha", "engodo");

	public final String id;
	/** A especie, que diz qual corpo usar. */
	public final String especie;
	public final String nomeKey;
	public final String regraKey;
	public final int cor;

	public final JsonObject corpo;
	public final JsonObject conta;
	public final JsonObject mecanica;
	public final JsonObject lugar;
	public final JsonObject ossos;
	public final List<JsonObject> lugares;

	public final List<PontoFraco> pontos;
	public final List<Fase> fases;
	/** Por id, na ordem em que os golpes foram definidos no JSON. */
	public final Map<String, Golpe> golpes;
	/** O que ficou fora na leitura, so pra avisar se o arquivo veio errado. */
	public final List<String> recusados;

	/** Um golpe, com os tamanhos da forma que ele usa, tempos e dano. */
	public record Golpe(String id, String forma,
			double raio, double comprimento, double angulo, double largura, double altura,
			double espessura, long avisoMin, long avisoMax, double trava, long viagem, long impacto,
			int pulsos, long recupera, long cooldown, double dano, boolean ki, int quantos,
			double empurrao, double alcanceMin, double alcanceMax, String clipeAviso, String clipeSolta) {}

	/** Uma fase: os pesos dizem qual golpe sai, o intervalo diz quando sai o proximo. */
	public record Fase(String id, double ate, long intervaloMin, long intervaloMax,
			Map<String, Integer> pesos, String clipe) {}

	/** Um ponto fraco preso a um osso. */
	public record PontoFraco(String osso, double largura, double altura, V3 reserva) {}

	private ChefeDef(String id, JsonObject j, List<String> recusados) {
		this.id = id;
		this.recusados = recusados;

		this.especie = txt(j, "especie", id);
		this.nomeKey = txt(j, "nome", "entity.dragonminez.fauna_espaco_" + id);
		this.regraKey = txt(j, "regra", "");
		this.cor = cor(txt(j, "cor", "#FFB547"), 0xFFB547);

		this.corpo = objOu(j, "corpo");
		this.conta = objOu(j, "conta");
		this.mecanica = objOu(j, "mecanica");
		this.lugar = objOu(j, "lugar");
		this.ossos = objOu(j, "ossos");
		java.util.List<JsonObject> ls = new java.util.ArrayList<>();
		if (j.has("lugares") && j.get("lugares").isJsonArray()) {
			for (com.google.gson.JsonElement e : j.getAsJsonArray("lugares")) {
				if (e.isJsonObject()) ls.add(e.getAsJsonObject());
			}
		}
		this.lugares = java.util.Collections.unmodifiableList(ls);

		List<PontoFraco> pf = new ArrayList<>();
		JsonArray pa = j.has("pontosFracos") && j.get("pontosFracos").isJsonArray()
				? j.getAsJsonArray("pontosFracos") : new JsonArray();
		for (com.google.gson.JsonElement e : pa) {
			if (!e.isJsonObject()) continue;
			JsonObject o = e.getAsJsonObject();
			String osso = txt(o, "osso", "");
			// A point without a bone is skipped entirely and noted.
			if (osso.isEmpty()) { recusados.add(id + ".pontosFracos: osso vazio"); continue; }
			double[] r = tres(o.get("reserva"));
			pf.add(new PontoFraco(osso,
					faixa(o, "largura", 2.5, 1.0, 4.0, recusados, id + ".pontosFracos." + osso),
					faixa(o, "altura", 2.5, 1.0, 4.0, recusados, id + ".pontosFracos." + osso),
					new V3(r[0], r[1], r[2])));
		}
		this.pontos = java.util.Collections.unmodifiableList(pf);

		// Golpes are read before phases so each phase weight can be checked against known ids.
		// LinkedHashMap keeps the JSON order.
		Map<String, Golpe> gs = new LinkedHashMap<>();
		JsonObject go = objOu(j, "golpes");
		for (Map.Entry<String, JsonElement> e : go.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			Golpe g = golpe(id, e.getKey(), e.getValue().getAsJsonObject(), recusados);
			if (g != null) gs.put(g.id(), g);
		}
		this.golpes = java.util.Collections.unmodifiableMap(gs);

		List<Fase> fs = new ArrayList<>();
		JsonArray fa = j.has("fases") && j.get("fases").isJsonArray()
				? j.getAsJsonArray("fases") : new JsonArray();
		for (JsonElement e : fa) {
			if (!e.isJsonObject()) continue;
			JsonObject o = e.getAsJsonObject();
			// The default phase id uses the count of phases accepted so far.
			String fid = txt(o, "id", "f" + fs.size());
			String k = id + ".fases." + fid;
			// Intervalo vem como [min, max] em ms.
			long[] iv = intervalo(o.get("intervalo"), 2400, 4200, recusados, k + ".intervalo");
			Map<String, Integer> pesos = new LinkedHashMap<>();
			JsonObject po = objOu(o, "golpes");
			for (Map.Entry<String, JsonElement> pe : po.entrySet()) {
				if (!gs.containsKey(pe.getKey())) { recusados.add(k + ".golpes." + pe.getKey() + ": golpe não existe"); continue; }
				// A missing or non-number weight reads as -1 and is rejected. A weight of 0 is
				// accepted but left out of pesos. Example: 2.6 rounds to 3.
				int w = (int) Math.round(numero(pe.getValue(), -1));
				if (w < 0 || w > 100) { recusados.add(k + ".golpes." + pe.getKey()); continue; }
				if (w > 0) pesos.put(pe.getKey(), w);
			}
			// A phase with no weights is still kept and only noted.
			if (pesos.isEmpty()) recusados.add(k + ": fase sem golpe");
			fs.add(new Fase(fid, faixa(o, "ate", 0, 0, 1, recusados, k),
					iv[0], iv[1], java.util.Collections.unmodifiableMap(pesos),
					txt(o, "clipe", "")));
		}
		this.fases = java.util.Collections.unmodifiableList(fs);
	}

	/** Recorta um golpe, cada campo na sua faixa. O aviso maximo nunca fica abaixo do minimo. */
	private static Golpe golpe(String chefe, String gid, JsonObject o, List<String> rec) {
		String k = chefe + ".golpes." + gid;
		String forma = txt(o, "forma", "esfera");
		JsonObject av = objOu(o, "aviso");
		long amin = (long) faixa(av, "min", 1200, 300, 20000, rec, k + ".aviso");
		long amax = (long) faixa(av, "max", 6000, 300, 30000, rec, k + ".aviso");
		// Min and max are checked separately, so a valid min of 8000 with a max of 5000 leaves max
		// at 8000.
		if (amax < amin) { rec.add(k + ".aviso: max < min"); amax = amin; }
		return new Golpe(gid, forma,
				faixa(o, "raio", 6, 0.5, 256, rec, k), faixa(o, "comprimento", 30, 1, 512, rec, k),
				faixa(o, "angulo", 60, 5, 180, rec, k), faixa(o, "largura", 4, 0.2, 256, rec, k),
				faixa(o, "altura", 16, 0.5, 256, rec, k), faixa(o, "espessura", 4, 0.5, 64, rec, k),
				amin, amax, faixa(o, "trava", 0.6, 0.0, 1.0, rec, k),
				(long) faixa(o, "viagem", 0, 0, 10000, rec, k), (long) faixa(o, "impacto", 200, 0, 20000, rec, k),
				(int) faixa(o, "pulsos", 1, 1, 40, rec, k), (long) faixa(o, "recupera", 600, 0, 20000, rec, k),
				(long) faixa(o, "cooldown", 0, 0, 600000, rec, k), faixa(o, "dano", 1.0, 0.0, 2.0, rec, k),
				bool(o, "ki", true), (int) faixa(o, "quantos", 1, 1, 12, rec, k),
				faixa(o, "empurrao", 0.0, 0.0, 1.8, rec, k),
				faixa(o, "alcanceMin", 0.0, 0.0, 1024, rec, k), faixa(o, "alcanceMax", 1024.0, 0.0, 4096, rec, k),
				txt(o, "clipeAviso", ""), txt(o, "clipeSolta", ""));
	}

	/**
	 * Le o chefe do JAR, com uma camada opcional por cima. A camada mescla,
	 * nao substitui: quem quer mudar um numero escreve so ele.
	 */
	public static ChefeDef ler(String id, JsonObject jar, JsonObject sobre) {
		List<String> rec = new ArrayList<>();
		// Copying keeps the caller's jar object untouched by the merge.
		JsonObject j = jar == null ? new JsonObject() : jar.deepCopy();
		if (sobre != null) {
			// Cada chave da camada eh aceita ou recusada sozinha.
			j = mesclarValidando(id, j, sobre, rec);
		}
		ChefeDef d = new ChefeDef(id, j, new java.util.ArrayList<>());
		// Layer rejections go first, ahead of those from reading the merged result.
		d.recusados.addAll(0, rec);
		return d;
	}

	/**
	 * Mescla a camada chave a chave, descartando so a chave que aumentou os
	 * recusados, e nao a camada toda. A validacao eh a propria leitura do
	 * ChefeDef, refeita depois de cada chave aplicada.
	 */
	static JsonObject mesclarValidando(String id, JsonObject jar, JsonObject sobre, List<String> rec) {
		JsonObject atual = jar.deepCopy();
		// The jar sets the starting baseline count and each accepted leaf moves it, so rejections
		// already in the jar never block a layer key.
		int base = new ChefeDef(id, atual.deepCopy(), new java.util.ArrayList<>()).recusados.size();

		List<String[]> caminhos = new java.util.ArrayList<>();
		List<JsonElement> valores = new java.util.ArrayList<>();
		folhas(sobre, new java.util.ArrayList<>(), caminhos, valores);

		// Leaves are tried in order against the state holding every earlier accepted leaf, so one
		// leaf's fate can depend on those before it. Each try rebuilds the whole definition. Only
		// fields read while constructing can raise the count. Values under corpo, mecanica and
		// lugar are checked only when read later.
		for (int i = 0; i < caminhos.size(); i++) {
			JsonObject t = atual.deepCopy();
			por(t, caminhos.get(i), valores.get(i));
			// A copy is passed because the definition keeps references into the object it reads.
			int n = new ChefeDef(id, t.deepCopy(), new java.util.ArrayList<>()).recusados.size();
			if (n > base) {
				rec.add(id + "." + String.join(".", caminhos.get(i)));
			} else {
				atual = t;
				base = n;
			}
		}
		return atual;
	}

	/** Toda folha da camada, e o caminho ate ela. Um objeto vazio ({}) conta como folha. */
	private static void folhas(JsonObject o, List<String> pre, List<String[]> caminhos, List<JsonElement> valores) {
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			List<String> c = new java.util.ArrayList<>(pre);
			c.add(e.getKey());
			// Arrays and primitives are leaves, so a layer replaces an array whole rather than
			// element by element.
			if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().size() > 0) {
				folhas(e.getValue().getAsJsonObject(), c, caminhos, valores);
			} else {
				caminhos.add(c.toArray(new String[0]));
				valores.add(e.getValue().deepCopy());
			}
		}
	}

	/** Empurra so aquela chave, criando os pais que faltarem. */
	private static void por(JsonObject raiz, String[] caminho, JsonElement v) {
		JsonObject o = raiz;
		for (int i = 0; i < caminho.length - 1; i++) {
			JsonElement f = o.get(caminho[i]);
			// A non-object in the way is replaced by an empty object, discarding what was there.
			if (f == null || !f.isJsonObject()) {
				f = new JsonObject();
				o.add(caminho[i], f);
			}
			o = f.getAsJsonObject();
		}
		o.add(caminho[caminho.length - 1], v);
	}

	/** O JSON do chefe que vem dentro do jar, ou null se faltar ou nao der pra ler. */
	public static JsonObject doJar(String id) {
		try (java.io.InputStream in = ChefeDef.class.getClassLoader()
				.getResourceAsStream(RAIZ + "fauna_" + id + ".json")) {
			// A missing resource or any read or parse failure gives null. The stream is closed
			// either way.
			if (in == null) return null;
			JsonElement e = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (Exception falha) {
			return null;
		}
	}

	/** Sobe o `sobre` em cima do `base`, dentro dos objetos. Arrays e primitivos
	 * da camada substituem o que havia. */
	static void mesclar(JsonObject base, JsonObject sobre) {
		for (Map.Entry<String, JsonElement> e : sobre.entrySet()) {
			JsonElement atual = base.get(e.getKey());
			if (atual != null && atual.isJsonObject() && e.getValue().isJsonObject()) {
				mesclar(atual.getAsJsonObject(), e.getValue().getAsJsonObject());
			} else {
				// Deep copies keep base from sharing elements with sobre.
				base.add(e.getKey(), e.getValue().deepCopy());
			}
		}
	}

	/** A fase de indice i, presa entre a primeira e a ultima; null se nao houver fase. */
	public Fase fase(int i) {
		if (fases.isEmpty()) return null;
		// An out-of-range index is clamped: -3 gives the first phase and 99 the last.
		return fases.get(Math.max(0, Math.min(fases.size() - 1, i)));
	}

	/** A primeira fase cujo limite esta abaixo da barra; senao, a ultima. */
	public int faseDa(double barra) {
		// Phases are checked in order against a strict limit. Example: with ate 0.6, 0.3 and 0,
		// barra 0.8 gives 0, barra 0.6 and 0.5 give 1, and barra 0 gives 2. No phases gives 0, for
		// which fase returns null.
		for (int i = 0; i < fases.size(); i++) if (barra > fases.get(i).ate()) return i;
		return Math.max(0, fases.size() - 1);
	}

	// ---------------------------------------------------------------------------
	// Os valores do corpo, da mecanica e do lugar, cada um com faixa.
	// ---------------------------------------------------------------------------

	public double corpo(String campo, double padrao, double min, double max) {
		// Each call that finds a bad value appends another entry to recusados.
		return faixa(corpo, campo, padrao, min, max, recusados, id + ".corpo");
	}
	public double mec(String campo, double padrao, double min, double max) {
		return faixa(mecanica, campo, padrao, min, max, recusados, id + ".mecanica");
	}
	public double lugar(String campo, double padrao, double min, double max) {
		return faixa(lugar, campo, padrao, min, max, recusados, id + ".lugar");
	}

	// ---------------------------------------------------------------------------
	// O recorte. Tudo a prova de tipo errado.
	// ---------------------------------------------------------------------------

	static String txt(JsonObject o, String k, String padrao) {
		JsonElement e = o == null ? null : o.get(k);
		// Numbers and booleans come back as their text. JSON null, arrays and objects give the
		// default.
		return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
	}

	static boolean bool(JsonObject o, String k, boolean padrao) {
		JsonElement e = o == null ? null : o.get(k);
		// Only a real JSON boolean counts, so the string "true" gives the default.
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
				? e.getAsBoolean() : padrao;
	}

	static JsonObject objOu(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	static double numero(JsonElement e, double padrao) {
		if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return padrao;
		double v = e.getAsDouble();
		return Double.isFinite(v) ? v : padrao;
	}

	static double faixa(JsonObject o, String k, double padrao, double min, double max,
			List<String> rec, String onde) {
		JsonElement e = o == null ? null : o.get(k);
		// A missing or null key quietly gives the default. Only a wrong type or an out-of-range
		// value is noted.
		if (e == null || e.isJsonNull()) return padrao;
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			double v = e.getAsDouble();
			if (Double.isFinite(v) && v >= min && v <= max) return v;
		}
		if (rec != null) rec.add(onde + "." + k);
		return padrao;
	}

	/** Um `[min, max]` em ms. Fora da faixa, ou malformado, vira o padrao e fica anotado. */
	private static long[] intervalo(JsonElement e, long a, long b, java.util.List<String> rec, String onde) {
		if (e == null || e.isJsonNull()) return new long[]{a, b};
		if (e.isJsonArray() && e.getAsJsonArray().size() == 2) {
			double x = numero(e.getAsJsonArray().get(0), -1);
			double y = numero(e.getAsJsonArray().get(1), -1);
			// Malformed entries read as -1 and fail x >= 200. Example: [300, 250] is rejected
			// because max is below min.
			if (x >= 200 && y >= x && y <= 600000) return new long[]{(long) x, (long) y};
		}
		rec.add(onde);
		return new long[]{a, b};
	}

	private static double[] tres(JsonElement e) {
		double[] r = {0, 0, 0};
		if (e == null || !e.isJsonArray()) return r;
		JsonArray a = e.getAsJsonArray();
		// Missing or non-numeric coordinates stay 0.
		for (int i = 0; i < 3 && i < a.size(); i++) r[i] = numero(a.get(i), 0);
		return r;
	}

	static int cor(String hex, int padrao) {
		try {
			// Only the low 24 bits are kept. Text that is not hex, or that is too large for an
			// int, gives the default.
			String h = hex.startsWith("#") ? hex.substring(1) : hex;
			return Integer.parseInt(h, 16) & 0xFFFFFF;
		} catch (RuntimeException e) {
			return padrao;
		}
	}
}
