/*
 * Turns a Capricho into the factors and rule changes it imposes: multipliers for drain, time,
 * perfect defence and resource lost on a fall, a Bills speed that rises with hits, extra strong
 * charges, and rewrites of the forbidden list and of a round's rule. Each method returns a neutral
 * result unless it is given its own Capricho. The neutral result is 1.0, 0, a plain copy of the
 * list, or the same rule object. This lets callers apply every method whatever the Capricho is.
 */
package com.dragonminez.champions.sintonia.cajado.medida;

import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Efeitos dos caprichos. */
public final class CaprichoEfeitos {
	private CaprichoEfeitos() {}

	public static final double PIZZA_FRIA_DRENO = 1.5;
	public static final double GATO_FAMINTO_POR_GOLPE = 0.1;
	public static final double GATO_FAMINTO_MAX = 0.3;
	public static final double CARDAPIO_CURTO_TEMPO = 0.75;
	public static final double MESA_POSTA_QUEDA = 1.5;
	public static final int MAO_PESADA_FORTES = 1;
	public static final double MAO_PESADA_DEFESA = 2.0;

	public static final String SAIU_FORMA_II = "saiu_forma_ii";
	public static final String CAIU_BASE = "caiu_base";
	public static final String TROCA_IDA_VOLTA = "troca_ida_volta";

	public static final Set<Capricho> DA_SESSAO = EnumSet.of(
		Capricho.GATO_FAMINTO, Capricho.CARDAPIO_CURTO, Capricho.MAO_PESADA);

	public static final Set<Capricho> PRECISAM_TROCA = EnumSet.of(Capricho.DOIS_PRATOS);

	/** Multiplicador do dreno. */
	public static double fatorDreno(Capricho semana) {
		return semana == Capricho.PIZZA_FRIA ? PIZZA_FRIA_DRENO : 1.0;
	}

	/** Multiplicador do tempo. */
	public static double fatorTempo(Capricho semana) {
		return semana == Capricho.CARDAPIO_CURTO ? CARDAPIO_CURTO_TEMPO : 1.0;
	}

	/** Velocidade do Bills: sobe a cada golpe, até o teto. */
	public static double velocidadeBills(Capricho semana, int golpes) {
		if (semana != Capricho.GATO_FAMINTO) return 1.0;
		// Negative hit counts count as 0. Each hit adds 0.1, capped at 0.3, so 2 hits give 1.2 and
		// 5 hits give 1.3.
		return 1.0 + Math.min(GATO_FAMINTO_MAX, Math.max(0, golpes) * GATO_FAMINTO_POR_GOLPE);
	}

	/** Cargas fortes extras. */
	public static int fortesExtra(Capricho semana) {
		return semana == Capricho.MAO_PESADA ? MAO_PESADA_FORTES : 0;
	}

	/** Multiplicador da defesa perfeita. */
	public static double fatorDefesaPerfeita(Capricho semana) {
		return semana == Capricho.MAO_PESADA ? MAO_PESADA_DEFESA : 1.0;
	}

	/** Multiplicador do recurso perdido na queda. */
	public static double fatorQuedaRecurso(Capricho semana) {
		return semana == Capricho.MESA_POSTA ? MESA_POSTA_QUEDA : 1.0;
	}

	/** Com Dois Pratos, 'saiu_forma_ii' vira 'caiu_base'. */
	public static List<String> proibidos(Capricho semana, List<String> proibidos) {
		// The list is always copied, so the caller's list is never changed. A null list becomes an
		// empty list.
		List<String> lista = new ArrayList<>(proibidos == null ? List.of() : proibidos);
		if (semana == Capricho.DOIS_PRATOS)
			lista.replaceAll(p -> SAIU_FORMA_II.equals(p) ? CAIU_BASE : p);
		return lista;
	}

	/** Com Dois Pratos, a regra passa a exigir também uma troca de ida e volta em 600 s. */
	public static JsonObject regra(Capricho semana, JsonObject rodada) {
		// For null or any other Capricho, the very same object is returned, not a copy.
		if (semana != Capricho.DOIS_PRATOS || rodada == null) return rodada;
		JsonObject conta = new JsonObject();
		conta.addProperty("regra", "contar");
		conta.addProperty("evento", TROCA_IDA_VOLTA);
		conta.addProperty("n", 1);
		conta.addProperty("segundos", 600.0);
		JsonObject juntas = new JsonObject();
		juntas.addProperty("regra", "juntas");
		// The round is deep-copied, so the new "juntas" tree shares no nodes with the caller's
		// rule. Later edits to one do not reach the other.
		juntas.add("a", rodada.deepCopy());
		juntas.add("b", conta);
		return juntas;
	}
}
