/*
 * Builds the static meshes of a round walled building with a squashed dome and trim, a front
 * platform with columns, a wooden frame with glass, a ring, an inner room and flat shadow squares.
 * It also holds helpers that write vertices straight into a BufferBuilder. Builders such as corpo,
 * adornos and frente add geometry to a caller's AmPalcoGl.MalhaB through grade, quad, torno, caixa
 * and cor, calling cor before each group they colour. The other builders return a new mesh of
 * their own. Positions passed in (amp, colE, colD, rg) carry z with the opposite sign and are
 * flipped by W or by negating z. caixaEixos, faceDoVao and planoCaixa order quad corners
 * counterclockwise as seen from the normal's side, and orientar swaps corners of quads that break
 * that rule.
 */
package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Arrays;

final class AmReinoSalaTempoMalhas {
	private AmReinoSalaTempoMalhas() {
	}

	static final double[] PEDRA = {0.90, 0.82, 0.68};
	static final double[] PEDRA_ESC = {0.62, 0.53, 0.42};
	static final double[] CORPO = {0.86, 0.82, 0.74};
	static final double[] MADEIRA = {0.22, 0.13, 0.07};
	/**
	 * Half-angle of the wall opening: corpo, adornos and salao sweep from π+VAO over 2π−2·VAO, so
	 * the missing 2·VAO is centred on π, where cos is −1 and z = 31 − r, the side facing the
	 * platform at negative z.
	 */
	static final double VAO = Math.asin(9.0 / 22.0);

	/**
	 * PERFIL_COLUNA begins and ends with a first value of 0, and its second value rises from 0 to
	 * 48.4.
	 */
	static final double[][] PERFIL_COLUNA = {
			{0.00, 0.0}, {4.20, 0.0}, {4.20, 0.9}, {3.60, 1.2}, {3.60, 1.8}, {2.90, 2.3},
			{2.70, 3.0}, {2.75, 9.0}, {3.05, 9.4}, {3.05, 10.2}, {2.60, 10.6}, {2.45, 28.0},
			{2.75, 28.4}, {2.75, 29.2}, {2.30, 29.6}, {2.10, 37.0}, {3.10, 37.6}, {3.30, 38.6},
			{2.60, 39.4}, {2.40, 40.2}, {1.20, 44.0}, {0.35, 47.5}, {0.00, 48.4}
	};

	/**
	 * Pinches to a first value of 0.45 between second values 7.95 and 8.25; vidro lathes it at
	 * amp's height plus 0.6.
	 */
	static final double[][] PERFIL_VIDRO = {
			{0.00, 0.6}, {2.20, 0.75}, {4.00, 1.6}, {4.90, 3.0}, {4.80, 4.6}, {3.60, 6.2},
			{1.60, 7.4}, {0.45, 7.95}, {0.45, 8.25}, {1.60, 8.8}, {3.60, 10.0}, {4.80, 11.6},
			{4.90, 13.2}, {4.00, 14.6}, {2.20, 15.45}, {0.00, 15.6}
	};

	static final double[][] PERFIL_PINACULO = {
			{0.0, 0.0}, {2.4, 0.0}, {2.0, 2.0}, {0.8, 6.0}, {0.2, 9.0}, {0.0, 9.6}
	};

	/**
	 * Drops the leading {0.00, 0.0} point so the copy starts at {4.20, 0.0}; frente lathes this
	 * copy.
	 */
	static final double[][] PERFIL_COLUNA_PE = Arrays.copyOfRange(PERFIL_COLUNA, 1, PERFIL_COLUNA.length);

	// Mirrors a point along Z.
	static double[] W(double[] s) {
		return new double[]{s[0], s[1], -s[2]};
	}

	static void predio(AmPalcoGl.MalhaB m) {
		corpo(m);
		adornos(m);
	}

