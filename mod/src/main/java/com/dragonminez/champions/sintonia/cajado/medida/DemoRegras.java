/*
 * Describes one demonstration: its route, radius, the charge, shoot, transformed and bonus flags,
 * and the whis mode. It also carries timings for charges, shots and bursts that all demonstrations
 * share. ler merges the demonstration's entry in the general JSON with its own block, where the
 * block wins, then checks rota and whis and clamps every number into a fixed range. conferir adds
 * a check on sombras and then runs ler, so any bad block ends in IllegalArgumentException.
 */
package com.dragonminez.champions.sintonia.cajado.medida;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/** Regras de uma demonstração: rota, cargas, tiros e rajadas. */
public record DemoRegras(RotaSombra.Rota rota, double raio, boolean carrega, boolean atira, boolean transformada,
						 boolean bonus, String whis,
						 long cargaMs, double[] cargaCadaS, double[] tiroCadaS, double[] rajadaCadaS,
						 long rajadaAvisoMs) {
	public static final String RAJADA = "rajada";
	public static final String CARGA = "carga";

	/**
	 * These are the defaults returned when the general "ativo" is false. They also supply every
	 * fallback timing in ler.
	 */
	public static final DemoRegras NADA = new DemoRegras(RotaSombra.Rota.LIVRE, 0.0, false, false, false, false, "",
		1500L, new double[]{2.5, 4.0}, new double[]{2.0, 3.5}, new double[]{2.0, 3.0}, 500L);

	/**
	 * Only these keys are merged. Timing keys come only from the general object.
	 */
	private static final Set<String> CHAVES = Set.of("rota", "raio", "carrega", "atira", "transformada",
		"bonus", "whis");

	public boolean nada() {
		// raio and the timings play no part in this test.
		return rota == RotaSombra.Rota.LIVRE && !carrega && !atira && !transformada && !bonus && whis.isEmpty();
	}

	public static DemoRegras ler(JsonObject geral, String id, JsonObject demo) {
		// "ativo": false no geral desliga todas as demonstrações
		if (geral != null && geral.has("ativo") && geral.get("ativo").isJsonPrimitive()
				&& !geral.get("ativo").getAsBoolean())
			return NADA;
		// The general entry is copied in first and the demo block then overwrites it. For example,
		// general raio 4 with demo raio 6 gives 6.
		JsonObject fundido = new JsonObject();
		JsonElement noGeral = geral == null ? null : geral.get(id);
		if (noGeral != null && noGeral.isJsonObject())
			for (String chave : CHAVES)
				if (noGeral.getAsJsonObject().has(chave)) fundido.add(chave, noGeral.getAsJsonObject().get(chave));
		if (demo != null)
			for (String chave : CHAVES) if (demo.has(chave)) fundido.add(chave, demo.get(chave));
		RotaSombra.Rota rota = RotaSombra.Rota.porId(texto(fundido, "rota"));
		// An unknown or missing rota stops parsing with "valor_invalido:rota".
		if (rota == null) throw new IllegalArgumentException("valor_invalido:rota");
		String whis = texto(fundido, "whis");
		// An empty whis is allowed. Any other value must be RAJADA or CARGA.
		if (!whis.isEmpty()) {
			if (!RAJADA.equals(whis) && !CARGA.equals(whis)) {
				throw new IllegalArgumentException("valor_invalido:whis");
			}
		}
		// raio falls back to RotaSombra.raio(rota) and is clamped to 0..12. cargaMs is clamped to
		// 500..2500 and rajadaAvisoMs to 200..2000, then both are rounded. For example, a cargaMs
		// of 3000 becomes 2500.
		return new DemoRegras(rota,
			lim(num(fundido, "raio", RotaSombra.raio(rota)), 0.0, 12.0),
			sim(fundido, "carrega"), sim(fundido, "atira"), sim(fundido, "transformada"), sim(fundido, "bonus"), whis,
			Math.round(lim(num(geral, "cargaMs", NADA.cargaMs()), 500.0, 2500.0)),
			faixa(geral, "cargaCadaS", NADA.cargaCadaS()), faixa(geral, "tiroCadaS", NADA.tiroCadaS()),
			faixa(geral, "rajadaCadaS", NADA.rajadaCadaS()),
			Math.round(lim(num(geral, "rajadaAvisoMs", NADA.rajadaAvisoMs()), 200.0, 2000.0)));
	}

	/** Sombras por demonstração: ausente vale 8, limitado a 0..8. */
	public static int sombrasMax(JsonObject demo) {
		// Non-numeric values give 8 through num, NaN gives 0 through lim, and the cast drops
		// fractions, so 3.7 gives 3.
		return (int) lim(num(demo, "sombrasMax", 8.0), 0.0, 8.0);
	}

	/** Confere o bloco de uma demonstração; lança IllegalArgumentException se for inválido. */
	public static void conferir(JsonObject raiz, String id, JsonObject demo) {
		JsonElement sombras = demo.get("sombras");
		if (sombras != null) {
			double n;
			try {
				n = sombras.getAsDouble();
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("valor_invalido:sombras");
			}
			// Unlike sombrasMax, which clamps, this rejects values that are not whole or fall
			// outside 0..8, such as 2.5 or 9.
			if (n != Math.rint(n) || n < 0 || n > 8)
				throw new IllegalArgumentException("valor_invalido:sombras");
		}
		// The result is discarded. The call is there only for the rota and whis exceptions that
		// ler throws.
		ler(raiz, id, demo);
	}

	private static double lim(double valor, double min, double max) {
		// Non-finite values, such as NaN, become min instead of passing through.
		return Double.isFinite(valor) ? Math.max(min, Math.min(max, valor)) : min;
	}

	private static String texto(JsonObject o, String nome) {
		return o != null && o.has(nome) && o.get(nome).isJsonPrimitive()
			? o.get(nome).getAsString().trim() : "";
	}

	private static boolean sim(JsonObject o, String nome) {
		// Unlike texto and num, this needs a non-null o. ler only calls it on the merged object.
		return o.has(nome) && o.get(nome).isJsonPrimitive() && o.get(nome).getAsBoolean();
	}

	private static double num(JsonObject o, String nome, double padrao) {
		try {
			return o != null && o.has(nome) && o.get(nome).isJsonPrimitive()
				? o.get(nome).getAsDouble() : padrao;
		} catch (RuntimeException e) {
			// Text that is not a number, or any other failed conversion, yields padrao.
			return padrao;
		}
	}

	private static double[] faixa(JsonObject o, String nome, double[] padrao) {
		try {
			// A value that is not an array makes getAsJsonArray throw, and the catch turns that
			// into the default.
			if (o != null && o.has(nome) && o.getAsJsonArray(nome).size() == 2) {
				double min = o.getAsJsonArray(nome).get(0).getAsDouble();
				double max = o.getAsJsonArray(nome).get(1).getAsDouble();
				// The range is accepted only when 0.5 <= min <= max <= 60. For example, [1, 5]
				// passes, while [0.2, 5] or [5, 1] falls back.
				if (min >= 0.5 && max >= min && max <= 60.0) return new double[]{min, max};
			}
		} catch (RuntimeException ignorado) {
		}
		// The default is cloned, so a record's arrays never alias NADA's arrays.
		return padrao.clone();
	}
}
