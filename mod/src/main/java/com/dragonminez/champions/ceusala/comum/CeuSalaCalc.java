/*
 * Computes a procedural sky dome from a CeuSalaPerfil: sky colour for each view direction, sun and
 * moon sprites, clouds, stars, fog colour and distances, and a planet seen from above. Callers
 * build one Ctx per profile, which caches the sun direction, planet geometry and spline tangents,
 * then pass it to corDomo, nuvem, estrelaVisivel and corNevoa for each sample. corDomo stacks the
 * elevation gradient, horizon band, anti-sun glow, sun halo, Milky Way and planet, then compresses
 * each channel with joelho. The star table, clouds, planet surface and moon texture all use the
 * same hashed value noise, so a given salt always gives the same pattern.
 */
package com.dragonminez.champions.ceusala.comum;

import java.util.ArrayList;
import java.util.List;

public final class CeuSalaCalc {
	private CeuSalaCalc() {}

	static final float GRAU = 0.017453292f;

	public static final float NUVEM_EL0 = -2f;

	public static final float NUVEM_EL1 = 42f;

	/**
	 * Writes a unit vector: azimuth 0 at elevation 0 gives (0, 0, 1), and azimuth 90 gives (-1, 0,
	 * 0); y is the sine of the elevation.
	 */
	public static void dir(float azDeg, float elDeg, float[] o) {
		double len = Math.cos(elDeg * GRAU);
		o[0] = (float) (-Math.sin(azDeg * GRAU) * len);
		o[1] = (float) Math.sin(elDeg * GRAU);
		o[2] = (float) (Math.cos(azDeg * GRAU) * len);
	}

	public static float[] dir(float azDeg, float elDeg) {
		float[] d = new float[3];
		dir(azDeg, elDeg, d);
		return d;
	}

	/**
	 * Inverse of dir on the horizontal plane, folded into [0, 360): dx = -1, dz = 0 gives atan2(1,
	 * 0) = 90.
	 */
	public static float azimute(float dx, float dz) {
		float deg = (float) Math.toDegrees(Math.atan2(-dx, dz));
		return deg < 0 ? deg + 360f : deg;
	}

	/**
	 * Fills o[0..2] with the negated horizontal vector h = (dz, 0, -dx) normalised, and o[3..5]
	 * with the cross product of the direction and h. A straight up or down direction has no
	 * horizontal part, so h falls back to (1, 0, 0) instead of dividing by zero.
	 */
	public static void eixos(float dx, float dy, float dz, float[] o) {
		float hx = dz, hz = -dx;
		float hl = (float) Math.sqrt(hx * hx + hz * hz);
		if (hl < 1.0e-4f) {
			hx = 1; hz = 0; hl = 1;
		}
		hx /= hl; hz /= hl;
		float rx = dy * hz - dz * 0;
		float ry = dz * hx - dx * hz;
		float rz = dx * 0 - dy * hx;

		o[0] = -hx;  o[1] = -0f;  o[2] = -hz;
		o[3] = rx;  o[4] = ry; o[5] = rz;
	}

	/**
	 * Maps v in [0, 1] to elevation in [-90, 90] with a 5/3 power, which spends more of v near the
	 * horizon: v = 0.75 gives u = 0.5, 0.5^(5/3) ≈ 0.315, so about 28.3 degrees.
	 */
	public static float elevacaoDoV(float v) {
		float u = v * 2f - 1f;
		double w = 1.6666666666666667;
		return Math.signum(u) * 90f * (float) Math.pow(Math.abs(u), w);
	}

	/**
	 * Inverse of elevacaoDoV, using the 0.6 power: 28.3 degrees gives 0.315^0.6 ≈ 0.5, so v =
	 * 0.75. Elevations beyond ±90 clamp to v = 0 or 1.
	 */
	public static float vDaElevacao(float elDeg) {
		float raiz = Math.signum(elDeg) * (float) Math.pow(Math.min(1f, Math.abs(elDeg) / 90f), 0.6);
		return 0.5f + 0.5f * raiz;
	}

	/**
	 * Interpolates each colour channel across the five profile colours placed at the PARADAS
	 * elevations. It recomputes tangents on every call, whereas corDomo reads them from Ctx.
	 */
	public static void gradiente(CeuSalaPerfil p, float h, float[] o) {
		float[][] byCh = {
				p.baixo, p.horizonte, p.meio, p.alto, p.zenite
		};
		for (int c = 0; c < 3; c++) {
			float[] ys = { byCh[0][c], byCh[1][c], byCh[2][c], byCh[3][c], byCh[4][c] };
			o[c] = monotona(PARADAS, ys, h);
		}
	}