	static void corpo(AmPalcoGl.MalhaB m) {
		// Wall band: v=0 gives radius 33 at y 30 and v=1 gives radius 34 at y 0, so the wall
		// flares out 1 over its height of 30, and a normal y part of 1/30 tilts the normal up to
		// match.
		m.grade(64, 1, (u, v, o) -> {
			double th = Math.PI + VAO + u * (Math.PI * 2 - 2 * VAO);
			double r = 33 + v;
			double yl = 15 - 30 * v;
			double s = Math.sin(th), c = Math.cos(th);
			o[0] = r * s;
			o[1] = 15 + yl;
			o[2] = 31 + r * c;
			o[3] = s;
			o[4] = 1.0 / 30;
			o[5] = c;
			// Shading k rises from 0.72 at the foot to 1.0 at the top; at v=0.5, yl is 0, so k is
			// 0.86.
			double k = 0.72 + 0.28 * AmPalcoRuido.clamp((yl + 15) / 30.0, 0, 1);
			o[6] = CORPO[0] * k;
			o[7] = CORPO[1] * k;
			o[8] = CORPO[2] * k;
			o[9] = 1;
		});
		m.cor(PEDRA);
		// Dome of radius 33 with its height squashed by 0.72, so its top is at 30 + 23.76 = 53.76;
		// dividing the normal's y by 0.72 keeps it perpendicular to the squashed surface. This
		// grid leaves slots 6 to 9 unwritten.
		m.grade(48, 20, (u, v, o) -> {
			double ph = u * Math.PI * 2;
			double th = v * Math.PI / 2;
			double x = -33 * Math.cos(ph) * Math.sin(th);
			double y = 33 * Math.cos(th);
			double z = 33 * Math.sin(ph) * Math.sin(th);
			o[0] = x;
			o[1] = 30 + 0.72 * y;
			o[2] = 31 + z;
			o[3] = x;
			o[4] = y / 0.72;
			o[5] = z;
		});
	}

	static void adornos(AmPalcoGl.MalhaB m) {
		m.cor(PEDRA_ESC);
		// Two full rings laid flat by deitado, one at y 30 (the dome base) and one at 25.5.
		toro(m, 33.2, 0.9, 10, 64, Math.PI * 2, (p, n) -> deitado(p, n, 30));
		toro(m, 33.5, 0.75, 8, 64, Math.PI * 2, (p, n) -> deitado(p, n, 25.5));
		for (int i = 0; i < 8; i++) {
			double g = i / 8.0 * Math.PI * 2;
			double cg = Math.cos(g), sg = Math.sin(g);
			// Eight quarter-torus ribs, one every 45°. Each arc runs in the XY plane from the rim
			// (a=0) to the top (a=π/2), takes the dome's 0.72 squash on y (normal divided), is
			// turned by g about Y and is moved to the dome centre (0, 30, 31).
			toro(m, 33.1, 0.45, 6, 24, Math.PI / 2, (p, n) -> {
				p[1] *= 0.72;
				n[1] /= 0.72;
				double x1 = p[0] * cg + p[2] * sg, z1 = -p[0] * sg + p[2] * cg;
				double nx = n[0] * cg + n[2] * sg, nz = -n[0] * sg + n[2] * cg;
				p[0] = x1;
				p[1] += 30;
				p[2] = z1 + 31;
				n[0] = nx;
				n[2] = nz;
			});
		}
		m.cor(PEDRA);
		// Pinnacle base at 53.26 sits 0.5 below the dome top of 53.76.
		m.torno(0, 53.26, 31, PERFIL_PINACULO, 20);
		m.cor(PEDRA_ESC);
		// Plinth sector from y 0 to 2.6, radius 35 on top and 35.8 at the base, with the same
		// opening as the wall and both caps; the two faceDoVao calls close its cut ends, with
		// signs that point each normal away from the sector.
		cilindro(m, 0, 1.3, 31, 35, 35.8, 2.6, 64, false, Math.PI + VAO, Math.PI * 2 - 2 * VAO);
		faceDoVao(m, 0, 1.3, 31, 35, 35.8, 2.6, Math.PI + VAO, -1);
		faceDoVao(m, 0, 1.3, 31, 35, 35.8, 2.6, Math.PI + VAO + (Math.PI * 2 - 2 * VAO), 1);
		m.cor(PEDRA);
		// Twenty slots on radius 33.6; a slot is skipped when its world z (31 − 33.6·cos a) is
		// under 14 and |x| < 27, which drops i = 0, 1, 2, 18 and 19 near the front. For i = 3, a =
		// 54° gives x ≈ 27.18, so that slot is kept.
		for (int i = 0; i < 20; i++) {
			double a = i / 20.0 * Math.PI * 2;
			double x = Math.sin(a) * 33.6, z = -31 + Math.cos(a) * 33.6;
			if (z > -14 && Math.abs(x) < 27) {
				continue;
			}
			// Box 1.8 × 23 × 1 centred at y 13.6, so it spans 2.1 to 25.1, turned by a about Y.
			caixaY(m, x, 13.6, -z, 1.8, 23, 1.0, a);
		}
	}

