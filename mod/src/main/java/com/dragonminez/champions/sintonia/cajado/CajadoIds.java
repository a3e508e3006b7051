/*
 * Holds the fixed numbers and key formats of the Cajado. The base exercise ids "1_1" to "3_3" are
 * built from NIVEIS and EXERCICIOS_POR_NIVEL, and the level and progress keys are read from their
 * two digits. Any other id goes under an "extra" segment.
 */
package com.dragonminez.champions.sintonia.cajado;

import com.dragonminez.champions.divino.RacaDivina;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class CajadoIds {
	private CajadoIds() {}

	public static final int NIVEIS = 3;
	public static final int EXERCICIOS_POR_NIVEL = 3;
	public static final int RODADAS = 3;
	public static final int NOVA_TENTATIVA_S = 15;
	public static final int FALHAS_ATE_AJUDA = 3;

	public static final Pattern ID_EXERCICIO = Pattern.compile("[a-z0-9_]{1,32}");

	public static final String SALA = "rof_cajado";
	public static final String RECIBO = "event:rof_cajado_";
	public static final String ARQUIVO = "cajado.json";

	private static final List<String> BASE;
	static {
		// The capacity is 3 * 3 = 9. Looping level-first gives the order 1_1, 1_2, 1_3, 2_1 … 3_3.
		List<String> lista = new ArrayList<>(NIVEIS * EXERCICIOS_POR_NIVEL);
		for (int nivel = 1; nivel <= NIVEIS; nivel++)
			for (int i = 1; i <= EXERCICIOS_POR_NIVEL; i++)
				lista.add(nivel + "_" + i);
		// The list is read-only, so callers of exerciciosBase cannot change the set of base ids.
		BASE = Collections.unmodifiableList(lista);
	}

	public static List<String> exerciciosBase() { return BASE; }

	public static boolean base(String id) { return id != null && BASE.contains(id); }

	/**
	 * Subtracting '0' from the first character gives the level, so "2_3" gives 2. Null and
	 * non-base ids give 0. This relies on levels staying single digits.
	 */
	public static int nivelDe(String id) { return base(id) ? id.charAt(0) - '0' : 0; }

	/**
	 * A base id is split into its two digits, so "2_3" gives "cajado.<u.id>.2.3". Any other id is
	 * kept whole, so "corrida" gives "cajado.<u.id>.extra.corrida".
	 */
	public static String chaveProgresso(RacaDivina u, String id) {
		return base(id) ? "cajado." + u.id + "." + id.charAt(0) + "." + id.charAt(2)
			: "cajado." + u.id + ".extra." + id;
	}

	public static String chaveExame(RacaDivina u, int nivel) {
		return "cajado." + u.id + ".exame" + nivel;
	}

	public static String chaveTextoExercicio(RacaDivina u, String id) {
		return "cajado.ex." + u.id + "." + id;
	}

	public static String reciboEstrela(String exercicio, int estrelas) {
		return "event:rof_cajado_estrela_" + exercicio + "_" + estrelas;
	}

	public static String reciboMarco(String exercicio) {
		return "event:rof_cajado_" + exercicio;
	}
}
