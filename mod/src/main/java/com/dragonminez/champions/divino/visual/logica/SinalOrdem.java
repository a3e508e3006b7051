/*
 * Orders indices by a float key, treating keys within EMPATE as equal and breaking such ties by an
 * integer, using an insertion sort into an index array.
 */
package com.dragonminez.champions.divino.visual.logica;

public final class SinalOrdem {
	public static final float EMPATE = 0.0001F;

	private SinalOrdem() {
	}

	public static float chavePlano(float base, float fator, float peso) {
		return base + fator * peso;
	}

	/**
	 * Step i inserts index i into ordem, so ordem must hold at least n entries; fully equal
	 * entries keep their index order.
	 */
	public static void ordenar(int n, float[] chaves, int[] desempates, int[] ordem) {
		for (int i = 0; i < n; i++) {
			int j = i;
			while (j > 0 && depois(chaves[ordem[j - 1]], desempates[ordem[j - 1]],
					chaves[i], desempates[i])) {
				ordem[j] = ordem[j - 1];
				j--;
			}
			ordem[j] = i;
		}
	}

	static boolean depois(float chaveA, int desempateA, float chaveB, int desempateB) {
		if (Math.abs(chaveA - chaveB) > EMPATE) return chaveA > chaveB;
		return desempateA > desempateB;
	}
}