	/**
	 * Flat radial face at angle th, from the axis (cx, cz) to the rim, with its top edge at rTopo
	 * and bottom edge at rBase. n = sinal·(c, 0, −s) is perpendicular to it, and the cross product
	 * of b−a and d−a decides between the two corner orders, so the order used turns
	 * counterclockwise seen from n's side.
	 */
	static void faceDoVao(AmPalcoGl.MalhaB m, double cx, double cy, double cz, double rTopo, double rBase, double h, double th, int sinal) {
		double s = Math.sin(th), c = Math.cos(th);
		double[] a = {cx, cy + h / 2, cz}, b = {cx + rTopo * s, cy + h / 2, cz + rTopo * c};
		double[] cc = {cx + rBase * s, cy - h / 2, cz + rBase * c}, d = {cx, cy - h / 2, cz};
		double[] n = {c * sinal, 0, -s * sinal};
		double[] e1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, e2 = {d[0] - a[0], d[1] - a[1], d[2] - a[2]};
		double cr = (e1[1] * e2[2] - e1[2] * e2[1]) * n[0] + (e1[2] * e2[0] - e1[0] * e2[2]) * n[1] + (e1[0] * e2[1] - e1[1] * e2[0]) * n[2];
		if (cr > 0) {
			m.quad(a, b, cc, d, null, n);
		} else {
			m.quad(a, d, cc, b, null, n);
		}
	}

	/**
	 * Lays an XY-plane shape flat: old y becomes z and old z becomes −y, for the normal too, then
	 * lifts it to height y and moves it to z 31.
	 */
	static void deitado(double[] p, double[] n, double y) {
		double py = -p[2], pz = p[1], ny = -n[2], nz = n[1];
		p[1] = py + y;
		p[2] = pz + 31;
		n[1] = ny;
		n[2] = nz;
	}

	static void frente(AmPalcoGl.MalhaB m, double[] amp, double[] colE, double[] colD, double[] rg) {
		m.cor(PEDRA);
		caixa(m, 16, 34, 4, -19, 17, 0);
		caixa(m, 16, 34, 4, 19, 17, 0);
		caixa(m, 22, 10, 4, 0, 29, 0);
		m.cor(PEDRA_ESC);
		caixa(m, 52, 2.2, 5, 0, 35, 0);
		caixa(m, 2.4, 34, 4.6, -11.6, 17, 0.2);
		caixa(m, 2.4, 34, 4.6, 11.6, 17, 0.2);
		// Platform 100 × 2 × 66 spanning x −50..50, y 0..2 and z −66..0, with no top face;
		// topoPlataforma covers it at y 2.01.
		caixaSemTopo(m, 100, 2, 66, 0, 1, 33);
		m.cor(PEDRA);
		caixa(m, 104, 1, 4, 0, 0.5, 68);
		caixa(m, 108, 0.5, 4, 0, 0.25, 71);
		double[] ce = W(colE), cd = W(colD);
		m.torno(ce[0], ce[1], ce[2], PERFIL_COLUNA_PE, 28);
		m.torno(cd[0], cd[1], cd[2], PERFIL_COLUNA_PE, 28);
		double[] A = W(amp);
		m.cor(MADEIRA);
		// Wooden frame: a lower disc with only its top capped and an upper disc at +16.2 with both
		// caps, joined by four rods at 45° steps on radius 5.6 running from +0.6 to +16.2.
		cilindro(m, A[0], A[1] + 0.6, A[2], 6.4, 6.6, 1.2, 40, true, false, 0, Math.PI * 2);
		cilindro(m, A[0], A[1] + 16.2, A[2], 6.4, 6.6, 1.2, 40, true, true, 0, Math.PI * 2);
		for (int i = 0; i < 4; i++) {
			double a = i / 4.0 * Math.PI * 2 + Math.PI / 4;
			cilindro(m, A[0] + Math.cos(a) * 5.6, A[1] + 8.4, A[2] + Math.sin(a) * 5.6, 0.45, 0.45, 15.6, 10, false, 0, Math.PI * 2);
		}
		m.cor(PEDRA_ESC);
		// Ring base 30 × 2.5 × 30 with no top; topoRingue lays the top at 2.51.
		caixaSemTopo(m, 30, 2.5, 30, rg[0], 1.25, rg[2]);
		caixa(m, 10, 1.25, 3, rg[0], 0.62, rg[2] - 16.4);
	}

	static AmPalcoGl.MalhaB topoPlataforma() {
		AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
		double y = 2.01, x0 = -50, x1 = 50, z0 = -66, z1 = 0;
		// Texture coordinates are world position over 8, so the texture repeats every 8 units:
		// 12.5 times across x and 8.25 times along z.
		double[] uv = {(x0 + 50) / 8, z1 / 8, (x1 + 50) / 8, z1 / 8, (x1 + 50) / 8, z0 / 8, (x0 + 50) / 8, z0 / 8};
		m.quad(AmPalcoGl.p(x0, y, z1), AmPalcoGl.p(x1, y, z1), AmPalcoGl.p(x1, y, z0), AmPalcoGl.p(x0, y, z0), uv, AmPalcoGl.p(0, 1, 0));
		return m;
	}

