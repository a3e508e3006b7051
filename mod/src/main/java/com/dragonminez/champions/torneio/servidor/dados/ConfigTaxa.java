package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.torneio.comum.DivisaoPote;
import com.dragonminez.champions.torneio.comum.LimitesTaxa;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * As regras da taxa de entrada: limites (mínimo/máximo/passo), quantas colocações
 * pagam, o piso do 1º lugar, o mínimo de participantes para abrir pote, a parte da
 * casa, a parte do anfitrião, o recurso cobrado e a lista de TABELAS de distribuição
 * do pote ({@link DivisaoPote}). Valores inválidos no arquivo não quebram nada:
 * são corrigidos ou trocados pelo padrão, com aviso.
 */
public record ConfigTaxa(boolean ativo, long minimo, long maximo, long passo, List<Divisao> divisoes,
						 String divisaoPadrao, boolean divisaoLivre,
						 int maxColocacoesPagas, int primeiroMinimoPercent, int minimoReaisParaPote,
						 int casaPercent, int anfitriaoPercent, String recurso) {

	/** Teto aceito para mínimo, máximo e passo. */
	public static final long TETO = 1000000000L;
	/** Quantas tabelas o arquivo pode listar. */
	private static final int MAXIMO_DIVISOES = 16;

	/**
	 * Uma TABELA de distribuição: id = palavra-chave, nome = chave de tradução,
	 * percentuais = a fatia (%) que CADA colocação recebe do pote. Tabelas
	 * aceitas têm de 1 a 8 números, inteiros de 1 a 100, não-crescentes, somando 100.
	 * NÃO são validadas no construtor: quem confere é o {@link #erroDaTabela} na leitura.
	 */
	public record Divisao(String id, String nome, List<Integer> percentuais) {
		/**
		 * Null fields become an empty id, an empty name or an empty list. List.copyOf keeps the
		 * caller's list out of the record, and it throws if the list holds a null element.
		 */
		public Divisao {
			id = id == null ? "" : id;
			nome = nome == null ? "" : nome;
			percentuais = percentuais == null ? List.of() : List.copyOf(percentuais);
		}
	}

	/**
	 * As TRÊS tabelas de fábrica: clássica 60/30/10, campeão leva tudo e dupla final.
	 * Valem quando o arquivo não traz a seção ou traz só tabelas inválidas.
	 */
	public static final List<Divisao> DIVISOES_PADRAO = List.of(
			new Divisao("padrao", "torneio.taxa.divisao.padrao", List.of(60, 30, 10)),
			new Divisao("campeao", "torneio.taxa.divisao.campeao", List.of(100)),
			new Divisao("dupla_final", "torneio.taxa.divisao.dupla_final", List.of(70, 30)));

	/** De fábrica: taxa de 0 a 1000 em passos de 10, três tabelas, casa 0, anfitrião 0, até 3 colocações. */
	public static final ConfigTaxa PADRAO = new ConfigTaxa(true, 0L, 1000L, 10L,
			DIVISOES_PADRAO, "padrao", true,
			3, 40, 4, 0, 0, "lumens");

	/**
	 * Null parts are normalized here, but divisaoPadrao is not checked against the tables. deJson
	 * does that check. A blank recurso falls back to "lumens".
	 */
	public ConfigTaxa {
		divisoes = divisoes == null ? List.of() : List.copyOf(divisoes);
		divisaoPadrao = divisaoPadrao == null ? "" : divisaoPadrao;
		recurso = (recurso == null || recurso.isBlank()) ? "lumens" : recurso;
	}

	/** A tabela com aquele id (sem espaços nem maiúsculas), ou null. */
	public Divisao divisao(String id) {
		if (id == null) return null;
		for (Divisao d : divisoes) {
			// Only the argument is trimmed and lowercased; the stored id is compared as it is. Ids
			// read by deJson are already lowercase, so " Padrao " finds "padrao".
			if (d.id().equals(id.trim().toLowerCase(java.util.Locale.ROOT))) return d;
		}
		return null;
	}

	/** Os limites para o editor; taxa desligada devolve {@link LimitesTaxa#DESLIGADO}. */
	public LimitesTaxa limites() {
		// A disabled fee ignores every other field, including the tables.
		if (!ativo) return LimitesTaxa.DESLIGADO;
		List<DivisaoPote> ds = new java.util.ArrayList<>();
		for (Divisao d : divisoes) ds.add(new DivisaoPote(d.id(), d.nome(), d.percentuais()));
		return new LimitesTaxa(true, minimo, maximo, passo, ds, divisaoPadrao, divisaoLivre,
				maxColocacoesPagas, primeiroMinimoPercent, minimoReaisParaPote,
				casaPercent, anfitriaoPercent);
	}

	/**
	 * Writes the same keys that deJson reads, so writing the result and reading it back gives the
	 * same values.
	 */
	public JsonObject paraJson() {
		JsonObject o = new JsonObject();
		o.addProperty("ativo", ativo);
		o.addProperty("minimo", minimo);
		o.addProperty("maximo", maximo);
		o.addProperty("passo", passo);
		JsonArray ds = new JsonArray();
		for (Divisao d : divisoes) {
			JsonObject j = new JsonObject();
			j.addProperty("id", d.id());
			j.addProperty("nome", d.nome());
			JsonArray p = new JsonArray();
			for (int x : d.percentuais()) p.add(x);
			j.add("percentuais", p);
			ds.add(j);
		}
		o.add("divisoes", ds);
		o.addProperty("divisaoPadrao", divisaoPadrao);
		o.addProperty("divisaoLivre", divisaoLivre);
		o.addProperty("maxColocacoesPagas", maxColocacoesPagas);
		o.addProperty("primeiroMinimoPercent", primeiroMinimoPercent);
		o.addProperty("minimoReaisParaPote", minimoReaisParaPote);
		o.addProperty("casaPercent", casaPercent);
		o.addProperty("anfitriaoPercent", anfitriaoPercent);
		o.addProperty("recurso", recurso);
		return o;
	}

	/**
	 * Lê o bloco da taxa: cada campo ruim vira o padrão (o dado, ou o de fábrica)
	 * com AVISO; as tabelas inválidas são puladas uma a uma sem derrubar as boas;
	 * tabela padrão inexistente cai na 1ª válida.
	 */
	public static ConfigTaxa deJson(JsonElement e, String c, List<String> av, ConfigTaxa padrao) {
		// A missing block returns the defaults unchanged. A present block still falls back to p
		// one field at a time.
		ConfigTaxa p = padrao == null ? PADRAO : padrao;
		if (e == null || e.isJsonNull()) return p;
		if (!e.isJsonObject()) {
			// c is a path prefix that ends in a dot. The trailing dot is removed only for this
			// message, so "taxa." becomes "taxa".
			aviso(av, c.replaceAll("\\.$", "") + " precisa ser um objeto {...}: usando os padrões");
			return p;
		}
		JsonObject o = e.getAsJsonObject();
		boolean ativo = bool(o, c, "ativo", p.ativo(), av);
		long min = longo(o, c, "minimo", p.minimo(), 0, TETO, av);
		long max = longo(o, c, "maximo", p.maximo(), 0, TETO, av);
		// Each value is already inside 0..TETO here. When they are crossed, both reset to the
		// defaults rather than only one, which keeps the pair consistent.
		if (min > max) {
			aviso(av, c + "minimo maior que " + c + "maximo: usando " + p.minimo() + " e " + p.maximo());
			min = p.minimo();
			max = p.maximo();
		}
		// The step is at least 1, so a zero step can never be loaded.
		long passo = longo(o, c, "passo", p.passo(), 1, TETO, av);
		int maxCol = (int) longo(o, c, "maxColocacoesPagas", p.maxColocacoesPagas(), 1, 8, av);
		int primeiro = (int) longo(o, c, "primeiroMinimoPercent", p.primeiroMinimoPercent(), 0, 100, av);
		int reais = (int) longo(o, c, "minimoReaisParaPote", p.minimoReaisParaPote(), 0, 128, av);
		int casa = (int) longo(o, c, "casaPercent", p.casaPercent(), 0, 100, av);
		int anf = (int) longo(o, c, "anfitriaoPercent", p.anfitriaoPercent(), 0, 100, av);
		// casa is kept and the host share gets what is left. For example, casa 70 and anfitriao 50
		// become 70 and 30.
		if (casa + anf > 100) {
			aviso(av, c + "casaPercent + " + c + "anfitriaoPercent passa de 100: usando "
					+ casa + " e " + (100 - casa));
			anf = 100 - casa;
		}
		// The value is lowercased before the pattern check, so "Lumens" is accepted as "lumens".
		String recurso = texto(o, c, "recurso", p.recurso(), av).toLowerCase(java.util.Locale.ROOT);
		if (!recurso.matches("[a-z0-9_]{1,32}")) {
			aviso(av, c + "recurso '" + recurso + "' inválido (a-z, 0-9, _): usando " + p.recurso());
			recurso = p.recurso();
		}
		// Tables are read before divisaoPadrao so the default can be checked against the tables
		// actually kept.
		List<Divisao> ds = lerDivisoes(o.get("divisoes"), c + "divisoes", av, p.divisoes());
		String padraoId = texto(o, c, "divisaoPadrao", p.divisaoPadrao(), av)
				.toLowerCase(java.util.Locale.ROOT);
		boolean achou = false;
		for (Divisao d : ds) achou |= d.id().equals(padraoId);
		if (!achou) {
			// If the default tables are also empty, the default id becomes "".
			String primeira = ds.isEmpty() ? "" : ds.get(0).id();
			aviso(av, c + "divisaoPadrao '" + padraoId + "' não é uma das tabelas: usando '" + primeira + "'");
			padraoId = primeira;
		}
		return new ConfigTaxa(ativo, min, max, passo, ds, padraoId,
				bool(o, c, "divisaoLivre", p.divisaoLivre(), av),
				maxCol, primeiro, reais, casa, anf, recurso);
	}

	private static List<Divisao> lerDivisoes(JsonElement e, String c, List<String> av, List<Divisao> padrao) {
		// A missing key keeps the caller's tables, which are not always the factory ones.
		if (e == null || e.isJsonNull()) return padrao;
		if (!e.isJsonArray()) {
			aviso(av, c + " precisa ser uma lista [...]: usando as de fábrica");
			return padrao;
		}
		List<Divisao> r = new java.util.ArrayList<>();
		for (JsonElement x : e.getAsJsonArray()) {
			// Only accepted tables count toward the limit. The warning appears once and the loop
			// stops there.
			if (r.size() >= MAXIMO_DIVISOES) {
				aviso(av, c + ": mais de " + MAXIMO_DIVISOES + " tabelas; o resto foi ignorado");
				break;
			}
			if (!x.isJsonObject()) {
				aviso(av, c + ": item " + x + " ignorado (não é um objeto {...})");
				continue;
			}
			JsonObject j = x.getAsJsonObject();
			String id = texto(j, c + ".", "id", "", av).toLowerCase(java.util.Locale.ROOT);
			// "livre" is refused as an id even though it matches the pattern.
			if (!id.matches("[a-z0-9_]{1,32}") || "livre".equals(id)) {
				aviso(av, c + ": id '" + id + "' inválido (a-z, 0-9, _; \"livre\" é reservado); ignorada");
				continue;
			}
			boolean repetida = false;
			// The first table with a given id wins, and later duplicates are dropped.
			for (Divisao d : r) repetida |= d.id().equals(id);
			if (repetida) {
				aviso(av, c + ": id '" + id + "' repetido; ignorada");
				continue;
			}
			String cam = c + "." + id + ".";
			List<Integer> pct = new java.util.ArrayList<>();
			JsonElement pe = j.get("percentuais");
			if (pe != null && pe.isJsonArray()) {
				for (JsonElement v : pe.getAsJsonArray()) {
					try {
						// A single non-numeric value empties the list, so erroDaTabela rejects the
						// whole table as having no numbers.
						pct.add(v.getAsInt());
					} catch (RuntimeException naoNumero) {
						pct.clear();
						break;
					}
				}
			}
			String erro = erroDaTabela(pct);
			if (!erro.isEmpty()) {
				aviso(av, cam + "percentuais " + pct + ": " + erro + "; ignorada");
				continue;
			}
			// A blank or missing name falls back to the id.
			String nome = texto(j, cam, "nome", id, av);
			r.add(new Divisao(id, nome.isEmpty() ? id : nome, pct));
		}
		if (r.isEmpty()) {
			aviso(av, c + ": nenhuma tabela válida; usando as de fábrica");
			return padrao;
		}
		return List.copyOf(r);
	}

	/** Por que a tabela não serve ("" = serve: 1..8 posições, 1..100, não-crescente, soma 100). */
	static String erroDaTabela(List<Integer> pct) {
		// [60,30,10] passes. [30,60,10] fails the order rule. [50,30] fails because the sum is 80.
		if (pct == null || pct.isEmpty()) return "precisa de uma lista de números";
		if (pct.size() > 8) return "no máximo 8 colocações";
		int soma = 0;
		for (int i = 0; i < pct.size(); i++) {
			int v = pct.get(i);
			if (v < 1 || v > 100) return "cada parte vai de 1 a 100";
			// Equal neighbours are allowed, so [50,50] is valid.
			if (i > 0 && v > pct.get(i - 1)) return "uma colocação não pode levar mais que a de cima";
			soma += v;
		}
		return soma == 100 ? "" : "a soma é " + soma + " (precisa ser 100)";
	}

	/** Guarda um aviso para quem chamou (null = descarta). */
	private static void aviso(List<String> av, String s) {
		if (av != null) av.add(s);
	}

	private static boolean bool(JsonObject o, String c, String k, boolean padrao, List<String> av) {
		JsonElement e = o.get(k);
		if (e == null || e.isJsonNull()) return padrao;
		// Only a JSON boolean is accepted. The string "true" gets a warning and the default.
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
		aviso(av, c + k + " = " + e + " não é true/false: usando " + padrao);
		return padrao;
	}

	private static long longo(JsonObject o, String c, String k, long padrao, long min, long max, List<String> av) {
		JsonElement e = o.get(k);
		if (e == null || e.isJsonNull()) return padrao;
		long v;
		try {
			// Accepts JSON numbers and numeric strings. "12.0" becomes 12, 12.5 is rejected, and
			// NaN is rejected because NaN != NaN.
			if (!e.isJsonPrimitive()) throw new NumberFormatException();
			double d = e.getAsJsonPrimitive().isString()
					? Double.parseDouble(e.getAsString().trim())
					: e.getAsDouble();
			if (d != Math.rint(d)) throw new NumberFormatException();
			// Infinity passes the rint check, becomes Long.MAX_VALUE, and is then clamped to max.
			v = (long) d;
		} catch (RuntimeException naoNumero) {
			aviso(av, c + k + " = " + e + " não é um número inteiro: usando " + padrao);
			return padrao;
		}
		if (v >= min && v <= max) return v;
		// An out-of-range value is clamped, not replaced by the default. For example,
		// maxColocacoesPagas 12 becomes 8.
		long x = Math.max(min, Math.min(max, v));
		aviso(av, c + k + " = " + v + " fora de " + min + ".." + max + ": usando " + x);
		return x;
	}

	private static String texto(JsonObject o, String c, String k, String padrao, List<String> av) {
		JsonElement e = o.get(k);
		if (e == null || e.isJsonNull()) return padrao;
		// Text is trimmed. Numbers and booleans are not turned into text.
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return e.getAsString().trim();
		aviso(av, c + k + " precisa ser um texto: usando o padrão");
		return padrao;
	}
}
