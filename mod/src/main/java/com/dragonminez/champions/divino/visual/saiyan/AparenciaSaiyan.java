/*
 * Picks the Saiyan eye, hair and tail colours from a phase number. fase reads the phase from the
 * first value, and the int overloads choose a colour for each phase. The float overloads turn 0..1
 * RGB triples into packed ints through Cor, apply the same rules, and write the result back as
 * floats.
 */
package com.dragonminez.champions.divino.visual.saiyan;

import com.dragonminez.champions.divino.visual.logica.Cor;

public final class AparenciaSaiyan {
	public static final String RACA = "saiyan";

	public static final int CHAMA = 1;
	public static final int CHAMA_PLENA = 2;
	public static final int INTERIOR = 3;
	public static final int INTERIOR_PLENA = 4;

	public static final double REFLEXO = 0.2D;
	public static final double PLENA_QUENTE = 0.5D;

	private AparenciaSaiyan() {}

	/**
	 * A null or empty array, or any value outside 1..4, falls back to CHAMA. For example, {7}
	 * gives 1 and {3} gives 3.
	 */
	public static int fase(int[] valores) {
		if (valores == null || valores.length == 0) return CHAMA;
		int f = valores[0];
		return f < CHAMA || f > INTERIOR_PLENA ? CHAMA : f;
	}

	public static boolean interior(int fase) {
		return fase == INTERIOR;
	}

	public static boolean irisAcesa(int fase) {
		return fase >= CHAMA && fase <= INTERIOR_PLENA;
	}

	/**
	 * The full phases (2 and 4) pass base and the fixed colour to Cor.mix with PLENA_QUENTE. Phase
	 * 3 returns the fixed colour as is. Any other phase keeps base with its top byte masked off.
	 */
	public static int iris(int base, int fase) {
		return switch (fase) {
			case CHAMA_PLENA, INTERIOR_PLENA -> Cor.mix(base, 16743476, PLENA_QUENTE);
			case INTERIOR -> 16743476;
			default -> base & 0xFFFFFF;
		};
	}

	/**
	 * Only INTERIOR mixes base toward cor by REFLEXO; every other phase returns cor alone.
	 */
	public static int cabelo(int base, int cor, int fase) {
		return interior(fase) ? Cor.mix(base, cor, REFLEXO) : cor & 0xFFFFFF;
	}

	public static int cauda(int base, int cor, int fase) {
		return interior(fase) ? base & 0xFFFFFF : cor & 0xFFFFFF;
	}

	public static float[] iris(float[] base, int fase, float[] saida) {
		return para(iris(de(base), fase), saida);
	}

	public static float[] cabelo(float[] base, float[] cor, int fase, float[] saida) {
		return para(cabelo(de(base), de(cor), fase), saida);
	}

	public static float[] cauda(float[] base, float[] cor, int fase, float[] saida) {
		return para(cauda(de(base), de(cor), fase), saida);
	}

	/**
	 * A null array or one shorter than three entries becomes 0.
	 */
	private static int de(float[] rgb) {
		if (rgb == null || rgb.length < 3) return 0;
		return Cor.de01(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * saida is reused only when it has at least three slots, so callers must use the returned
	 * array.
	 */
	private static float[] para(int cor, float[] saida) {
		float[] out = saida == null || saida.length < 3 ? new float[3] : saida;
		out[0] = Cor.r(cor) / 255.0F;
		out[1] = Cor.g(cor) / 255.0F;
		out[2] = Cor.b(cor) / 255.0F;
		return out;
	}
}