	static float monotona(float[] xs, float[] ys, float x) {
		float[] m = new float[xs.length];
		tangentes(xs, ys, m);
		return hermite(xs, ys, m, x);
	}

	// Monotone cubic (Fritsch-Carlson) tangents with flat ends.
	static void tangentes(float[] xs, float[] ys, float[] m) {
		int n = xs.length;
		float[] d = new float[n - 1];
		for (int k = 0; k < n - 1; k++) d[k] = (ys[k + 1] - ys[k]) / (xs[k + 1] - xs[k]);

		m[0] = 0; m[n - 1] = 0;
		for (int k = 1; k < n - 1; k++) {
			m[k] = (d[k - 1] * d[k] <= 0) ? 0f : (d[k - 1] + d[k]) * 0.5f;
		}
		for (int k = 0; k < n - 1; k++) {
			if (d[k] == 0f) { m[k] = 0f; m[k + 1] = 0f; continue; }
			float a = m[k] / d[k], b = m[k + 1] / d[k];
			float s = a * a + b * b;
			if (s > 9f) {
				float t = 3f / (float) Math.sqrt(s);
				m[k] = t * a * d[k];
				m[k + 1] = t * b * d[k];
			}
		}
	}

	/**
	 * Values outside the xs range clamp to the end values. The scan finds the segment holding x:
	 * with PARADAS and x = 5, k stops at 1 (0 to 10) and t = 0.5.
	 */
	static float hermite(float[] xs, float[] ys, float[] m, float x) {
		int n = xs.length;
		if (x <= xs[0]) return ys[0];
		if (x >= xs[n - 1]) return ys[n - 1];
		int k = 0;
		while (k < n - 2 && x > xs[k + 1]) k++;
		float h = xs[k + 1] - xs[k];
		float t = (x - xs[k]) / h, t2 = t * t, t3 = t2 * t;
		return (2 * t3 - 3 * t2 + 1) * ys[k] + (t3 - 2 * t2 + t) * h * m[k]
				+ (-2 * t3 + 3 * t2) * ys[k + 1] + (t3 - t2) * h * m[k + 1];
	}

	public static final int TEX_BRILHO = 0;

	public static final int TEX_SOL = 1;

	public static final int TEX_LUA = 2;

	/**
	 * Equal to 100; sprite sizes are expressed at this sky radius.
	 */
	public static final float RAIO_CEU = 900f / 9f;

	/**
	 * A sprite placed along direction (x, y, z) with half-size meio and texture index tex. The
	 * flag is true for the sun and every halo, and false for moon discs.
	 */
	public record Astro(float x, float y, float z, float s, float meio,
						int tex, float[] cor, float alfa, boolean soma) {}

	/**
	 * Lists sun sprites first, then moons, in profile order. Each halo draws before its disc.
	 */
	public static List<Astro> astros(CeuSalaPerfil p) {
		List<Astro> out = new ArrayList<>();
		// The sun is dropped when it is nearly invisible, or when a dominant planet (planetaK >
		// 0.5) hides it fully below the limb.
		if (p.solK > 0.002f && !(p.planetaK > 0.5f && p.solElevacao < -p.limbo - p.solTamanho * 0.5f)) {
			float[] s = dir(p.solAzimute, p.solElevacao);
			// Half-size from the angular size at RAIO_CEU. Dividing by 0.92 lets the disc that
			// disco and lua end at 0.92 of the sprite radius cover that angle.
			float esc = (float) Math.tan(p.solTamanho * 0.5f * GRAU) * RAIO_CEU / 0.92f;
			float dd = 0.99f;
			out.add(new Astro(s[0], s[1], s[2], dd, esc * 5.5f, TEX_BRILHO, p.solHaloCor, p.solK * Math.min(1f, 0.16f + 0.16f * p.solHalo), true));
			out.add(new Astro(s[0], s[1], s[2], dd, esc * 2.2f, TEX_BRILHO, p.solHaloCor, p.solK * 0.28f, true));
			out.add(new Astro(s[0], s[1], s[2], dd, esc, TEX_SOL, p.solCor, p.solK, true));
		}
		for (CeuSalaPerfil.Lua l : p.luas) {
			if (l.k <= 0.002f) continue;
			float[] s = dir(l.azimute, l.elevacao);
			float esc = (float) Math.tan(l.tamanho * 0.5f * GRAU) * RAIO_CEU / 0.92f;
			if (l.halo > 0)
				out.add(new Astro(s[0], s[1], s[2], 0.99f, esc * 4.5f,
						TEX_BRILHO, l.cor, l.k * Math.min(1f, l.halo * 0.5f), true));
			out.add(new Astro(s[0], s[1], s[2], 0.99f, esc, TEX_LUA, l.cor, l.k, false));
		}
		return out;
	}

