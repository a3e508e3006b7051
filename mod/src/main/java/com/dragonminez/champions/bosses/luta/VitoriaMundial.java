/*
 * Tracks a boss win and the fall that follows it. duracao settles how long a scene waits, vitoria
 * fixes the fall window once, resta counts it down, and fimNoDiretor turns what is left into a
 * millisecond deadline at 50 ms per unit.
 */
package com.dragonminez.champions.bosses.luta;

final class VitoriaMundial {

	static final long MS_POR_UNIDADE = 50L;

	static final int MIN_UNIDADES = 10;

	record Duracao(int unidades, String aviso) {

		static final Duracao NENHUMA = new Duracao(0, "");
	}

	/**
	 * For example, dur 4 is raised to 10 units (500 ms) with a warning, dur 0 gives no wait and a
	 * warning, and a null or empty scene id gives NENHUMA.
	 */
	static Duracao duracao(String cenaId, int durNoJson) {
		if (cenaId == null || cenaId.isEmpty()) return Duracao.NENHUMA;
		if (durNoJson <= 0) {
			return new Duracao(0, "cena " + cenaId + " sem dur: sem espera");
		}
		if (durNoJson < MIN_UNIDADES) {
			return new Duracao(MIN_UNIDADES,
					"cena " + cenaId + " com dur " + durNoJson
							+ " abaixo do mínimo de " + MIN_UNIDADES + " tiques: vale " + MIN_UNIDADES);
		}
		return new Duracao(durNoJson, "");
	}

	private boolean venceu;
	private long quedaDe;    // o início efetivo da queda: o mais tarde de agora e o fim das cenas
	private long fim;        // quedaDe + a duração da queda

	/**
	 * Only the first call sets the window; later calls return the same start and ignore their
	 * arguments. With agora 100, fimCenas 130 and queda 40, the start is 130 and the end is 170; a
	 * negative queda counts as 0.
	 */
	long vitoria(long agora, long fimCenas, int quedaUnidades) {
		if (venceu) return quedaDe;
		venceu = true;
		quedaDe = Math.max(agora, fimCenas);
		fim = quedaDe + Math.max(0, quedaUnidades);
		return quedaDe;
	}

	boolean venceu() {
		return venceu;
	}

	long resta(long agora) {
		return venceu ? Math.max(0L, fim - agora) : 0L;
	}

	/**
	 * With agora 1000 and 20 units left, the deadline is 1000 + 20 × 50 = 2000; with no units left
	 * it is 0.
	 */
	static long fimNoDiretor(long agoraDiretorMs, long restaUnidades) {
		return restaUnidades <= 0L ? 0L : agoraDiretorMs + restaUnidades * MS_POR_UNIDADE;
	}
}