	static AmPalcoGl.MalhaB topoRingue(double[] rg) {
		AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
		// z is negated as for rg in frente; 7.5 repeats across the 30-unit side give one repeat
		// per 4 units.
		double cx = rg[0], cz = -rg[2], y = 2.51;
		double[] uv = {0, 0, 7.5, 0, 7.5, -7.5, 0, -7.5};
		m.quad(AmPalcoGl.p(cx - 15, y, cz + 15), AmPalcoGl.p(cx + 15, y, cz + 15), AmPalcoGl.p(cx + 15, y, cz - 15), AmPalcoGl.p(cx - 15, y, cz - 15), uv, AmPalcoGl.p(0, 1, 0));
		return m;
	}

	static AmPalcoGl.MalhaB mostrador() {
		AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
		// 28 × 28 square centred on the platform centre z −33, 0.02 above topoPlataforma, with the
		// whole texture shown once.
		double y = 2.03, cz = -33;
		double[] uv = {0, 1, 1, 1, 1, 0, 0, 0};
		m.quad(AmPalcoGl.p(-14, y, cz + 14), AmPalcoGl.p(14, y, cz + 14), AmPalcoGl.p(14, y, cz - 14), AmPalcoGl.p(-14, y, cz - 14), uv, AmPalcoGl.p(0, 1, 0));
		return m;
	}

	static AmPalcoGl.MalhaB folha() {
		AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
		// Six faces of an 11 × 24 × 1 box centred on the origin, each with the full 0..1 texture.
		double w = 11, h = 24, d = 1.0;
		planoCaixa(m, 2, 1, 0, -1, -1, d, h, w);
		planoCaixa(m, 2, 1, 0, 1, -1, d, h, -w);
		planoCaixa(m, 0, 2, 1, 1, 1, w, d, h);
		planoCaixa(m, 0, 2, 1, 1, -1, w, d, -h);
		planoCaixa(m, 0, 1, 2, 1, -1, w, h, d);
		planoCaixa(m, 0, 1, 2, -1, -1, w, h, -d);
		return m;
	}

	/**
	 * Face of a box lying on axis iw at prof/2, spanned by largura along iu and altura along iv;
	 * the sign of prof picks the normal. udir and vdir mirror the corners so the order turns
	 * counterclockwise from outside: on the +z face (udir 1, vdir −1), p0 = (−w/2, h/2) and p1 =
	 * (−w/2, −h/2), edges −y then +x, whose cross product is +z.
	 */
	static void planoCaixa(AmPalcoGl.MalhaB m, int iu, int iv, int iw, double udir, double vdir, double largura, double altura, double prof) {
		int[][] ordem = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
		double[][] P = new double[4][];
		double[] uv = new double[8];
		for (int k = 0; k < 4; k++) {
			int ix = ordem[k][0], iy = ordem[k][1];
			double[] p = new double[3];
			p[iu] = (ix * largura - largura / 2) * udir;
			p[iv] = (iy * altura - altura / 2) * vdir;
			p[iw] = prof / 2;
			P[k] = p;
			uv[k * 2] = ix;
			uv[k * 2 + 1] = iy;
		}
		double[] n = new double[3];
		n[iw] = prof > 0 ? 1 : -1;
		m.quad(P[0], P[1], P[2], P[3], uv, n);
	}

	static AmPalcoGl.MalhaB antessala() {
		AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
		m.modo = 1;
		// Each row is {w, h, tx, ty, ry, rx}: two 36 × 24 side walls at x ∓11 turned a quarter
		// about Y, a floor at y 2.02 and a ceiling at 24 turned a quarter about X, all centred at
		// z 20 so they span z 2 to 38.
		double[][] P = {
				{36, 24, -11, 12, Math.PI / 2, 0}, {36, 24, 11, 12, -Math.PI / 2, 0},
				{22, 36, 0, 2.02, 0, -Math.PI / 2}, {22, 36, 0, 24, 0, Math.PI / 2},
		};
		for (double[] p : P) {
			plano(m, p[0], p[1], 12, 8, p[5], p[4], p[2], p[3], 20, false);
		}
		// Back wall 22 × 24 at z 38, with the flat fundo colour.
		plano(m, 22, 24, 8, 8, 0, 0, 0, 12, 38, true);
		salao(m);
		return m;
	}

