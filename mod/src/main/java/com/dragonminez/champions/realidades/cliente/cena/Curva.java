package com.dragonminez.champions.realidades.cliente.cena;

import java.util.Locale;

/**
 * As curvas de tempo da cena: tudo que entra, sai ou cresce através de uma curva passa por aqui.
 *
 * <p>Cada ato declara a curva que cada coisa usa (no JSON); este é o catálogo à disposição. Pensado em 0..1:
 * entra a partir de 0 e segura em 1, ou o contrário.</p>
 */
public enum Curva {

	/** Movimento mecânico de propósito. */
	LINEAR,
	/** Hermite clássica, entra e sai macia. O padrão. */
	SUAVE,
	/** Quintica (smootherstep), ainda mais macia nas bordas. */
	SUAVE2,
	/** Rápida no começo, desacelera até o fim. 1−(1−x)³. */
	SAI,
	/** Entra devagar, acelera até o fim. x³. */
	ENTRA,
	/** {@link #SAI} com mais arranco: 1−(1−x)^4.2. */
	SAI_FORTE,
	/** Devagar-depressa-devagar (cúbica). */
	ENTRA_SAI;

	/** Avalia a curva em t (satura em 0..1, então chamada com tempo bruto não estoura). */
	public double em(double t) {
		// Clamping means callers can pass raw elapsed/duration without checking it.
		double k = t < 0 ? 0 : t > 1 ? 1 : t;
		return switch (this) {
			case LINEAR -> k;
			case SUAVE -> k * k * (3 - 2 * k);
			// 6k⁵−15k⁴+10k³ in Horner form.
			case SUAVE2 -> k * k * k * (k * (k * 6 - 15) + 10);
			case SAI -> 1 - (1 - k) * (1 - k) * (1 - k);
			case ENTRA -> k * k * k;
			case SAI_FORTE -> 1 - Math.pow(1 - k, 4.2);
			// Both halves give 0.5 at k=0.5, so the curve is continuous.
			case ENTRA_SAI -> k < 0.5 ? 4 * k * k * k : 1 - Math.pow(-2 * k + 2, 3) / 2;
		};
	}

	/** Do JSON pro catálogo; nome desconhecido cai no padrão, sem estourar. */
	public static Curva de(String nome) {
		if (nome == null || nome.isBlank()) return SUAVE;
		try { return Curva.valueOf(nome.trim().toUpperCase(Locale.ROOT)); }
		catch (IllegalArgumentException ruim) { return SUAVE; }
	}

	/** Hermite suave entre 0 e 1 (guarda contra a borda degenerada). */
	public static double ss(double a, double b, double x) {
		// Equal edges become a hard step at b instead of dividing by zero.
		if (b == a) return x >= b ? 1 : 0;
		double t = (x - a) / (b - a);
		t = t < 0 ? 0 : t > 1 ? 1 : t;
		return t * t * (3 - 2 * t);
	}

	public static double c01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

	public static double mix(double a, double b, double t) { return a + (b - a) * t; }

	/** Pulso de impacto: sobe linear até 1 em atk e desce exponencial com o decaimento. */
	public static double soco(double t, double cena, double atk, double decaimento) {
		double dt = t - cena;
		if (dt < 0) return 0;
		// With atk 0.1 and decay 0.5: dt 0.05 gives 0.5, and dt 0.6 gives e⁻¹≈0.37. An atk of 0 or
		// less starts at 1, and the decay is floored at 0.001.
		return atk > 0 && dt < atk ? dt / atk : Math.exp(-(dt - Math.max(0, atk)) / Math.max(0.001, decaimento));
	}

	/** Ruído 1D suave em -1..1. */
	public static double ruido(double x) {
		// Blends the hashes of the two neighbouring integers with smoothstep, so the value is
		// continuous across integers.
		double i = Math.floor(x), f = x - i, u = f * f * (3 - 2 * f);
		double h0 = hash(i), h1 = hash(i + 1);
		return (h0 + (h1 - h0) * u) * 2 - 1;
	}
	/** Hash 1D → 0..1. */
	public static double hash(double s) { double v = Math.sin(s * 127.1 + 311.7) * 43758.5453123; return v - Math.floor(v); }
	/** Hash 3D → 0..1. */
	public static double hash(int x, int y, int z) {
		long h = z * -7046029254386353131L + x * -4417276706812531889L + y * 1609587929392839161L;
		h = (h ^ (h >>> 31)) * -4658895280553007687L;
		// Keeps the top 53 bits and divides by 2⁵³, giving a value in [0, 1).
		return ((h ^ (h >>> 29)) >>> 11 & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
	}
}
