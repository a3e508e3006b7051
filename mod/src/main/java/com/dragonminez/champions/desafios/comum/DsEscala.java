package com.dragonminez.champions.desafios.comum;

/**
 * Tabelas de escala pelo número de jogadores (1 a 5; valores fora da faixa são presos nela).
 */
public final class DsEscala {

	private DsEscala() {
	}

	/**
	 * Every table needs exactly five entries, one per player count from 1 to 5, because they are
	 * read only through indice.
	 */
	private static final double[] CONTAGEM = {1.0, 1.5, 2.0, 2.5, 3.0};
	private static final int[] TETO_RIFT = {6, 9, 12, 15, 18};
	private static final int[] TETO_LS = {8, 11, 14, 17, 20};
	private static final double[] VIDA_OBJETO = {1.0, 1.5, 2.0, 2.5, 3.0};
	private static final double[] VIDA_CHEFE = {1.0, 1.65, 2.3, 2.95, 3.6};
	private static final int[] PILARES = {3, 3, 4, 4, 5};
	private static final int[] GERADORES = {3, 3, 4, 4, 4};
	private static final int[] ZONAS = {2, 2, 3, 3, 3};
	private static final int[] ELITES_EXTRAS = {0, 0, 1, 1, 2};
	private static final double[] INTERVALO = {1.0, 0.95, 0.9, 0.85, 0.85};

	/**
	 * Clamps to 1..5 and shifts to 0..4: 0 or negative players use the solo column, and 7 players
	 * use the five-player column.
	 */
	private static int indice(int jogadores) {
		return Math.max(1, Math.min(5, jogadores)) - 1;
	}

	/** Fator de contagem de ameaças. */
	public static double contagem(int jogadores) {
		return CONTAGEM[indice(jogadores)];
	}

	/** Teto de ameaças do sistema. */
	public static int tetoAmeaca(DsSistema sistema, int jogadores) {
		// Any system other than LAST_STAND, including null, uses the rift ceilings.
		return (sistema == DsSistema.LAST_STAND ? TETO_LS : TETO_RIFT)[indice(jogadores)];
	}

	public static double vidaObjeto(int jogadores) {
		return VIDA_OBJETO[indice(jogadores)];
	}

	public static double vidaChefe(int jogadores) {
		return VIDA_CHEFE[indice(jogadores)];
	}

	public static int pilares(int jogadores) {
		return PILARES[indice(jogadores)];
	}

	public static int geradores(int jogadores) {
		return GERADORES[indice(jogadores)];
	}

	public static int zonas(int jogadores) {
		return ZONAS[indice(jogadores)];
	}

	public static int elitesExtras(int jogadores) {
		return ELITES_EXTRAS[indice(jogadores)];
	}

	/** Multiplicador do intervalo de assinatura. */
	public static double intervaloAssinatura(int jogadores) {
		return INTERVALO[indice(jogadores)];
	}

	/** Contagem arredondada ao inteiro mais próximo; base não positiva dá zero, senão ao menos 1. */
	public static int contar(double base, int jogadores) {
		if (base <= 0) return 0;
		// Example: base 3 with 2 players is 3 × 1.5 = 4.5, which rounds to 5. Base 0.2 with 1
		// player rounds to 0 but is raised to 1.
		return Math.max(1, (int) Math.round(base * contagem(jogadores)));
	}
}
