package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;

public final class TfFx {

	static final double[] CIMA = {0.0, 1.0, 0.0};
	static final double[] BRANCO = {1.0, 1.0, 1.0};

	/**
	 * Contexto partilhado pelos efeitos: a cena, a semente, o ciclo, a flag de baixa qualidade,
	 * as animações reduzidas, a ocultação dos clarões, a escala de luz do corpo ({@code NaN}
	 * quando não dada) e o ponto do olho ({@code null} quando não dado).
	 */
	public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
					  boolean ocultarClaroes, double luzCorpo, double[] olho) {
		/** Sem escala de luz do corpo (NaN) e sem olho. */
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
				   boolean ocultarClaroes) {
			// NaN marks that no body light scale was given.
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
		}

		/** Sem olho. */
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
				   boolean ocultarClaroes, double luzCorpo) {
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
		}
	}

	// =========================================================================================
	// NEBULOSA CÓSMICA
	// =========================================================================================

	/** cores da nebulosa rodam de roxo/rosa a azul (paleta padrão; JSON pode sobrescrever). */
	static final double[][] NEBULOSA = {{0.55, 0.22, 0.78}, {0.96, 0.45, 0.74}, {0.3, 0.5, 1.0}};

	/** véu de escurecimento: {elevação em graus, contagem, raio relativo} por anel. */
	static final double[][] VEU_NEBULOSA = {{90, 1.0, 0.62}, {56, 6.0, 0.60}, {24, 9.0, 0.62}, {-8, 11.0, 0.60}};

	/** direção unitária → ponto na esfera da nebulosa (raio R, centro em yC), girada em torno de Y. */
	static double[] naNebulosa(double[] d, double R, double yC, double cg, double sg) {
		return new double[]{(d[0] * cg + d[2] * sg) * R, yC + d[1] * R, (-d[0] * sg + d[2] * cg) * R};
	}

	/** seno meio-onda em 16 fases. */
	static final double[] NB_SEN = tabelaQ(16, q -> Math.sin(Math.PI * (q / 16.0)));

	/**
	 * Nebulosa cósmica: um véu de discos escuros à volta do corpo, faixas de nuvens coloridas
	 * em arco na esfera e estrelas a cintilar.
	 */
	static void nebulosa(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double u = fracao(tl, dur);
		double k = clamp(parU(e, "forca", n(1), u), 0, 1.5) * alfaDe(e, 1)
				* envelope(tl, dur, par(e, "ent", 2.5), par(e, "sai", 1.2));
		if (k <= 0.005) return;
		double R = Math.max(20, par(e, "raio", 85));
		double yC = 0.5 * alturaCorpo(ctx);
		// giro is in degrees per unit of tl, converted to radians.
		double giro = par(e, "giro", 0.5) * 0.017453292519943295 * tl;
		double cg = Math.cos(giro), sg = Math.sin(giro);
		double[] c0 = corDe(e.get("cor"), ctx, NEBULOSA[0]), c1 = corDe(e.get("corAcento"), ctx, NEBULOSA[1]),
				c2 = corDe(e.get("corFria"), ctx, NEBULOSA[2]);
		double[] escuro = corDe(e.get("corEscuro"), ctx, new double[]{0.08, 0.03, 0.14});

		double dv = Math.max(0, par(e, "veu", 1));
		double esc = clamp(par(e, "escurece", 0.85), 0, 1),
				kv = Math.min(1, esc * Math.min(1, 2.5 * k));
		// véu: anéis de discos escuros virados para o centro; a área de cada anel reparte-se pelos discos
		if (esc > 0 && dv > 0)
			for (int f = 0; f < VEU_NEBULOSA.length; f++) {
				double elG = VEU_NEBULOSA[f][0], nF = VEU_NEBULOSA[f][1], rF = VEU_NEBULOSA[f][2];
				double nn = nElementos(Math.max(1, roundJs(nF * dv)), ctx),
						el = elG * 0.017453292519943295,
						ce = Math.cos(el), se = Math.sin(el);
				for (int i = 0; i < nn; i++) {
					// Only rings under 50° elevation with an odd row index are offset by half a
					// slot. With the current table that is just the -8° ring, so its discs fall
					// between those of the 24° ring.
					double th = (i + (elG < 50 ? 0.5 * (f % 2) : 0)) / nn * Math.PI * 2;
					double[] p = naNebulosa(new double[]{Math.sin(th) * ce, se, Math.cos(th) * ce}, R, yC, cg, sg);
					double[] n = TfBase.V.norm(new double[]{-p[0], -(p[1] - yC), -p[2]});
					// Disc radius shrinks by the square root of how many more discs the ring gets
					// than its base count, so total ring area stays put. For example, nF=6 and
					// veu=4 gives 24 discs at half radius. When fewer discs are drawn, the ratio
					// is clamped to 1 and discs never grow.
					disco(out, TravessiaFx.Lote.DISCO, p, n, rF * R / Math.sqrt(Math.max(1, nn / Math.max(1, nF))), escuro, kv);
				}
			}

		// nuvens: arcos em faixas à volta de polos sorteados, erguidos acima do horizonte
		double nb = Math.max(1, roundJs(par(e, "bandas", 3)));
		double nn = nElementos(par(e, "nuvens", 70), ctx);
		// Each layer has its own salt, so changing the number of draws in one layer leaves the
		// others' sequences unchanged.
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0x4EB01A, e));
		double[][] polos = new double[(int) nb][];
		for (int b = 0; b < nb; b++) {
			double a = r.next() * Math.PI * 2, inc = r.entre(0.35, 1.2);
			polos[b] = new double[]{Math.sin(inc) * Math.cos(a), Math.cos(inc), Math.sin(inc) * Math.sin(a)};
		}
		for (int i = 0; i < nn; i++) {
			double[] P = polos[(int) (i % nb)];
			// Crossing with CIMA degenerates for a near-vertical pole, so X is used as the
			// reference instead.
			double[] A0 = TfBase.V.norm(Math.abs(P[1]) < 0.95 ? TfBase.V.cross(P, CIMA) : TfBase.V.cross(P, new double[]{1, 0, 0}));
			double[] A1 = TfBase.V.cross(P, A0);
			double al = r.next() * Math.PI * 2, q1 = r.next(), q2 = r.next(),
					tm = r.entre(0.14, 0.32),
					aa = r.entre(0.25, 0.5),
					ph = r.next() * Math.PI * 2,
					len = r.entre(0.08, 0.2);
			// Offsets the arc off its great circle along the pole by up to ±0.25. Sixty percent of
			// arcs (q2<0.6) get only 0.4 of that.
			double des = (q1 - 0.5) * 0.5 * (q2 < 0.6 ? 0.4 : 1);
			// Hue is the arc's angle fraction plus a per-band offset of i%nb/nb, wrapped to [0,1).
			// With nb=3, band 1 is shifted a third of the way round the palette.
			double hue = ((al / (Math.PI * 2)) + ((i % nb) / nb)) % 1;
			// Three-segment loop c0→c1→c2→c0, so hue 0 and 1 give the same colour.
			double[] cor = hue < 1 / 3.0 ? TfBase.V.lerp(c0, c1, 3 * hue) : hue < 2 / 3.0 ? TfBase.V.lerp(c1, c2, 3 * hue - 1) : TfBase.V.lerp(c2, c0, 3 * hue - 2);
			double[][] pts = new double[17][];
			double[][] ds = new double[17][];
			double[] la = new double[17], av = new double[17];
			double yMin = 1;
			for (int q = 0; q <= 16; q++) {
				double b = al + (q / 16.0 - 0.5) * 2 * len, cb = Math.cos(b), sb = Math.sin(b);
				ds[q] = TfBase.V.norm(new double[]{
						A0[0] * cb + A1[0] * sb + P[0] * des,
						A0[1] * cb + A1[1] * sb + P[1] * des,
						A0[2] * cb + A1[2] * sb + P[2] * des});
				if (ds[q][1] < yMin) yMin = ds[q][1];
			}
			// Arcs dipping below y=0.04 are lifted by the shortfall and renormalized, so the
			// lowest point lands near that height, not exactly on it. For example, yMin=-0.1 gives
			// ergue=0.14.
			double ergue = Math.max(0, 0.04 - yMin);
			for (int q = 0; q <= 16; q++) {
				double v = q / 16.0;
				double[] d = ergue > 0 ? TfBase.V.norm(new double[]{ds[q][0], ds[q][1] + ergue, ds[q][2]}) : ds[q];
				pts[q] = naNebulosa(d, R, yC, cg, sg);
				// NB_SEN is 0 at both ends, so every arc tapers to zero width and alpha.
				la[q] = tm * R * NB_SEN[q];
				av[q] = Math.min(1, aa * k * NB_SEN[q] * (1 + 0.08 * Math.sin(0.3 * tl + ph)));
			}
			fita(out, TravessiaFx.Lote.GLOW, pts, la, av, cor);
			// One arc in nine (i=4, 13, 22…) gets a whitened core over its middle points.
			if (i % 9 == 4) {
				double an = Math.min(1, 0.5 * k);
				fita(out, TravessiaFx.Lote.GLOW, new double[][]{pts[4], pts[6], pts[8], pts[10], pts[12]},
						new double[]{0.05 * R, 0.05 * R, 0.05 * R, 0.05 * R, 0.05 * R}, new double[]{0, 0.7 * an, an, 0.7 * an, 0},
						TfBase.V.lerp(cor, BRANCO, 0.55));
			}
		}
		// estrelas: as primeiras "fortes" são sprites, as restantes pontos
		double ns = nParticulas(par(e, "estrelas", 200), ctx),
				nf = clamp(roundJs(par(e, "fortes", 8)), 0, 16);
		TfBase.Sorteio rs = TfBase.sorteio(semente(ctx, 0x4EB01B, e));
		for (int i = 0; i < ns; i++) {
			double az = rs.next() * Math.PI * 2, se = rs.entre(-0.15, 1), tq = rs.next(),
					ph = rs.next() * Math.PI * 2,
					w = rs.entre(1.5, 3.5);
			// ce makes the direction unit length. Sampling y uniformly gives stars even per area
			// over the band from slightly below the horizon to the top.
			double ce = Math.sqrt(Math.max(0, 1 - se * se));
			double[] p = naNebulosa(new double[]{Math.sin(az) * ce, se, Math.cos(az) * ce}, R, yC, cg, sg);
			double a = k * (0.45 + 0.55 * tq) * (1 - 0.45 * (0.5 + 0.5 * Math.sin(w * tl + ph)));
			if (a <= 0.004) continue;
			if (i < nf) sprite(out, TravessiaFx.Lote.ESTRELA, p, 1.6 * (0.6 + 0.8 * tq), BRANCO, Math.min(1, a));
			else ponto(out, TravessiaFx.Lote.PONTOS, p, TfBase.V.lerp(BRANCO, c2, 0.25 * tq), Math.min(1, a), 0.3 * (0.5 + 1.1 * tq));
		}
	}

	// =========================================================================================
	// VÓRTICE
	// =========================================================================================

	/** plano do vórtice ao redor do eixo (centro, base U/W, eixo, raios, voltas, giro e sentido). */
	record PlanoVortice(double[] C, double[] U, double[] W, double[] ax, double R, double R0,
						double voltas, double giro, double sentido) {
		double[] ponto(double rad, double th, double dz) {
			double cr = Math.cos(th) * rad, sr = Math.sin(th) * rad;
			return new double[]{
					C[0] + (U[0] * cr + W[0] * sr + ax[0] * dz),
					C[1] + (U[1] * cr + W[1] * sr + ax[1] * dz),
					C[2] + (U[2] * cr + W[2] * sr + ax[2] * dz)};
		}

		/** ângulo em espiral: voltas ao longo do raio mais o giro no tempo, mais rápido perto do centro. */
		double angulo(double f, double base, double rad, double tl) {
			// Spin factor is (R/max(R0,rad))^0.6, capped at 4, so inner points turn faster. It is
			// 1 at the rim. With R=30 and R0=2.5 it reaches about 4.44 at R0 and is held at 4.
			return base + voltas * Math.PI * 2 * f + sentido * giro * Math.min(4, StrictMath.pow(R / Math.max(R0, rad), 0.6)) * tl;
		}
	}

	/**
	 * Lower exponents flatten the hump. Alpha (0.5) stays high over more of the band than width
	 * (0.6).
	 */
	static final double[] VX_LARG = tabelaQ(8, q -> StrictMath.pow(Math.sin(Math.PI * (q / 8.0)), 0.6));
	static final double[] VX_ALFA = tabelaQ(8, q -> StrictMath.pow(Math.sin(Math.PI * (q / 8.0)), 0.5));
	static final double[] VX_SEN = tabelaQ(8, q -> Math.sin(Math.PI * (q / 8.0)));

	/**
	 * Vórtice ao redor de um eixo: halos de nuvem em espiral, faixas escuras, rastros de luz
	 * e uma luz central com raios.
	 */
	static void vortice(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double u = fracao(tl, dur);
		double k = clamp(parU(e, "forca", n(1), u), 0, 1.5) * alfaDe(e, 1)
				* envelope(tl, dur, par(e, "ent", 1.5), par(e, "sai", 1.0));
		if (k <= 0.005) return;
		double[] C = TfJson.vetor(parE(e, "centro", l(0, 34, 0)));
		double[] ax = TfBase.V.norm(TfJson.vetor(parE(e, "eixo", l(0, -1, 0))));
		// R≥4 keeps 0.5·R≥2, so the clamp range for R0 is never inverted.
		double R = Math.max(4, par(e, "raio", 30)), R0 = clamp(par(e, "raio0", 2.5), 0.2, 0.5 * R);
		double nb = Math.max(1, roundJs(par(e, "bracos", 4))), voltas = par(e, "voltas", 1.4);
		JsonElement ta = parE(e, "tam", l(5, 16));
		// An array gives [min,max]. A single number n gives min 0.3·n and max n.
		double t0 = ta.isJsonArray() ? at(TfJson.vetor(ta), 0) : 0.3 * TfJson.numero(ta),
				t1 = ta.isJsonArray() ? at(TfJson.vetor(ta), 1) : TfJson.numero(ta);
		double giro = par(e, "giro", 0.06) * Math.PI * 2,
				sentido = par(e, "sentido", 1) < 0 ? -1 : 1;
		double esp = Math.max(0, par(e, "espessura", 3));
		double[] cor = corDe(e.get("cor"), ctx, new double[]{0.16, 0.07, 0.24});
		double[] borda = corDe(e.get("corBorda"), ctx, new double[]{0.46, 0.30, 0.68});
		double[] luz = corDe(e.get("corLuz"), ctx, BRANCO);
		double kl = clamp(par(e, "luz", 1), 0, 2) * k;
		// Same fallback: the default downward axis has |y|=1, so it builds U from X.
		double[] U = TfBase.V.norm(TfBase.V.cross(Math.abs(ax[1]) < 0.9 ? CIMA : new double[]{1, 0, 0}, ax));
		double[] W = TfBase.V.cross(ax, U);
		PlanoVortice pv = new PlanoVortice(C, U, W, ax, R, R0, voltas, giro, sentido);

		// nuvens: halos em espiral, da cor da borda por fora à cor escura por dentro
		double n = nElementos(par(e, "nuvens", 60), ctx);
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0x707EC5, e));
		for (int i = 0; i < n; i++) {
			// sqrt of a uniform draw pushes clouds toward the rim, giving roughly even density per
			// area.
			double f = Math.sqrt(r.next()), rad = R0 + (R - R0) * f, base = r.next() * Math.PI * 2,
					dz = r.entre(-1, 1) * esp * (0.3 + 0.7 * f),
					tm = (t0 + (t1 - t0) * f) * r.entre(0.8, 1.4),
					sombra = r.entre(0.7, 1.05), aa = r.entre(0.6, 0.9);
			// Blend weight is 0 for f≤0.05 and 1 for f≥0.55.
			double[] c = TfBase.V.mul(TfBase.V.lerp(borda, cor, ease(clamp((f - 0.05) / 0.5, 0, 1))), sombra);
			// sombra can reach 1.05, hence the per-channel clamp.
			sprite(out, TravessiaFx.Lote.HALO, pv.ponto(rad, pv.angulo(f, base, rad, tl), dz), tm,
					new double[]{Math.min(1, c[0]), Math.min(1, c[1]), Math.min(1, c[2])}, Math.min(1, aa * k));
		}

		// faixas: arcos de sombra repartidos pelos braços, com tonalidade própria
		double nf = nElementos(par(e, "faixas", 44), ctx);
		TfBase.Sorteio rf = TfBase.sorteio(semente(ctx, 0x707EC6, e));
		JsonElement lg = parE(e, "largura", l(3, 9));
		double w0 = lg.isJsonArray() ? at(TfJson.vetor(lg), 0) : 0.35 * TfJson.numero(lg),
				w1 = lg.isJsonArray() ? at(TfJson.vetor(lg), 1) : TfJson.numero(lg);
		for (int i = 0; i < nf; i++) {
			double f0 = rf.entre(0.1, 0.8), len = rf.entre(0.3, 0.6),
					base = ((i % nb) / nb) * Math.PI * 2 + rf.entre(-0.5, 0.5),
					lw = rf.entre(0.7, 1.3);
			// About 65% of bands are darkened shades of cor. The rest blend toward the edge
			// colour.
			boolean escura = rf.next() < 0.65;
			double dz = rf.entre(-0.5, 0.5) * esp + 0.4;
			double[] c = escura ? TfBase.V.mul(cor, rf.entre(0.5, 0.95)) : TfBase.V.lerp(cor, borda, rf.entre(0.35, 0.75));
			double[][] pts = new double[9][];
			double[] la = new double[9], aa = new double[9];
			for (int q = 0; q <= 8; q++) {
				// f is capped at 1, so arcs starting near the rim bunch up at radius R.
				double v = q / 8.0, f = Math.min(1, f0 + len * v), rad = R0 + (R - R0) * f;
				pts[q] = pv.ponto(rad, pv.angulo(f, base, rad, tl), dz);
				la[q] = lw * (w0 + (w1 - w0) * f) * VX_LARG[q] * (0.75 + 0.25 * Math.sin(9 * v + i));
				aa[q] = 0.80 * k * VX_ALFA[q];
			}
			fita(out, TravessiaFx.Lote.SOMBRA, pts, la, aa, c);
		}

		// rastros: fitas de luz finas que esmaecem para fora
		double nr = nElementos(par(e, "rastros", 16), ctx);
		TfBase.Sorteio rr = TfBase.sorteio(semente(ctx, 0x707EC7, e));
		double[] cl = TfBase.V.lerp(borda, luz, 0.45);
		for (int i = 0; i < nr; i++) {
			double f0 = rr.entre(0.06, 0.7), len = rr.entre(0.15, 0.32),
					base = ((i % nb) / nb) * Math.PI * 2 + rr.entre(-0.25, 0.25),
					lw = rr.entre(0.5, 1.4), dz = rr.entre(-0.5, 0.5) * esp + 0.8;
			double[][] pts = new double[9][];
			double[] la = new double[9], aa = new double[9];
			for (int q = 0; q <= 8; q++) {
				double v = q / 8.0, f = Math.min(1, f0 + len * v), rad = R0 + (R - R0) * f;
				pts[q] = pv.ponto(rad, pv.angulo(f, base, rad, tl), dz);
				la[q] = lw * VX_SEN[q] * (0.5 + f);
				aa[q] = 0.35 * k * VX_SEN[q] * (1 - 0.6 * f);
			}
			fita(out, TravessiaFx.Lote.GLOW, pts, la, aa, cl);
		}

		// luz central: três brilhos, uma estrela e oito raios, um pouco acima do centro ao longo do eixo
		if (kl > 0.005) {
			double[] cL = TfBase.V.add(C, TfBase.V.mul(ax, 2));
			sprite(out, TravessiaFx.Lote.BRILHO, cL, 0.14 * R, luz, Math.min(1, kl));
			sprite(out, TravessiaFx.Lote.BRILHO, cL, 0.34 * R, TfBase.V.lerp(luz, borda, 0.25), Math.min(1, 0.55 * kl));
			sprite(out, TravessiaFx.Lote.BRILHO, cL, 0.75 * R, TfBase.V.lerp(luz, borda, 0.6), Math.min(1, 0.22 * kl));
			sprite(out, TravessiaFx.Lote.ESTRELA, cL, 0.32 * R, luz, Math.min(1, 0.9 * kl));
			for (int i = 0; i < 8; i++) {
				// Rays turn at half the base spin, with no inner speed-up.
				double th = (i / 8.0) * Math.PI * 2 + 0.5 * sentido * giro * tl;
				// Odd rays are shorter, reaching 0.55 of half the radius.
				double[] p1 = pv.ponto(0.5 * R * (i % 2 == 1 ? 0.55 : 1), th, 2.1);
				fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{cL, p1}, new double[]{0.5, 0},
						new double[]{Math.min(1, 0.45 * kl), 0}, luz);
			}
		}
	}

	// =========================================================================================
	// FORMA NO CORPO
	// =========================================================================================

	/** semi-eixos (x, z) da secção do corpo, relativos à altura, por faixa da altura relativa q. */
	static double[] caixaDoCorpo(double q) {
		return q < 0.375 ? new double[]{0.139, 0.069}
				: q < 0.75 ? new double[]{0.278, 0.069} : new double[]{0.139, 0.139};
	}

	/** ponto na secção elíptica do corpo à altura relativa q e ângulo a, para a altura h. */
	static double[] pontoNoCorpo(double q, double a, double h) {
		double[] c = caixaDoCorpo(q);
		// a=0 points along +z. For example, h=2 and q=0.5 gives half-axes 0.556 in x and 0.138 in
		// z.
		return new double[]{Math.sin(a) * c[0] * h, q * h, Math.cos(a) * c[1] * h};
	}
}