	/**
	 * Inner skin at radius 32.6, 0.4 inside the wall and the dome, with negated normals so it
	 * faces inward; quente sets its colour.
	 */
	static void salao(AmPalcoGl.MalhaB m) {
		m.grade(64, 1, (u, v, o) -> {
			double th = Math.PI + VAO + u * (Math.PI * 2 - 2 * VAO);
			double r = 32.6 + v;
			double y = 30 - 30 * v;
			double s = Math.sin(th), c = Math.cos(th);
			o[0] = r * s;
			o[1] = y;
			o[2] = 31 + r * c;
			o[3] = -s;
			o[4] = -1.0 / 30;
			o[5] = -c;
			quente(o[0], o[1], o[2], o);
		});
		m.grade(48, 20, (u, v, o) -> {
			double ph = u * Math.PI * 2;
			double th = v * Math.PI / 2;
			double x = -32.6 * Math.cos(ph) * Math.sin(th);
			double y = 32.6 * Math.cos(th);
			double z = 32.6 * Math.sin(ph) * Math.sin(th);
			o[0] = x;
			o[1] = 30 + 0.72 * y;
			o[2] = 31 + z;
			o[3] = -x;
			o[4] = -y / 0.72;
			o[5] = -z;
			quente(o[0], o[1], o[2], o);
		});
	}

	/**
	 * k rises from 0.62 at y 0 to 1 at y 30 and above, w ripples between 0.64 and 1.0, and the
	 * result is halved; at y 15, k is 0.81.
	 */
	static void quente(double x, double y, double z, double[] o) {
		double k = 0.62 + 0.38 * AmPalcoRuido.clamp(y / 30, 0, 1);
		double w = 0.82 + 0.18 * Math.sin(y * 0.5) * Math.sin(x * 0.35 + z * 0.35);
		o[6] = (1.05 * k * w) / 2.0;
		o[7] = (0.68 * k * w) / 2.0;
		o[8] = (0.30 * k * w) / 2.0;
		o[9] = 1;
	}

	/**
	 * w × h grid in the XY plane, rotated by rx about X, then by ry about Y, then moved to (tx,
	 * ty, tz).
	 */
	static void plano(AmPalcoGl.MalhaB m, double w, double h, int gx, int gy, double rx, double ry, double tx, double ty, double tz, boolean fundo) {
		double crx = Math.cos(rx), srx = Math.sin(rx), cry = Math.cos(ry), sry = Math.sin(ry);
		m.grade(gx, gy, (u, v, o) -> {
			double x = u * w - w / 2, y = h / 2 - v * h, z = 0;
			double y1 = y * crx - z * srx, z1 = y * srx + z * crx;
			double x2 = x * cry + z1 * sry, z2 = -x * sry + z1 * cry;
			double px = x2 + tx, py = y1 + ty, pz = z2 + tz;
			o[0] = px;
			o[1] = py;
			o[2] = pz;
			o[3] = 0;
			o[4] = 1;
			o[5] = 0;
			if (fundo) {
				o[6] = 0.85;
				o[7] = 0.54;
				o[8] = 0.23;
			} else {
				// Brightens with depth: f is 0 at z 2 and 1 at z 38, so at z 20 red is lerp(0.55,
				// 1.50, 0.5) = 1.025, times k, halved.
				double f = AmPalcoRuido.clamp((pz - 2) / 36, 0, 1);
				double k = 0.75 + 0.25 * Math.sin(py * 0.6) * Math.sin(px * 0.5);
				o[6] = (AmPalcoRuido.lerp(0.55, 1.50, f) * k) / 2.0;
				o[7] = (AmPalcoRuido.lerp(0.36, 0.95, f) * k) / 2.0;
				o[8] = (AmPalcoRuido.lerp(0.18, 0.42, f) * k) / 2.0;
			}
			o[9] = 1;
		});
	}

	static AmPalcoGl.MalhaB vidro(double[] amp) {
		double[] A = W(amp);
		return new AmPalcoGl.MalhaB().torno(A[0], A[1] + 0.6, A[2], PERFIL_VIDRO, 40);
	}

