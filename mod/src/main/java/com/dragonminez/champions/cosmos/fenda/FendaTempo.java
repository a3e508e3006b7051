/*
 * Turns elapsed times into the animation parameters of a rift effect and writes them into a
 * FendaEstado. rachadura drives the cracking stage from absolute time t. preparo, abertura,
 * aberto, selando and colapso each first call an earlier stage function and then overwrite some
 * fields, so the values set last win. The remaining static helpers supply the shaping: clamping,
 * smoothstep and cubic easing, keyframe curves and rise-then-decay pulses.
 */
package com.dragonminez.champions.cosmos.fenda;

public final class FendaTempo {

	/**
	 * Key times on the t axis of the cracking stage; J1..J3 equal the TQ tick times 2.20, 3.46 and
	 * 4.60. ROMPE and IMPLODE are durations on the stage-local s axis instead.
	 */
	public static final double FAISCA = 1.20;
	public static final double J1 = 2.20;
	public static final double J2 = 3.46;
	public static final double J3 = 4.60;
	public static final double RASGO = 5.50;
	public static final double ROMPE = 0.50;
	public static final double IMPLODE = 1.50;
	public static final double COLAPSO_DUR = 6.00;

	/**
	 * Length of the span after an impact moment during which disparaImpacto reads true.
	 */
	private static final double JANELA_IMPACTO = 0.20;

	private FendaTempo() {}


	/**
	 * Rows are {tick time, crack growth target, tick strength}. racha eases toward column 1 and
	 * tique scales its decay by column 2.
	 */
	public static final double[][] TQ = {
			{1.72, 0.012, 0.25}, {2.20, 0.270, 1}, {2.3400000000000003, 0.310, 0.45},
			{3.32, 0.335, 0.30}, {3.46, 0.600, 1}, {3.62, 0.650, 0.45},
			{4.46, 0.670, 0.30}, {4.60, 0.960, 1}, {4.739999999999999, 1.000, 0.55}
	};
	/**
	 * Keyframes of {time, value} for curva; times must ascend.
	 */
	private static final double[][] INS = {{3.46, 0}, {5.45, 1}, {5.70, 0}};
	private static final double[][] CLAR = {{5.48, 0}, {RASGO, 0.95}, {5.57, 0.50}, {5.76, 0}};
	private static final double[][] ESC = {{3.46, 1}, {5.42, 0.66}, {5.52, 1}};