	static final float[] PARADAS = { -20f, 0f, 10f, 34f, 90f };

	/**
	 * Adds to o rather than overwriting it, so the caller must seed o. Without a profile, or with
	 * paredeScale not above zero (NaN included), o is left alone. The baseline g is taken away:
	 * topoScale 1 gives fundo 1, and topoScale 0 gives 0.35.
	 */
	public static void luz(CeuSalaPerfil p, float paredeScale, float topoScale, float k, float[] o) {
		if (!(paredeScale > 0) || p == null) return;
		final float GOLD = 0.96f;
		float fundo = topoScale + (1f - topoScale) * 0.35f;
		float[] g = { fundo * k * GOLD, fundo * k * GOLD, k * GOLD };
		for (int c = 0; c < 3; c++) {
			o[c] += (p.luzCor[c] * p.luzCeu * k * GOLD - g[c]) * Math.min(1f, paredeScale);
		}
	}

	// Soft knee: linear up to 0.8, then eases towards 1.
	public static float joelho(float v) {
		// Non-positive and NaN inputs give 0. The slope is 1 on both sides of 0.8: v = 1 gives 0.8
		// + 0.2 × (1 − e⁻¹) ≈ 0.926, and nothing goes past 1.
		if (!(v > 0)) return 0;
		final float T = 0.8f, SPAN = 0.2f;
		if (v <= T) return v;
		return T + SPAN * (1f - (float) Math.exp(-(v - T) / SPAN));
	}

	/**
	 * Gaussian falloff for a point sprite at normalised radius t, faded to exactly 0 between 0.75
	 * and 1.
	 */
	public static float ponto(float t) {
		if (t >= 1f) return 0;
		return (float) Math.exp(-t * t * 9.0) * (1f - suave(0.75f, 1f, t));
	}

	public static float brilho(float t) {
		if (t >= 1f) return 0;
		// The offset and scale make the curve 1 at t = 0 and 0 at t = 1: 1/(1 + 38) minus the
		// offset is zero.
		return Math.max(0, (1f / (1f + t * t * 38f) - 0.025641026f) * 1.0263158f) * (1f - suave(0.6f, 1f, t));
	}

	public static void disco(float t, int texel, float[] o) {
		// The edge softens over about 2.2 texels of a texture texel pixels wide. Shading runs from
		// 1 at the centre down to 0.9 at the rim, following the sphere height z.
		float w = 2.2f / texel;
		float a = 1f - suave(0.92f - w, 0.92f, t);
		float q = Math.min(1f, t / 0.92f);
		float z = (float) Math.sqrt(Math.max(0f, 1f - q * q));
		float shade = 0.9f + 0.1f * z;
		o[0] = shade;
		o[1] = shade;
		o[2] = shade;
		o[3] = a;
	}