	/**
	 * y is 2 for items standing on the platform and 0 for the platform, ring and building; sombra
	 * negates z, so the −31 entry lands on the building centre at 31.
	 */
	static AmPalcoGl.MalhaB sombras(double[] amp, double[] colE, double[] colD, double[] rg) {
		AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
		sombra(m, amp[0], 2, amp[2], 9, 9, 0.60);
		sombra(m, colE[0], 2, colE[2], 7, 7, 0.50);
		sombra(m, colD[0], 2, colD[2], 7, 7, 0.50);
		sombra(m, 0, 2, 6, 30, 7, 0.45);
		sombra(m, 0, 0, 33, 62, 42, 0.38);
		sombra(m, rg[0], 0, rg[2], 24, 24, 0.45);
		sombra(m, 0, 0, -31, 46, 46, 0.40);
		return m;
	}

	/**
	 * rx and rz are half-widths; the square is lifted 0.04 above y and drawn white with alpha op.
	 */
	static void sombra(AmPalcoGl.MalhaB m, double x, double y, double z, double rx, double rz, double op) {
		m.cor(1, 1, 1, op);
		double cx = x, cy = y + 0.04, cz = -z;
		m.quad(AmPalcoGl.p(cx - rx, cy, cz + rz), AmPalcoGl.p(cx + rx, cy, cz + rz), AmPalcoGl.p(cx + rx, cy, cz - rz), AmPalcoGl.p(cx - rx, cy, cz - rz), new double[]{0, 1, 1, 1, 1, 0, 0, 0}, AmPalcoGl.p(0, 1, 0));
	}

	static AmPalcoGl.MalhaB chao() {
		return new AmPalcoGl.MalhaB().anel(0, 0, 0, 0, 2400, 96, 1);
	}

	static void cilindro(AmPalcoGl.MalhaB m, double cx, double cy, double cz, double rT, double rB, double h, int seg, boolean aberto, double th0, double thL) {
		cilindro(m, cx, cy, cz, rT, rB, h, seg, !aberto, !aberto, th0, thL);
	}

	/**
	 * inc is the y part of the unnormalised side normal (s, inc, c), so a radius growing downward
	 * (rB > rT) tilts the normal up. A cap with zero radius is skipped.
	 */
	static void cilindro(AmPalcoGl.MalhaB m, double cx, double cy, double cz, double rT, double rB, double h, int seg, boolean cima, boolean baixo, double th0, double thL) {
		double inc = (rB - rT) / h;
		m.grade(seg, 1, (u, v, o) -> {
			double th = th0 + u * thL;
			double r = rT + v * (rB - rT);
			double s = Math.sin(th), c = Math.cos(th);
			o[0] = cx + r * s;
			o[1] = cy + h / 2 - v * h;
			o[2] = cz + r * c;
			o[3] = s;
			o[4] = inc;
			o[5] = c;
		});
		if (cima && rT > 0) {
			tampa(m, cx, cy + h / 2, cz, rT, seg, th0, thL, 1);
		}
		if (baixo && rB > 0) {
			tampa(m, cx, cy - h / 2, cz, rB, seg, th0, thL, -1);
		}
	}

	static void tampa(AmPalcoGl.MalhaB m, double cx, double y, double cz, double r, int seg, double th0, double thL, double ny) {
		// Fan from the centre (v=0) out to radius r over the same arc as the side, with a normal
		// straight up or down by ny.
		m.grade(seg, 1, (u, v, o) -> {
			double th = th0 + u * thL;
			double rr = r * v;
			o[0] = cx + rr * Math.sin(th);
			o[1] = y;
			o[2] = cz + rr * Math.cos(th);
			o[3] = 0;
			o[4] = ny;
			o[5] = 0;
		});
	}

	/**
	 * Torus with ring radius R and tube radius r in the XY plane, swept over arco. p and n are
	 * reused at every grid point; xf moves them in place before they are copied into o.
	 */
	static void toro(AmPalcoGl.MalhaB m, double R, double r, int radiais, int tubulares, double arco, Xf xf) {
		double[] p = new double[3], n = new double[3];
		m.grade(tubulares, radiais, (u, v, o) -> {
			double a = u * arco, b = v * Math.PI * 2;
			double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
			p[0] = (R + r * cb) * ca;
			p[1] = (R + r * cb) * sa;
			p[2] = r * sb;
			n[0] = cb * ca;
			n[1] = cb * sa;
			n[2] = sb;
			xf.em(p, n);
			o[0] = p[0];
			o[1] = p[1];
			o[2] = p[2];
			o[3] = n[0];
			o[4] = n[1];
			o[5] = n[2];
		});
	}

	static void caixa(AmPalcoGl.MalhaB m, double w, double h, double d, double x, double y, double z) {
		m.caixa(x, y, -z, w / 2, h / 2, d / 2);
	}