	public static double sat(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

	/**
	 * Smoothstep 3u²−2u³ after clamping: u=0.25 gives 0.15625.
	 */
	public static double su(double u) {
		u = sat(u);
		return u * u * (3 - 2 * u);
	}

	/**
	 * When ta is below ti the ramp runs backwards: ss(3.8, 0, rest) is 0 at rest 3.8 and 1 at rest
	 * 0.
	 */
	public static double ss(double ti, double ta, double t) {
		return su((t - ti) / (ta - ti));
	}

	public static double ein(double u) {
		u = sat(u);
		return u * u * u;
	}

	public static double eout(double u) {
		u = sat(u);
		return 1 - (1 - u) * (1 - u) * (1 - u);
	}

	public static double lerp(double a, double b, double s) {
		return a + (b - a) * s;
	}

	/**
	 * Returns 0 before t0, rises linearly to 1 over sobe, then decays with time constant cai. For
	 * soco(s, 0, 0.01, 0.2) at s=0.21 the result is exp(-1), about 0.37. The 1e-6 floor keeps zero
	 * durations from dividing by zero.
	 */
	public static double soco(double t, double t0, double sobe, double cai) {
		if (t < t0) return 0;
		if (t < t0 + sobe) return (t - t0) / Math.max(1e-6, sobe);
		return Math.exp(-(t - t0 - sobe) / Math.max(1e-6, cai));
	}

	/**
	 * Clamps to the first and last values and smoothsteps between neighbouring keys. CLAR at
	 * t=5.50 returns 0.95.
	 */
	public static double curva(double[][] K, double t) {
		if (t <= K[0][0]) return K[0][1];
		for (int i = 1; i < K.length; i++) {
			if (t <= K[i][0]) {
				double[] A = K[i - 1], B = K[i];
				double u = (t - A[0]) / Math.max(1e-6, B[0] - A[0]);
				return A[1] + (B[1] - A[1]) * su(u);
			}
		}
		return K[K.length - 1][1];
	}

	/**
	 * Each tick already reached eases from the previous target to its own over 0.07 with a cubic
	 * ease-out, and the latest tick overwrites h. At t=2.20 the result is still 0.012; at t=2.27
	 * it reaches 0.270.
	 */
	public static double racha(double t, double[][] tiques) {
		double h = 0, hp = 0;
		for (double[] k : tiques) {
			if (t < k[0]) break;
			double u = Math.min(1, (t - k[0]) / 0.07);
			h = hp + (k[1] - hp) * (1 - (1 - u) * (1 - u) * (1 - u));
			hp = k[1];
		}
		return h;
	}

	/**
	 * Only the most recent passed tick counts, because f is overwritten. At t=2.36 this gives
	 * 0.45·exp(-0.02/0.16) ≈ 0.40.
	 */
	public static double tique(double t, double[][] tiques, double cai) {
		double f = 0;
		for (double[] k : tiques) if (t >= k[0]) f = Math.exp(-(t - k[0]) / cai) * k[2];
		return f;
	}

	public static void rachadura(double t, FendaEstado e) {
		final double dtR = t - RASGO;
		final double tq = tique(t, TQ, 0.16);
		e.t = t;
		e.g = racha(t, TQ);
		e.tq = tq;
		e.ins = curva(INS, t);
		// A value of -1 marks that the tear moment RASGO has not been reached.
		e.dtR = dtR >= 0 ? dtR : -1;
		e.onda = dtR >= 0 ? sat(dtR / 1.5) : 0;
		e.clar = curva(CLAR, t);
		e.relampago = t < RASGO ? tq : Math.exp(-(t - RASGO) / 0.30);
		// Flickers only while t lies in [1.20, 2.20).
		e.estrela = t < 1.20 ? 0 : (t < 2.20 ? 0.95 * ss(1.20, 1.30, t) * (0.72 + 0.28 * Math.sin((t - 1.2) * 15)) : 0);
		e.estrelaTam = lerp(0.050, 0.110, ss(1.20, 2.20, t));
		e.membrana = ss(6.40, 7.70, t);
		e.incha = 0.04 + 0.05 * Math.sin(t * 1.3);
		e.respira = Math.sin(t * 1.7);
		e.brilhoCentro = 1;
		e.forca = 1;
		e.arcosN = -1;
		e.exposicao = t < RASGO ? curva(ESC, t) : 1;
		e.clarao = e.clar * 0.18 * (t > 5.53 ? 1 : 0);
		e.aberracao = 0.0015 + 0.012 * soco(t, RASGO, 0.020, 0.35) + 0.004 * tq;
		// Ramps slowly from 4.60 up to RASGO, then gives a decaying burst that lasts 0.6.
		e.radial = (t >= RASGO && t < RASGO + 0.6) ? 0.38 * Math.exp(-(t - RASGO) / 0.16)
				: (t >= 4.60 && t < RASGO ? 0.09 * ein((t - 4.60) / (RASGO - 4.60)) : 0);
		e.disparaImpacto = dtR >= 0 && dtR < JANELA_IMPACTO;
	}

	/**
	 * Tables keyed by the rest value and read with linear interpolation.
	 */
	private static final double[][] INCHA = {{3.8, 0.82}, {30, 0.66}, {190, 0.34}, {460, 0.10}, {480, 0.09}};
	private static final double[][] ATIVO = {{30, 1}, {190, 0.67}, {463, 0.34}};

	private static double linear(double[][] K, double x) {
		if (x <= K[0][0]) return K[0][1];
		for (int i = 1; i < K.length; i++) if (x <= K[i][0]) {
			double u = (x - K[i - 1][0]) / (K[i][0] - K[i - 1][0]);
			return K[i - 1][1] + (K[i][1] - K[i - 1][1]) * u;
		}
		return K[K.length - 1][1];
	}

	/**
	 * Below rest 3.8 the base rises from 0.82 to 1.0 at rest 0; above it, the base comes from
	 * INCHA. Each of the four sine wobbles is weighted toward its own band of rest.
	 */
	public static double incha(double rest, double t) {
		final double a1 = 0.030 * ss(120, 190, rest);
		final double a2 = 0.050 * ss(300, 190, rest) * ss(30, 120, rest);
		final double a3 = 0.070 * ss(120, 30, rest) * ss(3.8, 8.0, rest);
		final double a4 = 0.050 * ss(8.0, 3.8, rest);
		final double u = rest < 3.8 ? 0.82 + 0.18 * ss(3.8, 0, rest) : linear(INCHA, rest);
		return u + a1 * Math.sin(t * 1.3) + a2 * Math.sin(t * 1.9)
				+ a3 * Math.sin(t * 2.4) + a4 * Math.sin(t * 4.2);
	}

	public static double ativo(double rest) {
		return linear(ATIVO, rest);
	}


	public static void preparo(double rest, double t, FendaEstado e) {
		rachadura(t, e);
		final double ativo = ativo(rest);
		// Between t 7.5 and 13.5 this blends incha and respira from their cracking values to the
		// rest-driven values.
		final double entra = ss(7.5, 13.5, t);
		e.incha = lerp(e.incha, incha(rest, t), entra);
		e.respira = lerp(e.respira, Math.sin(t * (1.7 + 2.0 * ativo)), entra);
		if (rest < 2.5 && rest >= 1.35) e.forca = 0.8;
		e.ins = rest < 3.8 ? 0.2 + 0.55 * ss(3.8, 0, rest) : e.ins;
		// -1 means no arcs until t reaches 8.5.
		e.arcosN = t < 8.5 ? -1 : (rest < 30.6 ? 7 : 4);
		e.brilhoCentro = t < 8.5 ? 1 - ss(6.5, 8.5, t) : 0;
		e.pulsoM = rest < 1.35 ? 0.25 * ein((1.35 - rest) / 1.35) : 0;
		e.runas = ativo; e.gira = t * 0.07;
		e.anelPulso = rest < 3.8 ? 0.30 + 0.30 * Math.sin(t * 6) : 0;
		e.anelAlfa = ss(6.7, 8.7, t);
		e.placaAlfa = ss(7.5, 9.0, t);
		e.placaFrac = 1 - Math.min(1, rest / 480);
		e.placaTrem = rest > 3.8 ? 0 : (rest > 2.5 ? 0.12 + 0.20 * (3.8 - rest) / 1.3 : 0.20);
		e.placaBrilho = rest < 30.6 ? 1.5 : 1;
		if (rest < 1.35) e.exposicao = 1 - 0.30 * ein((1.35 - rest) / 1.35);
	}

	public static void abertura(double s, double t, FendaEstado e) {
		rachadura(t, e);
		// Completes once s reaches ROMPE.
		final double romp = ein(ss(0, ROMPE, s));
		e.ins = 0;
		e.membrana = 1;
		e.incha = 1 - 0.20 * romp;
		e.rompe = romp;
		e.pulsoM = soco(s, 0, 0.01, 0.2) * 0.8;
		e.respira = Math.sin(t * 9.0);
		e.arcosN = 9; e.forca = 1 + 0.6 * soco(s, 0, 0.01, 0.6);
		e.brilhoCentro = 0;
		e.anelAbre = 1 - ss(0.10, 0.8, s);
		e.anelAlfa = e.anelAbre;
		e.runas = 1; e.gira = t * 0.07 + 2.2 * s * s;
		e.anelPulso = soco(s, 0, 0.01, 0.2) * 1.5;
		e.explode = ss(0, ROMPE, s);
		e.placaAlfa = 1 - ss(0.0, 0.28, s);
		e.placaTrem = 0.5; e.placaFrac = 1;
		e.ondaZero = s;
		e.exposicao = 1;
		e.clarao = soco(s, 0.06, 0.01, 0.16) * 0.30;
		e.aberracao = 0.002 + 0.012 * soco(s, 0, 0.01, 0.3);
		e.radial = s < 0.50 ? 0.30 * Math.exp(-s / 0.14) : 0;
		e.disparaImpacto = s < JANELA_IMPACTO;
	}

	public static void aberto(double s, double t, double vida, FendaEstado e) {
		// Raising s to at least 1 moves it past every ramp in abertura, the last of which ends at
		// 0.8. The fields that follow then override abertura's output.
		abertura(Math.max(s, 1), t, e);
		e.membrana = 0;
		e.rompe = 1;
		e.incha = 0;
		e.ondaZero = -1;
		e.anelAlfa = 0; e.placaAlfa = 0;
		// perigo is 0 at full vida and 1 at vida 0 or below. At vida 0.5 arcosN is 4+round(1.5)=6.
		final double perigo = 1 - sat(vida);
		e.respira = Math.sin(t * lerp(1.7, 3.7, perigo));
		e.arcosN = 4 + (int) Math.round(3 * perigo);
		e.forca = lerp(0.85, 1.15, perigo);
		e.clarao = 0; e.aberracao = 0; e.radial = 0;
	}

	public static void selando(double s, double sAbertura, double t, double vida, FendaEstado e) {
		// Layers the sealing values over the open state at sAbertura.
		aberto(sAbertura, t, vida, e);
		final double k = ss(0, 1.4, s);
		e.membrana = k;
		e.rompe = 0;
		e.incha = 0.22 + 0.06 * Math.sin(t * 3.1);
		e.pulsoM = soco(s, 0, 0.02, 0.35) * 0.5;
		e.arcosN = 7;
	}

	public static void colapso(double s, double t, FendaEstado e) {
		// vida 0 sets the base to the most dangerous open values before this stage's overrides.
		aberto(1, t, 0, e);
		final double col = (s < IMPLODE) ? ein(s / IMPLODE) : 1;
		e.clar = soco(s, IMPLODE - 0.04, 0.03, 0.14) * 0.90;
		e.membrana = 0;
		e.incha = 0;
		e.colapso = col;
		e.respira = Math.sin(t * 14.0) * (1 - col);
		e.arcosN = (s < IMPLODE) ? 9 : 0;
		e.forca = 0.9 + 0.6 * col;
		e.brilhoCentro = col;
		e.ins = 0.65 * (1 - col);
		e.sumirTrincas = 1 - col;
		e.cacos = 1 - col;
		// Negative until the implosion moment.
		e.ondaImplosao = s - IMPLODE;
		e.flashImplosao = (s >= IMPLODE) ? Math.exp(-(s - IMPLODE) / 0.20) : 0;
		e.aberracao = 0.0015 + 0.012 * soco(s, IMPLODE, 0.01, 0.30);
		e.clarao = soco(s, IMPLODE + 0.06, 0.01, 0.20) * 0.28;
		e.radial = (s < IMPLODE) ? 0.14 * ein(s / IMPLODE) : 0.34 * Math.exp(-(s - IMPLODE) / 0.16);
		e.disparaImpacto = s >= IMPLODE && s < IMPLODE + JANELA_IMPACTO;
	}
}
