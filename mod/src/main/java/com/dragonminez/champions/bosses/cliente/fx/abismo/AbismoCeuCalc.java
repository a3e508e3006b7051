package com.dragonminez.champions.bosses.cliente.fx.abismo;

/**
 * Cálculo puro (sem Minecraft) do céu do abismo: cor de fundo em ruído fbm, veios perto do disco
 * {@link #SOL}, faixa próxima do horizonte, trincas e raios.
 */
public final class AbismoCeuCalc {

	private AbismoCeuCalc() {}

	/** Direção unitária do centro do disco. */
	public static final float[] SOL = norm(new float[]{-0.035f, 0.335f, -1f});
	/** Raio angular do disco (radianos). */
	public static final double R_DISCO = 0.135;

	private static float[] norm(float[] v) {
		float n = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		return new float[]{v[0] / n, v[1] / n, v[2] / n};
	}

	private static double fr(double x) { return x - Math.floor(x); }

	// value noise 3D (trilinear sobre hash) + fbm
	static double hb(double x, double y, double z) {
		x = fr(x * 0.3183099 + 0.1) * 17.0; y = fr(y * 0.3183099 + 0.1) * 17.0; z = fr(z * 0.3183099 + 0.1) * 17.0;
		// Deterministic hash in [0,1) for a lattice point, with the same result for the same
		// input.
		return fr(x * y * z * (x + y + z));
	}
	static double vn(double x, double y, double z) {
		double ix = Math.floor(x), iy = Math.floor(y), iz = Math.floor(z);
		double fx = x - ix, fy = y - iy, fz = z - iz;
		// Smoothstep weights make the noise continuous in slope across cell borders.
		fx = fx * fx * (3 - 2 * fx); fy = fy * fy * (3 - 2 * fy); fz = fz * fz * (3 - 2 * fz);
		double n000 = hb(ix, iy, iz);         double n100 = hb(ix + 1, iy, iz);
		double n010 = hb(ix, iy + 1, iz);     double n110 = hb(ix + 1, iy + 1, iz);
		double n001 = hb(ix, iy, iz + 1);     double n101 = hb(ix + 1, iy, iz + 1);
		double n011 = hb(ix, iy + 1, iz + 1); double n111 = hb(ix + 1, iy + 1, iz + 1);
		return lerp(lerp(lerp(n000, n100, fx), lerp(n010, n110, fx), fy),
				lerp(lerp(n001, n101, fx), lerp(n011, n111, fx), fy), fz);
	}
	private static double lerp(double a, double b, double k) { return a + (b - a) * k; }
	static double fbmN(double x, double y, double z, int n) {
		double s = 0, a = 0.5;
		// Amplitudes halve each octave, so the result lies in [0, 1 - 2^-n): below 0.96875 for n=5
		// and below 0.875 for n=3. The offsets keep octave lattices from lining up.
		for (int i = 0; i < n; i++, x = x * 2.03 + 1.7, y = y * 2.03 + 9.2, z = z * 2.03 + 3.1, a *= 0.5) s += a * vn(x, y, z);
		return s;
	}
	private static double ss(double a, double b, double x) {
		// Requires a != b. Every caller passes distinct constants.
		double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
		return t * t * (3 - 2 * t);
	}