	static void caixaSemTopo(AmPalcoGl.MalhaB m, double w, double h, double d, double x, double y, double z) {
		double[] c = {x, y, -z};
		double[] X = {w / 2, 0, 0}, Y = {0, h / 2, 0}, Z = {0, 0, d / 2};
		caixaEixos(m, c, X, Y, Z, true);
	}

	static void caixaY(AmPalcoGl.MalhaB m, double cx, double cy, double cz, double w, double h, double d, double a) {
		double c = Math.cos(a), s = Math.sin(a);
		caixaEixos(m, new double[]{cx, cy, cz}, new double[]{c * w / 2, 0, -s * w / 2}, new double[]{0, h / 2, 0}, new double[]{s * d / 2, 0, c * d / 2});
	}

	static void caixaEixos(AmPalcoGl.MalhaB m, double[] c, double[] X, double[] Y, double[] Z) {
		caixaEixos(m, c, X, Y, Z, false);
	}

	/**
	 * c is the centre and X, Y, Z are half-axis vectors. When they are right-handed, B × C points
	 * along A, so p0..p3 turns counterclockwise seen from +A and is reversed for the −A face.
	 * semTopo drops only the +Y face.
	 */
	static void caixaEixos(AmPalcoGl.MalhaB m, double[] c, double[] X, double[] Y, double[] Z, boolean semTopo) {
		double[][] E = {X, Y, Z};
		for (int a = 0; a < 3; a++) {
			for (int sg = -1; sg <= 1; sg += 2) {
				if (semTopo && a == 1 && sg > 0) {
					continue;
				}
				double[] A = E[a], B = E[(a + 1) % 3], C = E[(a + 2) % 3];
				double[] n = {A[0] * sg, A[1] * sg, A[2] * sg};
				double[] p0 = canto(c, A, sg, B, -1, C, -1);
				double[] p1 = canto(c, A, sg, B, 1, C, -1);
				double[] p2 = canto(c, A, sg, B, 1, C, 1);
				double[] p3 = canto(c, A, sg, B, -1, C, 1);
				if (sg > 0) {
					m.quad(p0, p1, p2, p3, null, n);
				} else {
					m.quad(p0, p3, p2, p1, null, n);
				}
			}
		}
	}

	// Flips the winding of every quad whose geometric normal points against its stored normals.
	static void orientar(AmPalcoGl.MalhaB m) {
		// m.f holds 12 floats per vertex (position first, normal in slots 9 to 11) and m.m holds 2
		// ints per vertex; only full groups of four below m.n are visited.
		float[] f = m.f;
		int[] mm = m.m;
		for (int q = 0; q + 3 < m.n; q += 4) {
			double nx = 0, ny = 0, nz = 0, sx = 0, sy = 0, sz = 0;
			// Newell sums give the normal of the quad's winding, which is tested against the sum
			// of its stored normals; a zero result, as from a degenerate quad, leaves the quad
			// alone.
			for (int k = 0; k < 4; k++) {
				int i = (q + k) * 12, j = (q + ((k + 1) % 4)) * 12;
				nx += (f[i + 1] - f[j + 1]) * (f[i + 2] + f[j + 2]);
				ny += (f[i + 2] - f[j + 2]) * (f[i] + f[j]);
				nz += (f[i] - f[j]) * (f[i + 1] + f[j + 1]);
				sx += f[i + 9];
				sy += f[i + 10];
				sz += f[i + 11];
			}
			if (nx * sx + ny * sy + nz * sz >= 0) {
				continue;
			}
			// Swapping vertices 1 and 3 in both arrays reverses the order and keeps 0 and 2 in
			// place.
			int a = (q + 1) * 12, b = (q + 3) * 12;
			for (int k = 0; k < 12; k++) {
				float x = f[a + k];
				f[a + k] = f[b + k];
				f[b + k] = x;
			}
			a = (q + 1) * 2;
			b = (q + 3) * 2;
			for (int k = 0; k < 2; k++) {
				int x = mm[a + k];
				mm[a + k] = mm[b + k];
				mm[b + k] = x;
			}
		}
	}

	static double[] canto(double[] c, double[] A, int a, double[] B, int b, double[] C, int k) {
		return new double[]{c[0] + A[0] * a + B[0] * b + C[0] * k, c[1] + A[1] * a + B[1] * b + C[1] * k, c[2] + A[2] * a + B[2] * b + C[2] * k};
	}