	public static void corDomo(Ctx ctx, float dx, float dy, float dz, float[] o) {
		final CeuSalaPerfil p = ctx.p;
		// h is the elevation in degrees. dy is clamped because asin returns NaN outside [-1, 1].
		final float h = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, dy))));
		float r = hermite(PARADAS, ctx.ys[0], ctx.tg[0], h);
		float g = hermite(PARADAS, ctx.ys[1], ctx.tg[1], h);
		float b = hermite(PARADAS, ctx.ys[2], ctx.tg[2], h);

		float hl = (float) Math.sqrt(dx * dx + dz * dz);
		// Cosine of the horizontal angle between the view and the sun's azimuth: 1 facing the sun,
		// -1 facing away.
		float sd = hl < 1.0e-4f ? 0f : (dx * ctx.solHx + dz * ctx.solHz) / hl;

		if (p.banda > 0) {
			float br = p.bandaFoco <= 0 ? 1f : (float) Math.pow(Math.max(0f, 0.5f * (1f + sd)), p.bandaFoco);
			// The horizon band is a Gaussian in elevation, narrower below the horizon (0.45 of the
			// width). bandaFoco pulls it toward the sun's side.
			float sigma = h >= 0 ? p.bandaAltura : p.bandaAltura * 0.45f;
			float sh = h / sigma;
			float j = p.banda * br * (float) Math.exp(-(sh * sh));
			r += p.bandaCor[0] * j;
			g += p.bandaCor[1] * j;
			b += p.bandaCor[2] * j;
		}

		if (p.anti > 0) {
			// opp grows from 0 facing the sun to 1 facing away. The glow peaks 8 degrees up, and
			// the sky near 1.5 degrees is darkened by up to 35%.
			float opp = 0.5f * (1f - sd);
			opp *= opp;
			float al = (h - 8f) / 7f;
			float aa = (h - 1.5f) / 3f;
			float antiJ = p.anti * opp * (float) Math.exp(-(al * al));
			float antiResv = 1f - 0.35f * p.anti * opp * (float) Math.exp(-(aa * aa));
			r = r * antiResv + p.antiCor[0] * antiJ;
			g = g * antiResv + p.antiCor[1] * antiJ;
			b = b * antiResv + p.antiCor[2] * antiJ;
		}

		// Two exponential lobes in angular distance from the sun, a tight one and one four times
		// wider. With no planet they fade out below the horizon.
		if (p.solK > 0 && p.solHalo > 0) {
			float dang = (float) Math.toDegrees(Math.acos(Math.max(-1f,
					Math.min(1f, dx * ctx.sol[0] + dy * ctx.sol[1] + dz * ctx.sol[2]))));
			float sL = Math.max(0.5f, p.solHaloLargura);
			float halo = p.solK * p.solHalo * (0.32f * (float) Math.exp(-dang / sL)
					+ 0.22f * (float) Math.exp(-dang / (4f * sL)));
			if (h < 0 && p.planetaK <= 0) halo *= (float) Math.exp(h / 2.5f);
			r += p.solHaloCor[0] * halo;
			g += p.solHaloCor[1] * halo;
			b += p.solHaloCor[2] * halo;
		}

		if (p.viaLactea > 0) {
			float cm = dx * ctx.mw[0] + dy * ctx.mw[1] + dz * ctx.mw[2];
			// The Milky Way shows only against dark sky: mwFundo falls to 0 once weighted
			// luminance reaches 1/6. cm is the distance from the plane normal to the fixed axis
			// mw, so the core is a narrow band around a great circle.
			float mwFundo = Math.max(0f, 1f - (0.3f * r + 0.55f * g + 0.15f * b) * 6f);
			if (mwFundo > 0) {
				float nv = (float) (0.55 + 0.45 * fbm3(dx * 4.0, dy * 4.0, dz * 4.0, 4, 71));
				float cl = (float) Math.max(0.0, fbm3(dx * 9.0 + 3.0, dy * 9.0, dz * 9.0, 3, 73));
				float mwCore = (float) Math.exp(-(cm / 0.11f) * (cm / 0.11f));
				float mwAura = (float) Math.exp(-(cm / 0.3f) * (cm / 0.3f));
				float mwj = p.viaLactea * mwFundo * mwCore * nv * (1f - 0.55f * cl) * 0.11f
						+ p.viaLactea * mwFundo * mwAura * 0.025f;
				r += mwj * 0.8f;
				g += mwj * 0.84f;
				b += mwj * 1.0f;
			}
		}

		if (p.planetaK > 0) {
			float[] pc = new float[3];
			boolean back = planeta(ctx, dx, dy, dz, h, pc);
			float pk = p.planetaK;
			// Rays that hit the surface replace the sky by planetaK. Rim glow is added on top.
			if (back) {
				r += (pc[0] - r) * pk; g += (pc[1] - g) * pk; b += (pc[2] - b) * pk;
			} else {
				r += pc[0] * pk; g += pc[1] * pk; b += pc[2] * pk;
			}
		}

		// Each channel is compressed separately, so bright overlaps stay below 1.
		o[0] = joelho(r); o[1] = joelho(g); o[2] = joelho(b);
	}

	// Returns true when the ray hits the planet surface, false for the atmosphere rim above the limb.
	static boolean planeta(Ctx ctx, float dx, float dy, float dz, float h, float[] o) {
		final CeuSalaPerfil p = ctx.p;
		final float D = ctx.distPlaneta;
		final float[] sun = ctx.sol;
		float hl = (float) Math.sqrt(dx * dx + dz * dz);
		float ux = hl < 1.0e-4f ? 1f : dx / hl, uz = hl < 1.0e-4f ? 0f : dz / hl;
		float cb = (float) Math.cos(p.limbo * GRAU), sb = ctx.limboSen;
		// m is the tangent length from the viewer to the limb. a is the sphere normal at the limb
		// point under this azimuth, so A measures how lit the limb is there.
		float m = (float) Math.sqrt(D * D - 1f);
		float ax = ux * cb * m;
		float ay = D - m * sb;
		float az = uz * cb * m;
		float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		float dy2n = ax / al * sun[0] + ay / al * sun[1] + az / al * sun[2];
		float A = suave(-0.28f, 0.35f, dy2n);
		float gix = 0.5f * (1f + (ux * ctx.solHx + uz * ctx.solHz));
		float glow = (float) Math.pow(Math.max(0f, gix), 6.0);

		// Directions at or above the limb see only atmosphere. Emission decays with a, the height
		// in degrees above the limb.
		if (dy >= -sb) {
			float a = h + p.limbo;
			float em = (float) Math.exp(-a / 0.9f) * 0.85f + (float) Math.exp(-a / 5f) * 0.1f;
			em *= 0.12f + 0.88f * A;
			float gl = glow * A * (float) Math.exp(-a / 2.2f) * 0.8f;
			o[0] = p.atmosfera[0] * em + 1.0f * gl;
			o[1] = p.atmosfera[1] * em + 0.62f * gl;
			o[2] = p.atmosfera[2] * em + 0.32f * gl;
			return false;
		}

		float bb = D * dy, cc = D * D - 1f;
		// Nearer root of the ray and sphere intersection. The max(0, …) keeps the root real for
		// rays grazing the limb.
		float t = -bb - (float) Math.sqrt(Math.max(0f, bb * bb - cc));
		float x = dx * t, y = D + dy * t, z = dz * t;
		float il = (float) Math.sqrt(x * x + y * y + z * z);
		float nx = x / il, ny = y / il, nz = z / il;

		float e = (float) fbm3(nx * 2.6 + 11.3, ny * 2.6, nz * 2.6 - 4.1, 5, 81);
		// A larger terraQuanto lowers the threshold, so more of the noise counts as land. The
		// ±0.035 band softens coastlines.
		float limiar = (0.5f - p.terraQuanto) * 0.9f;
		float land = suave(limiar - 0.035f, limiar + 0.035f, e);
		double warp = 0.6 * fbm3(nx * 3.0 + 2.0, ny * 3.0, nz * 3.0, 2, 83);
		float cl = suave(0.06f, 0.42f,
				(float) fbm3(nx * 5.5 + warp, ny * 5.5 - warp, nz * 5.5 + 7.0, 5, 85)) * 0.9f;

		float dn = nx * sun[0] + ny * sun[1] + nz * sun[2];
		float dayT = suave(-0.1f, 0.22f, dn);
		float lm = 0.16f + 0.84f * Math.max(0f, dn);

		float tR = p.oceano[0] + (p.terra[0] - p.oceano[0]) * land;
		float tG = p.oceano[1] + (p.terra[1] - p.oceano[1]) * land;
		float tB = p.oceano[2] + (p.terra[2] - p.oceano[2]) * land;
		tR += (p.nuvemPlaneta[0] - tR) * cl;
		tG += (p.nuvemPlaneta[1] - tG) * cl;
		tB += (p.nuvemPlaneta[2] - tB) * cl;
		float cd = dx * nx + dy * ny + dz * nz;
		// The view ray reflected about the normal. Its 70th power toward the sun gives a glint
		// limited to open, cloud-free ocean on the day side.
		float rx = dx - 2f * cd * nx, ry = dy - 2f * cd * ny, rz = dz - 2f * cd * nz;
		float spec = (float) Math.pow(Math.max(0f, rx * sun[0] + ry * sun[1] + rz * sun[2]), 70.0)
				* (1f - land) * (1f - cl) * 0.7f * dayT;
		tR = tR * lm + spec; tG = tG * lm + spec * 0.95f; tB = tB * lm + spec * 0.85f;

		float sR = p.ladoNoite[0] + (tR - p.ladoNoite[0]) * dayT;
		float sG = p.ladoNoite[1] + (tG - p.ladoNoite[1]) * dayT;
		float sB = p.ladoNoite[2] + (tB - p.ladoNoite[2]) * dayT;
		// cd is near -1 at the centre of the disc and near 0 at the limb, so conc thickens the
		// atmosphere tint toward the edge.
		float conc = (float) Math.pow(1f - Math.max(0f, -cd), 3.2f) * 0.9f;
		float atmLum = 0.15f + 0.95f * Math.max(dayT, A * 0.6f);

		float oR = sR + (p.atmosfera[0] * atmLum - sR) * conc;
		float oG = sG + (p.atmosfera[1] * atmLum - sG) * conc;
		float oB = sB + (p.atmosfera[2] * atmLum - sB) * conc;

		float gl = glow * A * conc * 0.6f;
		o[0] = oR + gl; o[1] = oG + gl * 0.6f; o[2] = oB + gl * 0.3f;
		return true;
	}

	/**
	 * Returns cloud alpha in [0, 1] and writes the cloud colour to o. Clouds fade in between -1.5
	 * and 1.5 degrees, and fade out between 1.3 and 3.2 times the cloud top, which is at least 1
	 * degree.
	 */
	public static float nuvem(Ctx ctx, float azDeg, float elDeg, float[] o) {
		CeuSalaPerfil p = ctx.p;
		if (p.nuvens <= 0) { o[0] = o[1] = o[2] = 0; return 0; }
		float top = Math.max(1f, p.nuvensAltura);
		float band = suave(-1.5f, 1.5f, elDeg) * (1f - suave(top * 1.3f, top * 3.2f, elDeg));
		if (band <= 0) { o[0] = p.nuvemSombra[0]; o[1] = p.nuvemSombra[1]; o[2] = p.nuvemSombra[2]; return 0; }
		double r = 3.2;
		// Noise is sampled on a cylinder of radius 3.2 built from cos and sin of the azimuth, so
		// the pattern joins up at 0 and 360 degrees.
		double hx = Math.cos(azDeg * GRAU) * r, hz = Math.sin(azDeg * GRAU) * r;
		double vy = elDeg * 0.21;
		double warp = fbm3(hx * 0.7 + 5, hz * 0.7, vy * 0.5, 2, 91) * 0.8;
		float n = (float) (0.5 + 0.5 * fbm3(hx + warp, hz - warp, vy, 5, 93));
		// Higher coverage lowers the threshold. nuvens = 0.6 gives thr = 0.4, so noise from 0.28
		// to 0.70 ramps alpha up.
		float thr = 1f - p.nuvens;
		float a = suave(thr - 0.12f, thr + 0.30f, n) * band * 0.92f;
		float[] dv = dir(azDeg, elDeg);
		float dl = (float) Math.sqrt(dv[0] * dv[0] + dv[2] * dv[2]);
		float sd = dl < 1.0e-4f ? 0f : (dv[0] * ctx.solHx + dv[2] * ctx.solHz) / dl;
		// Clouds facing the sun use the lit colour more. Without a sun, lit is fixed at 0.65.
		float lit = 0.3f + 0.7f * (p.solK > 0 ? (float) Math.pow(0.5f * (1f + sd), 2.0) * p.solK : 0.5f);
		float shade = Math.max(0f, Math.min(1f, (n - 0.5f) * 1.6f));
		float cr = p.nuvemSombra[0] + (p.nuvemCor[0] - p.nuvemSombra[0]) * lit;
		float cg = p.nuvemSombra[1] + (p.nuvemCor[1] - p.nuvemSombra[1]) * lit;
		float cb = p.nuvemSombra[2] + (p.nuvemCor[2] - p.nuvemSombra[2]) * lit;
		cr += (p.nuvemSombra[0] - cr) * shade * 0.35f;
		cg += (p.nuvemSombra[1] - cg) * shade * 0.35f;
		cb += (p.nuvemSombra[2] - cb) * shade * 0.35f;
		o[0] = joelho(cr); o[1] = joelho(cg); o[2] = joelho(cb);
		return Math.max(0f, Math.min(1f, a));
	}

	public static float meioEstrela(int i) {
		// Star size in degrees becomes a sprite half-size at RAIO_CEU: 0.1 degrees gives 0.1 ×
		// 0.01745 × 100 × 2.2 ≈ 0.38.
		return ESTRELAS[i][3] * GRAU * RAIO_CEU * 2.2f;
	}

	public static void corEstrela(int i, float[] o) {
		float t = ESTRELAS[i][5];
		// Class 2 (kd > 0.86, about 14% of stars) is warm, class 1 (about 20%) bluish, and the
		// rest near white.
		if (t >= 2f) { o[0] = 1f; o[1] = 0.80f; o[2] = 0.56f; }
		else if (t >= 1f) { o[0] = 0.76f; o[1] = 0.84f; o[2] = 1.0f; }
		else { o[0] = 0.96f; o[1] = 0.96f; o[2] = 1.0f; }
	}

	public static float pisca(int i, double tempo, float esint) {
		float ph = ESTRELAS[i][6];
		double sp = 1.3 + 2.4 * h01(i, 17);
		// Each star's speed, between 1.3 and 3.7 per unit of tempo, comes from its own hash. The
		// result stays in [1 − esint, 1].
		return 1f - esint * 0.5f * (1f + (float) Math.sin(tempo * sp + ph));
	}

	// Star alpha: fades out against bright sky and near the horizon (or the planet limb).
	public static float estrelaVisivel(Ctx ctx, int i, float[] o) {
		CeuSalaPerfil p = ctx.p;
		// p.estrelas is a count; only that many entries from the front of the table are drawn. As
		// a side effect, corDomo leaves the sky colour at the star in o.
		if (i >= Math.round(p.estrelas)) return 0;
		float[] e = ESTRELAS[i];
		float el = (float) Math.toDegrees(Math.asin(e[1]));
		// With a planet, stars cut off just above the limb instead of 1.5 degrees above the
		// horizon. They then fade in over the next 4 degrees.
		float minEl = p.planetaK > 0.5f ? -p.limbo + 0.8f : 1.5f;
		if (el < minEl) return 0;
		corDomo(ctx, e[0], e[1], e[2], o);
		float lum = 0.3f * o[0] + 0.55f * o[1] + 0.15f * o[2];
		return Math.max(0f, Math.min(1f,
				(1f - suave(0.05f, 0.34f, lum)) * suave(minEl, minEl + 4f, el) * p.estrelasBrilho * e[4]));
	}

	public static void corNevoa(Ctx ctx, float azDeg, float[] o) {
		// Samples the sky 2 degrees above the horizon at this azimuth, then blends it toward the
		// fog colour.
		float[] d = dir(azDeg, 2f);
		corDomo(ctx, d[0], d[1], d[2], o);
		float mistura = ctx.p.nevoaMistura;
		for (int c = 0; c < 3; c++) {
			o[c] += (ctx.p.nevoaCor[c] - o[c]) * mistura;
		}
	}

	public static float nevoaPerto(CeuSalaPerfil p, float mistura, float atual, float escala) {
		// Never raises the distance. It moves atual toward min(atual, nevoaPerto × escala): with
		// atual 20, target 8 and mistura 0.5, the result is 14.
		return atual + (Math.min(atual, p.nevoaPerto * escala) - atual) * mistura;
	}

	public static float nevoaLonge(CeuSalaPerfil p, float mistura, float atual) {
		// The target is a fraction of the current distance rather than a fixed one.
		return atual + (Math.min(atual, p.nevoaLonge * atual) - atual) * mistura;
	}

	/**
	 * Per-profile cache. Profile fields are still read live through p, but sun vectors, limb
	 * values, gradient stops and tangents are copied at construction, so a new Ctx is needed after
	 * those profile values change.
	 */
	public static final class Ctx {
		public final CeuSalaPerfil p;

		final float[] sol = new float[3];

		final float solHx, solHz, solHl;

		final float[] mw = new float[3];

		final float limboSen, distPlaneta;

		final float[][] ys = new float[3][5];

		final float[][] tg = new float[3][5];
		public Ctx(CeuSalaPerfil p) {
			this.p = p;
			dir(p.solAzimute, p.solElevacao, sol);
			float hl = (float) Math.sqrt(sol[0] * sol[0] + sol[2] * sol[2]);
			// With the sun at zenith or nadir, the horizontal direction comes from the sun's
			// azimuth instead of dividing by zero.
			if (hl < 1.0e-4f) { float[] h = dir(p.solAzimute, 0); solHx = h[0]; solHz = h[2]; solHl = 1; }
			else { solHx = sol[0] / hl; solHz = sol[2] / hl; solHl = 1; }
			float[] w = new float[]{ 0.32f, 0.55f, -0.77f };
			float wl = (float) Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
			mw[0] = w[0] / wl; mw[1] = w[1] / wl; mw[2] = w[2] / wl;
			limboSen = (float) Math.sin(p.limbo * GRAU);
			distPlaneta = 1f / (float) Math.cos(p.limbo * GRAU);
			float[][] byCh = { p.baixo, p.horizonte, p.meio, p.alto, p.zenite };
			for (int c = 0; c < 3; c++) {
				for (int i = 0; i < 5; i++) ys[c][i] = byCh[i][c];
				tangentes(PARADAS, ys[c], tg[c]);
			}
		}
	}

	/**
	 * Smoothstep clamped to [0, 1]. When a equals b it becomes a hard step at a, which avoids
	 * dividing by zero.
	 */
	static float suave(float a, float b, float x) {
		if (b == a) return x < a ? 0f : 1f;
		float t = (x - a) / (b - a);
		t = t < 0 ? 0 : (t > 1 ? 1 : t);
		return t * t * (3f - 2f * t);
	}

	// 64-bit integer mix; result in [0, 1).
	static double hash(long seed, int salt) {
		// The int salt widens to long before multiplying. The result keeps the top 53 bits,
		// divided by 2^53.
		long z = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
		z = (z ^ (z >>> 31)) * 0x94D049BB133111EBL;
		z = (z ^ (z >>> 29)) * 0xBF58476D1CE4E5B9L;
		z = z ^ (z >>> 32);

		return (z >>> 11) / 9007199254740992.0;
	}

	public static final float[][] ESTRELAS = new float[4000][];

	// Each star: x, y, z, size, brightness, colour class, twinkle phase.
	static {
		// Uniform z with a uniform angle spreads the stars evenly over the sphere. The 2.6 power
		// makes most stars dim and small.
		for (int i = 0; i < ESTRELAS.length; i++) {
			double z = h01(i, 11) * 2.0 - 1.0, a = h01(i, 12) * Math.PI * 2.0, rr = Math.sqrt(1.0 - z * z);
			double w = Math.pow(h01(i, 13), 2.6);
			float m = (float) (0.045 + 0.10 * Math.pow(h01(i, 14), 3.0) + 0.05 * w);
			double kd = h01(i, 15);
			ESTRELAS[i] = new float[]{
					(float) (rr * Math.cos(a)), (float) z, (float) (rr * Math.sin(a)),
					m,
					(float) (0.22 + 0.78 * w),
					kd > 0.86 ? 2f : (kd > 0.66 ? 1f : 0f),
					(float) (h01(i, 16) * Math.PI * 2.0),
			};
		}
	}

	public static double h01(long seed, int salt) { return hash(seed, salt); }

	static double h3(int x, int y, int z, int salt) {
		// Hashes a lattice corner to a value in [-1, 1).
		long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L;
		return hash(h, salt) * 2.0 - 1.0;
	}

	/**
	 * Value noise: the eight corner values are blended with the quintic fade 6t⁵ − 15t⁴ + 10t³,
	 * which makes the result smooth across cells. Output stays in [-1, 1).
	 */
	public static double ruido3(double x, double y, double z, int salt) {
		int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
		double xf = x - xi, yf = y - yi, zf = z - zi;

		double u = xf * xf * xf * (xf * (xf * 6 - 15) + 10);
		double v = yf * yf * yf * (yf * (yf * 6 - 15) + 10);
		double w = zf * zf * zf * (zf * (zf * 6 - 15) + 10);
		double n000 = h3(xi, yi, zi, salt), n100 = h3(xi + 1, yi, zi, salt);
		double n010 = h3(xi, yi + 1, zi, salt), n110 = h3(xi + 1, yi + 1, zi, salt);
		double n001 = h3(xi, yi, zi + 1, salt), n101 = h3(xi + 1, yi, zi + 1, salt);
		double n011 = h3(xi, yi + 1, zi + 1, salt), n111 = h3(xi + 1, yi + 1, zi + 1, salt);
		double x00 = n000 + (n100 - n000) * u, x10 = n010 + (n110 - n010) * u;
		double x01 = n001 + (n101 - n001) * u, x11 = n011 + (n111 - n011) * u;
		double y0 = x00 + (x10 - x00) * v, y1 = x01 + (x11 - x01) * v;

		return y0 + (y1 - y0) * w;
	}

	/**
	 * Octaves halve in amplitude and step frequency by 2.03, each with a salt 7 further on.
	 * Dividing by norma keeps the sum in [-1, 1) and needs oct of at least 1.
	 */
	public static double fbm3(double x, double y, double z, int oct, int salt) {
		double total = 0, amp = 0.5, freq = 1, norma = 0;
		for (int i = 0; i < oct; i++) {
			total += amp * ruido3(x * freq, y * freq, z * freq, salt + i * 7);
			norma += amp; amp *= 0.5; freq *= 2.03;
		}

		return total / norma;
	}

	/**
	 * Moon texture at sprite coordinates x, y, with the disc edge at radius 0.92. Two noise layers
	 * darken the maria by up to 0.28 and 0.1, and the factor 0.62 + 0.38z darkens the limb. Points
	 * outside the disc come out fully transparent black.
	 */
	public static void lua(float x, float y, int texel, float[] o) {
		float t = (float) Math.sqrt(x * x + y * y);
		float w = 2.2f / texel;
		float a = 1f - suave(0.92f - w, 0.92f, t);
		if (a <= 0) { o[0] = o[1] = o[2] = o[3] = 0; return; }
		float q = Math.min(1f, t / 0.92f), z = (float) Math.sqrt(Math.max(0f, 1f - q * q));
		double px = x / 0.92, py = y / 0.92;
		float mare = 0.92f - 0.28f * suave(0.05f, 0.45f, (float) fbm3(px * 1.7 + 3, py * 1.7, z * 1.7, 4, 61));
		mare -= 0.1f * suave(0.55f, 0.8f, (float) (0.5 + 0.5 * fbm3(px * 7.0 + 1, py * 7.0, z * 7f, 3, 63)));
		mare *= 0.62f + 0.38f * z;
		o[0] = o[1] = o[2] = mare; o[3] = a;
	}
}