	/** Cor do céu numa direção unitária {@code (dx,dy,dz)}, em RGB linear, escrita em {@code out}. */
	public static void corBase(double dx, double dy, double dz, double[] out) {
		// nebulosa: fbm com distorção de domínio
		double n1 = fbmN(dx * 1.7, dy * 1.7, dz * 1.7, 5);
		// Domain warp: n1 shifts where n2 is sampled, and n2 shifts n3.
		double n2 = fbmN(dx * 3.9 + n1 * 1.5, dy * 3.9 + n1 * 1.5, dz * 3.9 + n1 * 1.5, 5);
		double n3 = fbmN(dx * 11 + n2 * 2.2, dy * 11 + n2 * 2.2, dz * 11 + n2 * 2.2, 3);
		// fundo azul-escuro, com nuvens mais claras
		double r = 0.0016, g = 0.0009, b = 0.0048;
		double k = ss(0.42, 0.80, n2);
		double m = ss(0.30, 0.74, n1);
		r += (0.004 + 0.020 * k) * m;
		g += (0.002 + 0.009 * k) * m;
		b += (0.014 + 0.061 * k) * m;
		// distância angular até o disco
		double cs = Math.max(-1, Math.min(1, dx * SOL[0] + dy * SOL[1] + dz * SOL[2]));
		double a = Math.acos(cs);
		// perto is 1 inside the disc and falls by a factor of e every 0.42 rad beyond its edge.
		double perto = Math.exp(-Math.max(a - R_DISCO, 0) / 0.42);
		// veios, mais fortes perto do disco
		double vei = Math.pow(1 - Math.abs(2 * n3 - 1), 12.0) * ss(0.46, 0.72, n1) * (0.03 + 0.20 * perto);
		r += vei * 0.20; g += vei * 0.13; b += vei * 0.62;
		// faixa junto ao horizonte
		double fx = Math.exp(-Math.abs(dy + 0.060) * 6.5) * (0.55 + 0.45 * n1);
		r += fx * 0.028; g += fx * 0.017; b += fx * 0.062;
		out[0] = r; out[1] = g; out[2] = b;
	}

	/** Linear -> sRGB em 8 bits. */
	public static int gama8(double linear) {
		// sRGB transfer with inputs clamped to 0..1, so out-of-range values give 0 or 255.
		double c = linear <= 0 ? 0 : linear >= 1 ? 1 : linear <= 0.0031308 ? linear * 12.92
				: 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
		return (int) Math.round(c * 255.0);
	}

	/**
	 * Textura {@code w x h} do céu em projeção equirretangular (i = longitude, j = latitude):
	 * alfa = trinca, RGB = cor base em sRGB, empacotado como ABGR.
	 */
	public static int[] gerarBase(int w, int h) {
		int[] out = new int[w * h];
		double[] cor = new double[3];
		for (int j = 0; j < h; j++) {
			// j + 0.5 samples pixel centres. j = 0 is near latitude -π/2, the downward direction.
			double lat = (((j + 0.5) / h) - 0.5) * Math.PI, cl = Math.cos(lat), y = Math.sin(lat);
			for (int i = 0; i < w; i++) {
				double lon = (((i + 0.5) / w) - 0.5) * Math.PI * 2.0;
				double dx = cl * Math.cos(lon), dz = cl * Math.sin(lon);
				corBase(dx, y, dz, cor);
				double tr = trinca(dx, y, dz);
				int B = gama8(cor[2]);
				// Packs alpha = trinca in bits 24..31, then blue, green, and red in the low byte.
				// With trinca 1 the int is negative, and that is expected.
				out[i + j * w] = (((int) Math.round(tr * 255.0)) << 24) | (B << 16) | (gama8(cor[1]) << 8) | gama8(cor[0]);
			}
		}
		return out;
	}

	/** Intensidade da trinca (0..1) numa direção: linhas finas de ruído, mascaradas por um fbm largo. */
	public static double trinca(double dx, double dy, double dz) {
		double n = fbmN(dx * 3.1 + 11.3, dy * 3.1 + 4.7, dz * 3.1 + 7.9, 3);
		double m = fbmN(dx * 1.4 + 2.1, dy * 1.4 + 9.3, dz * 1.4 + 5.5, 2);
		// The power 40 thins the lines sharply. The wide fbm m hides them in large areas.
		return Math.pow(1 - Math.min(1, Math.abs(2 * n - 1) * 1.0), 40.0) * ss(0.38, 0.62, m);
	}

	/**
	 * Intensidade (0..1) dos raios num ângulo {@code ang} no instante {@code t}: soma de três fbm em
	 * escalas crescentes.
	 */
	public static double raios(double ang, double t) {
		double s = 0;
		double c = Math.cos(ang), si = Math.sin(ang);
		for (int i = 0; i < 3; i++) {
			// Each term is below 0.875, so the sum is below 2.625. t * 0.030 makes the pattern
			// drift slowly.
			s += fbmN(c * (3 + i * 4), si * (3 + i * 4), t * 0.030 + i * 7.0, 3);
		}
		// Only sums above 0.90 show, reaching full strength at 2.05.
		return ss(0.90, 2.05, s);
	}
}