	/**
	 * Chain order: position as floats, colour, (0, 0), (modo, 0), normal, then the closing call.
	 */
	static void vt(BufferBuilder bb, double x, double y, double z, float r, float g, float b, float a, int modo, double nx, double ny, double nz) {
		bb.m_5483_((float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_7421_(0, 0).m_7120_(modo, 0)
				.m_5601_((float) nx, (float) ny, (float) nz).m_5752_();
	}

	/**
	 * sH is the sign of apex minus base, or 1 when they are equal; lado reverses the sweep when
	 * the apex is above. Each segment writes two groups of four vertices, the side with the apex
	 * repeated and the base with a rim point repeated, so each group spans a triangle.
	 */
	static void cone(BufferBuilder bb, double cx, double cz, double yBase, double yApice, double rb, int seg, float r, float g, float b) {
		double H = yApice - yBase;
		double aH = Math.abs(H);
		double sH = Math.signum(H) == 0 ? 1 : Math.signum(H);
		double lado = sH > 0 ? -1 : 1;
		for (int i = 0; i < seg; i++) {
			double a0 = lado * i * Math.PI * 2 / seg, a1 = lado * (i + 1) * Math.PI * 2 / seg;
			double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
			double l = Math.sqrt(aH * aH + rb * rb);
			// Side normal length is 1: with aH 3 and rb 4, l is 5, the y part is ±0.8 and the
			// horizontal part 0.6. The base uses −sH, pointing away from the apex.
			double n0x = c0 * aH / l, n1x = c1 * aH / l, ny = sH * rb / l, n0z = s0 * aH / l, n1z = s1 * aH / l;
			vt(bb, cx + c0 * rb, yBase, cz + s0 * rb, r, g, b, 1, 0, n0x, ny, n0z);
			vt(bb, cx + c1 * rb, yBase, cz + s1 * rb, r, g, b, 1, 0, n1x, ny, n1z);
			vt(bb, cx, yApice, cz, r, g, b, 1, 0, n1x, ny, n1z);
			vt(bb, cx, yApice, cz, r, g, b, 1, 0, n0x, ny, n0z);
			vt(bb, cx, yBase, cz, r, g, b, 1, 0, 0, -sH, 0);
			vt(bb, cx + c1 * rb, yBase, cz + s1 * rb, r, g, b, 1, 0, 0, -sH, 0);
			vt(bb, cx + c0 * rb, yBase, cz + s0 * rb, r, g, b, 1, 0, 0, -sH, 0);
			vt(bb, cx + c0 * rb, yBase, cz + s0 * rb, r, g, b, 1, 0, 0, -sH, 0);
		}
	}

	/**
	 * Open vertical tube of seg quads from y0 to y0 + h, white, with radial normals and modo 1.
	 */
	static void fio(BufferBuilder bb, double cx, double y0, double cz, double raio, double h, int seg) {
		for (int i = 0; i < seg; i++) {
			double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
			double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
			vt(bb, cx + c0 * raio, y0, cz + s0 * raio, 1, 1, 1, 1, 1, c0, 0, s0);
			vt(bb, cx + c1 * raio, y0, cz + s1 * raio, 1, 1, 1, 1, 1, c1, 0, s1);
			vt(bb, cx + c1 * raio, y0 + h, cz + s1 * raio, 1, 1, 1, 1, 1, c1, 0, s1);
			vt(bb, cx + c0 * raio, y0 + h, cz + s0 * raio, 1, 1, 1, 1, 1, c0, 0, s0);
		}
	}

	/**
	 * Square of half-width r at height y, white with alpha a, texture corners 0..1, normal up, and
	 * 0 in the slot where vt puts modo.
	 */
	static void chapaDeitada(BufferBuilder bb, double cx, double y, double cz, double r, float a) {
		bb.m_5483_((float) (cx - r), (float) y, (float) (cz + r)).m_85950_(1, 1, 1, a).m_7421_(0, 1).m_7120_(0, 0).m_5601_(0, 1, 0).m_5752_();
		bb.m_5483_((float) (cx + r), (float) y, (float) (cz + r)).m_85950_(1, 1, 1, a).m_7421_(1, 1).m_7120_(0, 0).m_5601_(0, 1, 0).m_5752_();
		bb.m_5483_((float) (cx + r), (float) y, (float) (cz - r)).m_85950_(1, 1, 1, a).m_7421_(1, 0).m_7120_(0, 0).m_5601_(0, 1, 0).m_5752_();
		bb.m_5483_((float) (cx - r), (float) y, (float) (cz - r)).m_85950_(1, 1, 1, a).m_7421_(0, 0).m_7120_(0, 0).m_5601_(0, 1, 0).m_5752_();
	}

	/**
	 * In-place transform that toro applies to each point and its normal.
	 */
	interface Xf {
		void em(double[] p, double[] n);
	}
}
