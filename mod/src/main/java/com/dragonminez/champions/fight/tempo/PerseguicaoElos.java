/*
 * Scales pursuit chains by link count. maximo raises the configured count inside a flat band
 * toward a cap of MAXIMO, custo and dano pick the per-link cost and damage for a count, and
 * chaveDosElos gives the GUI text key, null below two links.
 */
package com.dragonminez.champions.fight.tempo;

public final class PerseguicaoElos {

	public static final int MAXIMO = 4;

	private PerseguicaoElos() {
	}

	public static int maximo(int configurado, boolean flatBand, int maxFlat, int maxMid, boolean mid) {
		if (!flatBand || configurado < 2) {
			return configurado;
		}
		// With configurado 2, maxFlat 3, maxMid 5 and mid true, the result is max(2, min(4, 5)) =
		// 4.
		return Math.max(configurado, Math.min(MAXIMO, mid ? Math.max(maxFlat, maxMid) : maxFlat));
	}

	public static float custo(int configurado, float base, boolean flatBand, double flatCusto, double midCusto) {
		if (configurado <= 1) {
			return 1.0f;
		}
		if (!flatBand || configurado == 2) {
			return base;
		}
		// Cost only rises from three links on, while dano below only falls, taking the lower of
		// cap and the band values.
		float flat = (float) Math.max(base, flatCusto);
		if (configurado == 3) {
			return flat;
		}
		return (float) Math.max(flat, midCusto);
	}

	public static float dano(int configurado, float base, float cap, boolean flatBand, double flatDano, double midDano) {
		if (configurado <= 1) {
			return base;
		}
		if (!flatBand || configurado == 2) {
			return cap;
		}
		float flat = (float) Math.min(cap, flatDano);
		if (configurado == 3) {
			return flat;
		}
		return (float) Math.min(flat, midDano);
	}

	public static String chaveDosElos(int configurado) {
		if (configurado >= MAXIMO) {
			return "gui.dragonminez.pursuit.quatro_elos";
		}
		if (configurado == 3) {
			return "gui.dragonminez.pursuit.tres_elos";
		}
		if (configurado == 2) {
			return "gui.dragonminez.pursuit.dois_elos";
		}
		return null;
	}
}
