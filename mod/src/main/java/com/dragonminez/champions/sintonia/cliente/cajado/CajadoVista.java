/*
 * Holds an immutable client view of a training payload: levels with exercises and an exam, a
 * weekly capricho, a request and the last attempt report. The two de factories build it from JSON
 * and never throw. Null, blank, malformed or non-object input gives VAZIA, and each missing field
 * takes the default passed to the RecorteSaga helpers. Lists and maps are copied immutably and
 * capped. nivelDe and sugestao then read the built view.
 */
package com.dragonminez.champions.sintonia.cliente.cajado;

import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record CajadoVista(
		boolean ativo,
		boolean acesso,
		String raca,
		int nivel,
		int maestria,
		List<Nivel> niveis,
		CaprichoSemana capricho,
		Pedido pedido,
		Relatorio relatorio) {

	/**
	 * Shared fallback for every unreadable input. Its empty niveis makes sugestao return "".
	 */
	public static final CajadoVista VAZIA =
			new CajadoVista(false, false, "", 0, 0, List.of(), CaprichoSemana.NENHUM, Pedido.NENHUM, Relatorio.NENHUM);

	public record CaprichoSemana(String id, long viraEm) {
		public static final CaprichoSemana NENHUM = new CaprichoSemana("", 0L);
	}

	public record Pedido(String id, int n, int feitos, boolean feito, int estrelas) {
		public static final Pedido NENHUM = new Pedido("", 0, 0, false, 0);
	}

	/** Relatório da última tentativa: onde, o segundo, a quebra, a dica e quando tentar de novo. */
	public record Relatorio(String onde, String tipo, String id, int nivel, int rodada,
							String condicao, int segundo, double melhor, String quebra,
							int quebraSegundo, String dica, long deNovoEm, int checkpoint, boolean capricho) {
		public static final Relatorio NENHUM =
				new Relatorio("", "", "", 0, 0, "", 0, 0, "", 0, "", 0L, 0, false);
		/**
		 * relatorio() returns NENHUM whenever onde is missing or empty, so an empty onde alone
		 * marks that no report exists.
		 */
		public boolean vazio() {
			return onde.isEmpty();
		}
	}

	public record Nivel(int n, int pede, boolean aberto, List<Exercicio> exercicios, Exame exame) {

		public int feitos() {
			int fita = 0;
			for (Exercicio exercicio : exercicios) {
				if (exercicio.feito()) {
					fita++;
				}
			}
			return fita;
		}
	}

	/** Um exercício de um nível. */
	public record Exercicio(String id, boolean feito, String nota, double melhorS, int tentativas) {

		/** O número depois do primeiro '_' do id; 0 se não houver. */
		public int n() {
			int ultimo = id.indexOf('_');
			// For "corrida_3" this yields 3. For "a_1_2" the tail "1_2" fails to parse and gives
			// 0.
			return ultimo < 0 ? 0 : inteiro(id.substring(ultimo + 1));
		}

		/** O id com '_' trocado por '.'. */
		public String pedido() {
			return id.replace('_', '.');
		}
	}

	/** A prova do nível: nota, recorde, falhas e caprichos. */
	public record Exame(String nota, long melhorMs, boolean aberto, int falhas, String bills,
						 Map<String, Integer> caprichos) {

		/** O grau da nota, de 1 a 4; 0 sem nota. */
		public int grau() {
			return grauDaNota(nota);
		}

		/** O grau obtido com o capricho dado; 0 se não houver. */
		public int comCapricho(String capricho) {
			return caprichos.getOrDefault(capricho, 0);
		}
	}

	/** As notas em ordem crescente de grau. */
	public static final String[] NOTAS = {"petisco", "prato_cheio", "mesa_farta", "pudim"};

	/**
	 * Returns the position in NOTAS plus one, so "mesa_farta" gives 3. A null or unknown note
	 * gives 0, since equals is called on the array entry.
	 */
	public static int grauDaNota(String nota) {
		for (int i = 0; i < NOTAS.length; i++) {
			if (NOTAS[i].equals(nota)) {
				return i + 1;
			}
		}
		return 0;
	}

	public static CajadoVista de(String json) {
		if (json == null || json.isBlank()) {
			return VAZIA;
		}
		try {
			JsonElement elemento = JsonParser.parseString(json);
			// Valid JSON that is not an object, such as an array, also gives VAZIA.
			return elemento.isJsonObject() ? de(elemento.getAsJsonObject()) : VAZIA;
		} catch (RuntimeException ignorado) {
			return VAZIA;
		}
	}

	public static CajadoVista de(JsonObject obj) {
		if (obj == null) {
			return VAZIA;
		}
		List<Nivel> niveis = new ArrayList<>();
		for (JsonElement el : RecorteSaga.arr(obj, "niveis")) {
			// Non-object entries and any level past the third are skipped silently. The loop keeps
			// scanning but adds nothing more.
			if (!el.isJsonObject() || niveis.size() >= 3) {
				continue;
			}
			JsonObject nivel = el.getAsJsonObject();
			List<Exercicio> exercicios = new ArrayList<>();
			for (JsonElement ex : RecorteSaga.arr(nivel, "exercicios")) {
				// The same cap of three applies to the exercises of each level.
				if (!ex.isJsonObject() || exercicios.size() >= 3) {
					continue;
				}
				JsonObject o = ex.getAsJsonObject();
				exercicios.add(new Exercicio(RecorteSaga.txt(o, "id"), RecorteSaga.bool(o, "feito", false),
						RecorteSaga.txt(o, "nota"), RecorteSaga.num(o, "melhorS", 0),
						(int) RecorteSaga.num(o, "tentativas", 0)));
			}
			JsonObject exame = RecorteSaga.obj(nivel, "exame");
			// Without a "nivel" field, a level is numbered by its position among the kept levels,
			// so the second one becomes 2.
			niveis.add(new Nivel((int) RecorteSaga.num(nivel, "nivel", niveis.size() + 1),
					(int) RecorteSaga.num(nivel, "maestriaPede", 0), RecorteSaga.bool(nivel, "aberto", false),
					List.copyOf(exercicios),
					new Exame(RecorteSaga.txt(exame, "nota"), (long) RecorteSaga.num(exame, "melhorMs", 0),
							RecorteSaga.bool(exame, "aberto", false), (int) RecorteSaga.num(exame, "falhas", 0),
							RecorteSaga.txt(exame, "bills"), caprichos(exame))));
		}
		JsonObject capricho = RecorteSaga.obj(obj, "capricho");
		JsonObject pedido = RecorteSaga.obj(obj, "pedido");
		return new CajadoVista(
				RecorteSaga.bool(obj, "ativo", false),
				RecorteSaga.bool(obj, "acesso", false),
				RecorteSaga.txt(obj, "raca"),
				(int) RecorteSaga.num(obj, "nivel", 0),
				(int) RecorteSaga.num(obj, "maestria", 0),
				List.copyOf(niveis),
				new CaprichoSemana(RecorteSaga.txt(capricho, "id"), epoch(RecorteSaga.num(capricho, "viraEm", 0))),
				new Pedido(RecorteSaga.txt(pedido, "id"), (int) RecorteSaga.num(pedido, "n", 0), (int) RecorteSaga.num(pedido, "feitos", 0), RecorteSaga.bool(pedido, "feito", false), (int) RecorteSaga.num(pedido, "estrelas", 0)),
				relatorio(RecorteSaga.obj(obj, "relatorio")));
	}

	private static Map<String, Integer> caprichos(JsonObject exame) {
		Map<String, Integer> mapa = new LinkedHashMap<>();
		for (JsonElement el : RecorteSaga.arr(exame, "caprichos")) {
			// Keeps at most 16 entries, and drops entries with an empty id. A repeated id
			// overwrites the earlier grade.
			if (!el.isJsonObject() || mapa.size() >= 16) {
				continue;
			}
			String id = RecorteSaga.txt(el.getAsJsonObject(), "id");
			if (!id.isEmpty()) {
				mapa.put(id, grauDaNota(RecorteSaga.txt(el.getAsJsonObject(), "nota")));
			}
		}
		// Map.copyOf has an unspecified iteration order, so the LinkedHashMap ordering does not
		// carry over.
		return Map.copyOf(mapa);
	}

	public static Relatorio relatorio(JsonObject o) {
		// Without onde there is no report, so the remaining fields are not read.
		if (o == null || RecorteSaga.txt(o, "onde").isEmpty()) {
			return Relatorio.NENHUM;
		}
		// "checkpoint" pode vir booleano (true vale 2, false vale 0) ou número.
		JsonElement caramujo = o.get("checkpoint");
		int checkpoint = caramujo != null && caramujo.isJsonPrimitive()
				&& caramujo.getAsJsonPrimitive().isBoolean()
				? (caramujo.getAsBoolean() ? 2 : 0) : (int) RecorteSaga.num(o, "checkpoint", 0);
		String capricho = RecorteSaga.txt(o, "capricho");
		return new Relatorio(RecorteSaga.txt(o, "onde"), RecorteSaga.txt(o, "tipo"),
				RecorteSaga.txt(o, "id"), (int) RecorteSaga.num(o, "nivel", 0),
				(int) RecorteSaga.num(o, "rodada", 0), RecorteSaga.txt(o, "condicao"),
				(int) RecorteSaga.num(o, "segundo", 0),
				Math.max(0, Math.min(1, RecorteSaga.num(o, "melhor", 0))),
				RecorteSaga.txt(o, "quebra"), (int) RecorteSaga.num(o, "quebraSegundo", 0),
				RecorteSaga.txt(o, "dica"), epoch(RecorteSaga.num(o, "deNovoEm", 0)),
				checkpoint, !capricho.isEmpty() && !"false".equals(capricho));
	}

	private static long epoch(double valor) {
		// Valores positivos abaixo de 1e11 são tomados como segundos e passam a milissegundos.
		return valor > 0 && valor < 100_000_000_000D ? (long) (valor * 1000) : (long) valor;
	}

	private static int inteiro(String texto) {
		try {
			return Integer.parseInt(texto.trim());
		} catch (NumberFormatException ignorado) {
			return 0;
		}
	}

	/**
	 * Returns the first level whose n matches, or null when none does, so callers must check for
	 * null.
	 */
	public Nivel nivelDe(int n) {
		for (Nivel nivel : niveis) {
			if (nivel.n() == n) {
				return nivel;
			}
		}
		return null;
	}

	/**
	 * O próximo passo sugerido: "ex:" + id de um exercício por fazer,
	 * ou "exame:N" para o exame do nível N; vazio sem níveis.
	 */
	public String sugestao() {
		// The first pass walks levels in order until the first closed one. It suggests the first
		// unfinished exercise, or else the exam of a level that has no grade yet.
		for (Nivel nivel : niveis) {
			if (!nivel.aberto()) {
				break;
			}
			for (Exercicio exercicio : nivel.exercicios()) {
				if (!exercicio.feito()) {
					return "ex:" + exercicio.id();
				}
			}
			if (nivel.exame().grau() == 0) {
				return "exame:" + nivel.n();
			}
		}
		// The second pass picks the first open level whose exam is below pudim (grade 4). For
		// example, if level 1 is open and done with grade 2 and level 2 is closed, the result is
		// "exame:1".
		for (Nivel nivel : niveis) {
			if (nivel.aberto() && nivel.exame().grau() < 4) {
				return "exame:" + nivel.n();
			}
		}
		// When every open level has the top grade, or the first level is closed, the last level's
		// exam is suggested.
		return niveis.isEmpty() ? "" : "exame:" + niveis.get(niveis.size() - 1).n();
	}
}
