package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.torneio.cena.CerimoniaLinha;

/**
 * Os planos de câmera da cerimônia, montados como {@link IntroPlanos.Plano} a partir
 * do palco do pódio. Cada trecho da cerimônia usa um identificador de 40 a 45.
 */
public final class CerimoniaPlanos {

	/**
	 * Each case of plano passes exactly one of these ids, so changing a value changes the id of
	 * every plan in that segment.
	 */
	public static final int P_ENTRADA = 40, P_PODIO = 41, P_CINTURAO = 42,
			P_EXPLOSAO = 43, P_FOGOS = 44, P_CARTAO = 45;

	private CerimoniaPlanos() {}

	/**
	 * O palco: posição de cada degrau, para onde cada um olha ({@code yaws}) e a altura
	 * dos olhos de quem está nele.
	 */
	public record Palco(double[][] degraus, float[] yaws, double[] olhos) {

		/**
		 * The center is the midpoint of the step positions, as computed by IntroGeo.meio.
		 */
		public double[] centro() { return IntroGeo.meio(degraus); }

		/** A direção média para onde os degraus ocupados do pódio apontam. */
		public double[] frente() {
			double x = 0, z = 0;
			for (int i = 0; i < degraus.length; i++) {
				if (degraus[i] == null) continue;
				double[] d = IntroGeo.direcao(yaws[i]);
				x += d[0];
				z += d[2];
			}
			double l = Math.hypot(x, z);
			// Yaws that cancel out, such as two steps facing opposite ways, sum to nearly zero,
			// and dividing by that length would blow up. The first yaw is used instead, or 0 when
			// the array is empty.
			if (l < 0.001) return IntroGeo.direcao(yaws.length > 0 ? yaws[0] : 0.0f);
			return new double[]{x / l, 0, z / l};
		}

		/** O degrau do campeão, ou o centro do palco se ele não existir. */
		public double[] campeao() {
			return degraus.length > 0 && degraus[0] != null ? degraus[0] : centro();
		}

		public double olhosDoCampeao() {
			// Falls back to 1.62 when the array is missing or empty, or when the stored height is
			// 0.3 or less.
			return olhos != null && olhos.length > 0 && olhos[0] > 0.3 ? olhos[0] : 1.62;
		}
	}

	public static IntroPlanos.Plano plano(Palco p, double t, IntroPlanos.Lente lente, boolean reduzido) {
		// Reduced motion zeroes the side slides, the shake and the FOGOS dolly. The PODIO swing is
		// scaled to a fifth instead.
		double mov = reduzido ? 0 : 1;
		double[] c = p.centro();
		double[] f = p.frente();
		// s is f turned 90° in the horizontal plane, the sideways axis for slides. f has y = 0, so
		// s is horizontal too.
		double[] s = {-f[2], 0.0, f[0]};
		// Width is never below 3.0, so a single-step or empty podium still gets a usable framing
		// distance.
		double larg = Math.max(3.0, IntroGeo.extensao(p.degraus()));

		return switch (CerimoniaLinha.trecho(t)) {
			case ENTRADA -> {
				// Aproximação de frente, descendo e deslizando de lado.
				double u = suave(t / 1300.0);
				double d = Math.max(9.0, lente.distancia(larg + 2.0, 1.0, 2.0));
				double[] olho = soma(soma(cima(c, lerp(4.5, 3.0, u)), f, d), s, lerp(-1.5, -0.5, u) * mov);
				yield new IntroPlanos.Plano(olho, cima(c, 1.6), 1.0, P_ENTRADA, 0, 0);
			}
			case PODIO -> {
				// Giro de 64° ao redor do centro, pela frente do pódio.
				double u = (t - 1300.0) / 2400.0;
				// u runs from 0 to 1 over 1300–3700 ms, so the angle moves from −32° to +32°
				// around f. Under reduced motion it spans ±6.4°.
				double ang = Math.toRadians(-32.0 + 64.0 * suave(u)) * (mov > 0 ? 1 : 0.2);
				double r = Math.max(7.0, lente.distancia(larg, 1.0, 2.2));
				double[] dir = {f[0] * Math.cos(ang) - f[2] * Math.sin(ang), 0.0,
						f[0] * Math.sin(ang) + f[2] * Math.cos(ang)};
				yield new IntroPlanos.Plano(soma(cima(c, 2.4), dir, r), cima(c, 1.8), 1.0, P_PODIO, 0, 0);
			}
			case CINTURAO -> {
				// Perto do campeão; o foco acompanha a altura do cinturão e, sem ela,
				// fica nos olhos dele.
				double u = suave((t - 3700.0) / 1800.0);
				double[] k = p.campeao();
				double h = p.olhosDoCampeao();
				double[] olho = soma(soma(cima(k, lerp(2.0, 2.2, u)), f, lerp(4.0, 2.7, u)), s, lerp(1.2, 0.7, u));
				double cint = CerimoniaLinha.alturaCinturao(t);
				// Focus height is 0.95 + cint·0.55, held between 0.95 and eye height + 0.6. For
				// example, cint = 1 with h = 1.62 gives 1.5.
				double[] foco = cima(k, Double.isNaN(cint) ? h : Math.max(0.95, Math.min(h + 0.6, 0.95 + cint * 0.55)));
				yield new IntroPlanos.Plano(olho, foco, 0.9, P_CINTURAO, 0, 0);
			}
			case EXPLOSAO -> {
				// Tremor curto que decai até zero.
				double u = (t - 5500.0) / 500.0;
				double[] k = p.campeao();
				double[] olho = soma(soma(cima(k, 0.9), f, 2.3), s, 0.6);
				// u runs from 0 to 1 over 5500–6000 ms. The shake is 2.2·(1−u)², which is 0.55 at
				// u = 0.5 and 0 at the end.
				yield new IntroPlanos.Plano(olho, cima(k, 1.6), 0.95, P_EXPLOSAO, 0, 2.2 * (1 - u) * (1 - u) * mov);
			}
			case FOGOS -> {
				// De baixo para cima, com o foco subindo para os fogos.
				double u = suave((t - 6000.0) / 2000.0);
				double[] olho = soma(cima(c, 1.0), f, lerp(11.5, 10.5, u * mov));
				yield new IntroPlanos.Plano(olho, cima(c, lerp(5.5, 6.5, u)), 1.0, P_FOGOS, 0, 0);
			}
			case CARTAO -> {
				// Frontal, deslizando de leve de um lado para o outro.
				double u = suave((t - 8000.0) / 2000.0);
				double d = Math.max(6.5, lente.distancia(larg, 1.0, 1.6));
				double[] olho = soma(soma(cima(c, 2.4), f, d), s, lerp(0.5, -0.5, u) * mov);
				yield new IntroPlanos.Plano(olho, cima(c, 1.7), 1.0, P_CARTAO, 0, 0);
			}
			// A time outside every segment yields null.
			default -> null;
		};
	}

	private static double[] soma(double[] p, double[] d, double k) {
		return new double[]{p[0] + d[0] * k, p[1] + d[1] * k, p[2] + d[2] * k};
	}

	private static double[] cima(double[] p, double h) { return new double[]{p[0], p[1] + h, p[2]}; }

	private static double suave(double x) {
		x = Math.max(0.0, Math.min(1.0, x));
		// Smoothstep on the clamped input: 0 and 1 at the ends with zero slope, and 0.5 at 0.5.
		return x * x * (3 - 2 * x);
	}

	private static double lerp(double a, double b, double k) { return a + (b - a) * k; }
}
