package com.dragonminez.champions.almas.memorias.comum;

import java.util.List;
import java.util.Map;

/**
 * Monta as chaves de tradução das falas das almas.
 *
 * Sem Minecraft por dentro.
 */
public final class AlmasFalas {
	private AlmasFalas() {}

	/** Namespace delas; um mod irmão com alma de mesmo nome nunca cai no sorteio. */
	public static final String PREFIXO = "championscore:";

	/** ids sem o namespace das almas que têm falas. */
	public static final List<String> CHAVES = List.of(
			"yamcha", "tenshinhan", "mestre_kame", "saibamen", "kuririn", "piccolo",
			"vegeta", "freeza", "goku_ssj", "trunks", "cell_perfeito",
			"gohan_ssj2", "gotenks", "dabura", "kid_buu", "broly_ssjl");

	/** Quantas variações de fala cada momento tem. */
	public static final Map<String, Integer> MOMENTOS = Map.of(
			"chamado", 2, "contra", 1, "suspiro", 2, "dupla", 1,
			"despertar", 1, "dominio", 1, "ficha", 4);

	/** A chave da alma, ou null se a definição não for uma das almas conhecidas. */
	public static String chaveDaAlma(String definicao) {
		// A null definition or one outside this namespace returns null before the prefix is cut.
		if (definicao == null || !definicao.startsWith(PREFIXO)) return null;
		var c = definicao.substring(PREFIXO.length());
		return CHAVES.contains(c) ? c : null;
	}

	/** floorMod e não resto: sequência negativa também cai numa variação válida. */
	public static String chave(String definicao, String momento, int sequencia) {
		String c = chaveDaAlma(definicao);
		// A null moment is checked first because get(null) on a Map.of map throws. An unknown
		// moment gives null here.
		var n = momento == null ? null : MOMENTOS.get(momento);
		if (c == null || n == null) return null;
		// Example: "ficha" has 4 variations, so sequence -1 gives floorMod 3 and
		// "almas.fala.kuririn.ficha.3".
		return "almas.fala." + c + "." + momento + "." + Math.floorMod(sequencia, n);
	}
}
