package com.dragonminez.champions.desafios.comum;

/**
 * Multiplicadores de recompensa. 1.0 é neutro; cada valor é preso em 0..100 e não finito vira 0.
 */
public record DsFatores(double zeni, double tp, double essencia, double chave, double xp) {

	public static final DsFatores ZERO = new DsFatores(0, 0, 0, 0, 0);
	public static final DsFatores UM = new DsFatores(1, 1, 1, 1, 1);

	/**
	 * Clamping in the compact constructor keeps every instance within 0..100, including those
	 * built by vezes.
	 */
	public DsFatores {
		zeni = limpo(zeni);
		tp = limpo(tp);
		essencia = limpo(essencia);
		chave = limpo(chave);
		xp = limpo(xp);
	}

	private static double limpo(double v) {
		return Double.isFinite(v) ? Math.max(0.0, Math.min(100.0, v)) : 0.0;
	}

	/** Multiplica todos os fatores pelo mesmo valor. */
	public DsFatores vezes(double fator) {
		// Results are clamped again: UM.vezes(150) gives 100 everywhere, and a negative or NaN
		// factor gives 0.
		return new DsFatores(zeni * fator, tp * fator, essencia * fator, chave * fator, xp * fator);
	}

	public boolean nulo() {
		return zeni == 0 && tp == 0 && essencia == 0 && chave == 0 && xp == 0;
	}
}
