package com.dragonminez.champions.fauna.espaco.chefes;

/**
 * A conta de quanto dura o aviso de um golpe.
 * A "fuga" eh quanto o alvo precisa andar pra sair da forma.
 * O aviso dura uma base de tiques, mais um tanto por bloco de fuga,
 * e mais alguns tiques quando o jogo esta lento.
 */
public final class AvisoFuga {

	private AvisoFuga() {}

	public static final int BASE_T = 8;
	public static final double POR_BLOCO_T = 1.25;
	public static final int LAG_T = 4;
	public static final long TIQUE_MS = 50L;
	public static final double MEIO_CORPO = 0.5;

	/**
	 * A non-finite or negative fuga counts as 0. Example: fuga 4 gives ceil(8 + 5) = 13 ticks, or
	 * 17 when lento.
	 */
	public static int ticks(double fuga, boolean lento) {
		double f = Double.isFinite(fuga) ? Math.max(0.0, fuga) : 0.0;
		return (int) Math.ceil(BASE_T + POR_BLOCO_T * f) + (lento ? LAG_T : 0);
	}

	/**
	 * Ticks run at 50 ms each, raised to minMs and capped at maxMs, but never below the tick rule.
	 * A maxMs of 0 or less means no cap. Example: 13 ticks is 650 ms, and minMs 1200 with maxMs
	 * 1000 gives 1000.
	 */
	public static long ms(double fuga, boolean lento, long minMs, long maxMs) {
		long regra = (long) ticks(fuga, lento) * TIQUE_MS;
		long r = Math.max(regra, minMs);
		return maxMs > 0 ? Math.max(regra, Math.min(r, maxMs)) : r;
	}

	/** O raio da esfera mais meio corpo. */
	public static double fugaEsfera(double raio) {
		return Math.max(0, raio) + MEIO_CORPO;
	}

	/** O raio da capsula mais meio corpo. */
	public static double fugaCapsula(double raio) {
		return Math.max(0, raio) + MEIO_CORPO;
	}

	/** O raio da maior bola que cabe dentro do cone, mais meio corpo. */
	public static double fugaCone(double comprimento, double aberturaGraus) {
		// The angle is clamped to 1..179. Example: length 30 at 60 degrees gives sin 30° = 0.5,
		// then 30 × 0.5 / 1.5 = 10, plus 0.5 = 10.5.
		double meio = Math.toRadians(Math.max(1, Math.min(179, aberturaGraus)) / 2.0);
		double tg = Math.sin(meio);
		return Math.max(0, comprimento) * tg / (1.0 + tg) + MEIO_CORPO;
	}

	/** O menor entre meia espessura mais um bloco e o raio, mais meio corpo. */
	public static double fugaDisco(double raio, double espessura) {
		double meio = Math.max(0, espessura) / 2.0;
		return Math.min(meio + 1.0, Math.max(0, raio)) + MEIO_CORPO;
	}

	/** Metade da largura do plano, mais meio corpo. */
	public static double fugaPlano(double largura) {
		return Math.max(0, largura) / 2.0 + MEIO_CORPO;
	}

	public static double fuga(Forma f) {
		if (f == null) return 0.0;
		return switch (f.tipo()) {
			case "esfera" -> fugaEsfera(f.raio());
			case "capsula" -> fugaCapsula(f.raio());
			case "cone" -> fugaCone(f.comprimento(), f.angulo());
			case "disco" -> fugaDisco(f.raio(), f.espessura());
			case "plano" -> fugaPlano(f.largura());
			default -> 0.0;
		};
	}
}
