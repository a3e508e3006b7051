/*
 * Builds triangle meshes from a JSON spec. Each entry of "lados" becomes a surface of revolution:
 * a profile of (radius, height) pairs is swept around an axis, with an optional top cap and an
 * optional recessed hole. Each valid entry of "tubos" becomes a tube swept along a Catmull-Rom
 * curve through its points and closed at both ends. Positions are either absolute or given as
 * fractions of a Caixa box, and precisaCaixa reports in advance whether a box is needed. Geometry
 * is collected in a Montador as vertices (position, normal, tone) plus faces, and paraJogo
 * rescales the result by 1/16 with X negated.
 */
package com.dragonminez.champions.forms.mesh;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ChampionsFormMeshes {
	private ChampionsFormMeshes() {
	}

	/**
	 * Returns one Malha per entry of "lados", in order, followed by the tube meshes. A side that
	 * is not a JSON object throws, while invalid tube entries are skipped silently.
	 */
	public static List<Malha> construir(JsonObject spec, Caixa caixa) {
		List<Malha> out = new ArrayList<>();

		JsonElement seg = spec.get("segmentos");
		double volta = 32.0;
		if (verdade(seg) && seg.isJsonObject() && verdade(seg.getAsJsonObject().get("volta"))) {
			volta = num(seg.getAsJsonObject().get("volta"));
		}
		// Sets the number of angular segments per ring, rounded up and never below 8. For example,
		// volta 12.3 gives 13, volta 5 gives 8, and a missing or zero volta gives 32.
		final double S = Math.max(8.0, Math.ceil(volta));

		final double[][] perfil = pontos2(spec.get("perfil"));
		final double enc = numOu(spec.get("encaixe"), 0.0);

		final JsonObject tomSpec = (verdade(spec.get("tom")) && spec.get("tom").isJsonObject())
				? spec.getAsJsonObject("tom") : null;
		// If a "tom" object is present but lacks base or topo, num returns NaN, and that NaN
		// spreads into every vertex tone of the side.
		final double tomBase = tomSpec != null ? num(tomSpec.get("base")) : 1.0;
		final double tomTopo = tomSpec != null ? num(tomSpec.get("topo")) : 1.0;

		// The top cap is built unless "topo" is literally the JSON boolean false; a missing value,
		// a non-boolean or any other type counts as true.
		final boolean topo = spec.get("topo") == null || !spec.get("topo").isJsonPrimitive()
				|| !spec.get("topo").getAsJsonPrimitive().isBoolean() || spec.get("topo").getAsBoolean();

		final JsonObject F = (verdade(spec.get("furo")) && spec.get("furo").isJsonObject())
				? spec.getAsJsonObject("furo") : null;

		for (JsonElement el : arr(spec.get("lados"))) {
			if (!el.isJsonObject()) throw new IllegalArgumentException("lado inválido no spec");
			JsonObject lado = el.getAsJsonObject();

			double[] n = norm(vetor(lado.get("eixo")));
			double[] cima = {0.0, 1.0, 0.0};
			double[] tras = {0.0, 0.0, 1.0};
			// The default frame (up = +Y, back = +Z) is kept only when the axis is perpendicular
			// to both, i.e. along ±X. Otherwise a reference up is made orthogonal to the axis and
			// back = axis × up. For example, with eixo (0,1,0) and no "cima", the reference is
			// (0,0,-1), so up is (0,0,-1) and back is (-1,0,0).
			if (verdade(lado.get("cima")) || Math.abs(dot(n, cima)) > 1e-6 || Math.abs(dot(n, tras)) > 1e-6) {
				double[] ref = verdade(lado.get("cima")) ? norm(vetor(lado.get("cima")))
						: (Math.abs(n[1]) < 0.9 ? new double[]{0.0, 1.0, 0.0} : new double[]{0.0, 0.0, -1.0});
				double d = dot(ref, n);
				cima = norm(new double[]{ref[0] - d * n[0], ref[1] - d * n[1], ref[2] - d * n[2]});
				tras = norm(cruz(n, cima));
			}

			// Passing null as the default anchor means a side with neither a list "origem" nor an
			// "ancora" throws.
			final double[] C = centro(lado.get("origem"), lado.get("ancora"), null, caixa);
			final double[] ci = cima;
			final double[] tr = tras;
			final int nP = perfil.length;

			Montador m = new Montador();
			int[][] linhas = new int[nP][];

			// Each profile point gets a normal in the (radius, height) plane, taken from the
			// difference of its neighbours; the first and last points use one-sided differences.
			// For example, a vertical wall (dr=0, dh>0) gives nr=1, nh=0, a normal pointing
			// straight outward.
			for (int i = 0; i < nP; i++) {
				double[] pt = perfil[i];
				double[] ant = perfil[Math.max(0, i - 1)];
				double[] prox = perfil[Math.min(nP - 1, i + 1)];
				double dr = prox[0] - ant[0];
				double dh = prox[1] - ant[1];

				double l = hypot2(dr, dh);
				// Two coincident neighbours would give zero length; using 1 instead avoids a
				// division by zero and leaves a zero normal component.
				if (l == 0.0 || Double.isNaN(l)) l = 1.0;
				double nr = dh / l;
				double nh = (-dr) / l;

				double tom = tomP(tomSpec != null, tomBase, tomTopo, i, nP);

				Ints lin = new Ints();
				// The loop runs to S inclusive, so each ring has S+1 vertices. The last vertex
				// repeats the first position at angle 2π, which lets the quads close the ring
				// without wrapping indices.
				for (int j = 0; j <= S; j++) {
					double[] r = radial(ci, tr, th(j, S));
					lin.add(m.vert(
							ponto(C, n, ci, tr, enc, pt[0], pt[1], th(j, S), 0.0, 0.0),
							norm(new double[]{r[0] * nr + n[0] * nh, r[1] * nr + n[1] * nh, r[2] * nr + n[2] * nh}),
							tom));
				}
				linhas[i] = lin.fim();
			}

			// Rows i and i+1 are stitched with one quad per angular segment, giving (nP-1)·S quads
			// per side.
			for (int i = 0; i + 1 < nP; i++) {
				for (int j = 0; j < S; j++) {
					m.quad(linhas[i][j], linhas[i][j + 1], linhas[i + 1][j + 1], linhas[i + 1][j]);
				}
			}

			// The top cap and the hole are placed at the last profile point, so the profile must
			// end at the top edge.
			double rTopo = perfil[nP - 1][0];
			double hTopo = perfil[nP - 1][1];
			double fRaio = F != null ? num(F.get("raio")) : 0.0;
			double fProf = F != null ? num(F.get("profundidade")) : 0.0;
			double[] fDes = F != null ? desloca(F.get("desloca")) : new double[]{0.0, 0.0};

			// The top cap is an annulus facing along the axis. Its inner ring is either the hole
			// rim (shifted by "desloca") or a ring of radius 0 that collapses to the centre,
			// turning the cap into a disc.
			if (topo) {
				Ints fora = new Ints();
				Ints dentro = new Ints();
				double tt = tomP(tomSpec != null, tomBase, tomTopo, nP - 1, nP);
				for (int j = 0; j <= S; j++) {
					fora.add(m.vert(ponto(C, n, ci, tr, enc, rTopo, hTopo, th(j, S), 0.0, 0.0), n, tt));
					dentro.add(F != null
							? m.vert(ponto(C, n, ci, tr, enc, fRaio, hTopo, th(j, S), fDes[0], fDes[1]), n, tt)
							: m.vert(ponto(C, n, ci, tr, enc, 0.0, hTopo, th(j, S), 0.0, 0.0), n, tt));
				}
				int[] fo = fora.fim();
				int[] de = dentro.fim();
				for (int j = 0; j < S; j++) m.quad(de[j], de[j + 1], fo[j + 1], fo[j]);
			}

			if (F != null) {
				double hF = hTopo - fProf;
				double boca = 0.40, fundo = 0.06;
				if (verdade(F.get("tom")) && F.get("tom").isJsonObject()) {
					boca = num(F.getAsJsonObject("tom").get("boca"));
					fundo = num(F.getAsJsonObject("tom").get("fundo"));
				}
				// The hole wall has three bands, i.e. four rings from the rim down to depth fProf.
				// Tone eases from boca toward 1.6·fundo by f^0.7 and is floored at fundo. With the
				// defaults 0.40 and 0.06, the rim ring gets 0.40 and the bottom ring gets
				// max(0.06, 0.096) = 0.096.
				int anel = 3;
				int[][] paredes = new int[anel + 1][];
				for (int k = 0; k <= anel; k++) {
					double f = k / (double) anel;
					double h = hTopo - fProf * f;
					double t = boca + (fundo * 1.6 - boca) * StrictMath.pow(f, 0.7);
					Ints lin = new Ints();
					for (int j = 0; j <= S; j++) {
						double[] r = radial(ci, tr, th(j, S));
						// Wall normals are the negated radial direction, so they point into the
						// hole.
						lin.add(m.vert(
								ponto(C, n, ci, tr, enc, fRaio, h, th(j, S), fDes[0], fDes[1]),
								new double[]{-r[0], -r[1], -r[2]},
								Math.max(fundo, t)));
					}
					paredes[k] = lin.fim();
				}
				for (int k = 0; k < anel; k++) {
					for (int j = 0; j < S; j++) {
						m.quad(paredes[k][j], paredes[k][j + 1], paredes[k + 1][j + 1], paredes[k + 1][j]);
					}
				}
				// The hole floor is a triangle fan from a centre vertex, shifted by the same
				// offset as the rim, to a ring at radius fRaio, all with tone fundo.
				int c = m.vert(ponto(C, n, ci, tr, enc, 0.0, hF, 0.0, fDes[0], fDes[1]), n, fundo);
				Ints aro = new Ints();
				for (int j = 0; j <= S; j++) {
					aro.add(m.vert(ponto(C, n, ci, tr, enc, fRaio, hF, th(j, S), fDes[0], fDes[1]), n, fundo));
				}
				int[] a = aro.fim();
				for (int j = 0; j < S; j++) m.tri(c, a[j], a[j + 1]);
			}

			out.add(m.fim(texto(lado.get("nome"))));
		}

		// With "espelhar" truthy, a tube yields two meshes: the spec as given with suffix _d, and
		// its X mirror with suffix _e. An unnamed, unmirrored tube passes null, and tubo then
		// falls back to "tubo".
		for (JsonElement el : arr(spec.get("tubos"))) {
			if (!tuboValido(el)) continue;
			JsonObject t = el.getAsJsonObject();
			String nome = verdade(t.get("nome")) ? texto(t.get("nome")) : "tubo";
			if (verdade(t.get("espelhar"))) {
				out.add(tubo(t, caixa, nome + "_d"));
				out.add(tubo(espelharTubo(t), caixa, nome + "_e"));
			} else {
				out.add(tubo(t, caixa, verdade(t.get("nome")) ? texto(t.get("nome")) : null));
			}
		}
		return out;
	}

	/**
	 * Mirrors the lookups done by construir: a side that is not an object or has no list "origem"
	 * resolves through the box, and so does any valid tube without one, since tubes default to the
	 * anchor (0.5, 1, 0.5).
	 */
	public static boolean precisaCaixa(JsonObject spec) {
		for (JsonElement el : arr(spec.get("lados"))) {
			if (!el.isJsonObject() || !ehLista(el.getAsJsonObject().get("origem"))) return true;
		}
		for (JsonElement el : arr(spec.get("tubos"))) {
			if (tuboValido(el) && !ehLista(el.getAsJsonObject().get("origem"))) return true;
		}
		return false;
	}

	/**
	 * Converts to game space by dividing positions by 16 and negating the X of positions and
	 * normals. Only the quad list is carried over; triangles made by tri appear there as quads
	 * with the last index repeated. Tones and quads are cloned.
	 */
	public static MalhaJogo paraJogo(Malha m) {
		int n = m.vertices();
		float[] pos = new float[n * 3];
		float[] nrm = new float[n * 3];
		for (int i = 0; i < n; i++) {
			pos[i * 3] = -m.posicoes()[i * 3] / 16.0F;
			pos[i * 3 + 1] = m.posicoes()[i * 3 + 1] / 16.0F;
			pos[i * 3 + 2] = m.posicoes()[i * 3 + 2] / 16.0F;
			nrm[i * 3] = -m.normais()[i * 3];
			nrm[i * 3 + 1] = m.normais()[i * 3 + 1];
			nrm[i * 3 + 2] = m.normais()[i * 3 + 2];
		}
		return new MalhaJogo(m.lado(), pos, nrm, m.tons().clone(), m.quads().clone());
	}

	public static MalhaJogo[] construirParaJogo(JsonObject spec, Caixa caixa) {
		List<Malha> ms = construir(spec, caixa);
		MalhaJogo[] out = new MalhaJogo[ms.size()];
		for (int i = 0; i < out.length; i++) out[i] = paraJogo(ms.get(i));
		return out;
	}


	/**
	 * V is the ring segment count (default 12, at least 6) and passo is the number of curve
	 * samples per span (default 6, at least 1). Points in "pontos" are offsets from O, which
	 * defaults to the top centre of the box.
	 */
	public static Malha tubo(JsonObject t, Caixa caixa, String nome) {
		double V = Math.max(6.0, Math.ceil(verdade(t.get("volta")) ? num(t.get("volta")) : 12.0));
		double passo = Math.max(1.0, verdade(t.get("passo")) ? num(t.get("passo")) : 6.0);
		double[] O = centro(t.get("origem"), t.get("ancora"), new double[]{0.5, 1.0, 0.5}, caixa);

		JsonArray pts = t.getAsJsonArray("pontos");
		int nC = pts.size();
		double[][] C = new double[nC][];
		double[] R = new double[nC];
		JsonArray raios = ehLista(t.get("raios")) ? t.getAsJsonArray("raios") : new JsonArray();
		for (int i = 0; i < nC; i++) {
			C[i] = soma(O, vetor(pts.get(i)), 1);
			// Radii are read per point, and the last radius is reused when the list is shorter.
			// Missing or zero radii become 0.3; for example, raios [0.5] with three points gives
			// all 0.5.
			int ir = Math.min(i, raios.size() - 1);
			R[i] = ir >= 0 ? numOu(raios.get(ir), 0.3) : 0.3;
		}

		List<double[]> Sl = new ArrayList<>();
		List<Double> RSl = new ArrayList<>();
		// Each span is sampled at u = s/passo for s = 0 up to but excluding passo, with the end
		// control points clamped. The final point is then appended once. For example, 3 points
		// with passo 6 give 2·6+1 = 13 samples, with radii interpolated linearly along each span.
		for (int i = 0; i + 1 < nC; i++) {
			double[] p0 = C[Math.max(0, i - 1)], p1 = C[i], p2 = C[i + 1], p3 = C[Math.min(nC - 1, i + 2)];
			for (int s = 0; s < passo; s++) {
				double u = s / passo;
				Sl.add(cr(p0, p1, p2, p3, u));
				RSl.add(R[i] + (R[i + 1] - R[i]) * u);
			}
		}
		Sl.add(C[nC - 1]);
		RSl.add(R[nC - 1]);
		int n = Sl.size();
		double[][] S = Sl.toArray(new double[0][]);
		double[] RS = new double[n];
		double[] ac = new double[n];
		for (int k = 0; k < n; k++) RS[k] = RSl.get(k);
		// ac holds the cumulative chord length along the samples. It drives the tone gradient and
		// the slope of the radius, and L falls back to 1 for a zero-length curve.
		for (int k = 1; k < n; k++) {
			ac[k] = ac[k - 1] + hypot3(S[k][0] - S[k - 1][0], S[k][1] - S[k - 1][1], S[k][2] - S[k - 1][2]);
		}
		double L0 = ac[n - 1];
		double L = (L0 != 0.0 && !Double.isNaN(L0)) ? L0 : 1.0;

		double tom0 = 1.0, tom1 = 1.0;
		if (verdade(t.get("tom")) && t.get("tom").isJsonArray()) {
			JsonArray tj = t.getAsJsonArray("tom");
			// A "tom" array gives the start and end tones; a missing entry becomes NaN.
			tom0 = tj.size() > 0 ? num(tj.get(0)) : Double.NaN;
			tom1 = tj.size() > 1 ? num(tj.get(1)) : Double.NaN;
		}

		final double t0 = tom0, t1 = tom1;
		double[][] T = new double[n][];
		// Tangents use central differences, one-sided at both ends. The first frame normal is a
		// world axis with its tangent component removed.
		for (int k = 0; k < n; k++) T[k] = norm(soma(S[Math.min(n - 1, k + 1)], S[Math.max(0, k - 1)], -1));
		double[] ref = Math.abs(T[0][1]) < 0.9 ? new double[]{0.0, 1.0, 0.0} : new double[]{0.0, 0.0, 1.0};
		double[] N = norm(soma(ref, T[0], -dot(ref, T[0])));

		Montador m = new Montador();
		int[][] lins = new int[n][];
		double[][] aN = new double[n][];
		double[][] aB = new double[n][];
		for (int k = 0; k < n; k++) {
			// Each ring's normal is the previous normal with the new tangent component removed.
			// This carries the frame along the curve without sudden twists; B completes the
			// right-handed frame.
			if (k != 0) N = norm(soma(N, T[k], -dot(N, T[k])));
			double[] B = cruz(T[k], N);
			int ka = Math.max(0, k - 1), kb = Math.min(n - 1, k + 1);
			// incl is the change of radius per unit length, with the denominator clamped to avoid
			// dividing by zero. Tilting the normal by -incl·T follows the taper: shrinking from
			// 0.5 to 0.3 over length 2 gives incl = -0.1, so the normal leans 0.1 forward.
			double incl = (RS[kb] - RS[ka]) / Math.max(1e-4, ac[kb] - ac[ka]);
			Ints lin = new Ints();
			for (int j = 0; j <= V; j++) {
				double[] d = anelDir(N, B, j / V * Math.PI * 2.0);
				lin.add(m.vert(soma(S[k], d, RS[k]), norm(soma(d, T[k], -incl)), t0 + (t1 - t0) * (ac[k] / L)));
			}
			lins[k] = lin.fim();
			aN[k] = N;
			aB[k] = B;
		}
		for (int k = 0; k + 1 < n; k++) {
			for (int j = 0; j < V; j++) m.quad(lins[k][j], lins[k][j + 1], lins[k + 1][j + 1], lins[k + 1][j]);
		}
		// The start is closed by a flat fan facing -T. Its triangles are wound (c, a[j+1], a[j]),
		// the reverse of the hole floor fan, so they face backward.
		double[] menosT = {-T[0][0], -T[0][1], -T[0][2]};
		int c = m.vert(S[0], menosT, t0 + (t1 - t0) * 0.0);
		Ints aro = new Ints();
		for (int j = 0; j <= V; j++) {
			double[] d = anelDir(aN[0], aB[0], j / V * Math.PI * 2.0);
			aro.add(m.vert(soma(S[0], d, RS[0]), new double[]{-T[0][0], -T[0][1], -T[0][2]}, t0 + (t1 - t0) * 0.0));
		}
		int[] a = aro.fim();
		for (int j = 0; j < V; j++) m.tri(c, a[j + 1], a[j]);

		double[] Tf = T[n - 1], Pf = S[n - 1], aNf = aN[n - 1], aBf = aB[n - 1];
		double rf = RS[n - 1], tf = t0 + (t1 - t0) * 1.0;
		int[] linF = lins[n - 1];
		JsonElement ponta = t.get("ponta");
		// The end is a cone when "ponta" is the string "aguda". Its length comes from compPonta,
		// defaulting to 3.2 times the end radius when that value is missing or zero.
		boolean aguda = ponta != null && ponta.isJsonPrimitive() && "aguda".equals(ponta.getAsString());
		if (aguda) {
			double comp = numOu(t.get("compPonta"), rf * 3.2);
			double[] apice = soma(Pf, Tf, comp);
			double inc = rf / comp;
			Ints ap = new Ints();
			for (int j = 0; j <= V; j++) {
				double[] d = anelDir(aNf, aBf, j / V * Math.PI * 2.0);
				ap.add(m.vert(apice, norm(soma(d, Tf, inc)), tf));
			}
			int[] a1 = ap.fim();
			// The apex vertex is repeated once per segment so that each cone face gets its own
			// sloped normal.
			for (int j = 0; j < V; j++) m.tri(linF[j], linF[j + 1], a1[j]);
		} else if (ponta != null && ponta.isJsonObject() && verdade(ponta.getAsJsonObject().get("bulbo"))) {
			// An object "ponta" with a truthy "bulbo" ends in a near-full sphere of that radius,
			// centred 0.55·rb past the end point. Any other value closes the tube with a
			// hemisphere of the end radius.
			double rb = num(ponta.getAsJsonObject().get("bulbo"));
			// angle limits stay just short of a quarter turn
			calota(m, soma(Pf, Tf, rb * 0.55), rb, -1.5697963267948967, 1.5697963267948967, 8, tf, V, aNf, aBf, Tf);
		} else {
			calota(m, Pf, rf, 0.0, 1.5697963267948967, 4, tf, V, aNf, aBf, Tf);
		}
		return m.fim(nome != null ? nome : (verdade(t.get("nome")) ? texto(t.get("nome")) : "tubo"));
	}

	/**
	 * Builds passos+1 latitude rings between phi0 and phi1. Each ring point is centro + r·(cos φ·d
	 * + sin φ·Tf); the unit direction doubles as the normal, and adjacent rings are joined by
	 * quads.
	 */
	private static void calota(Montador m, double[] centro, double r, double phi0, double phi1, int passos,
							   double tomC, double V, double[] N, double[] B, double[] Tf) {
		int[][] out = new int[passos + 1][];
		for (int q = 0; q <= passos; q++) {
			double phi = phi0 + (phi1 - phi0) * q / passos;
			double cp = StrictMath.cos(phi), sp = StrictMath.sin(phi);
			Ints lin = new Ints();
			for (int j = 0; j <= V; j++) {
				double[] d = anelDir(N, B, j / V * Math.PI * 2.0);
				double[] nv = norm(soma(soma(new double[]{0, 0, 0}, d, cp), Tf, sp));
				lin.add(m.vert(soma(centro, nv, r), nv, tomC));
			}
			out[q] = lin.fim();
		}
		for (int q = 0; q < passos; q++) {
			for (int j = 0; j < V; j++) m.quad(out[q][j], out[q][j + 1], out[q + 1][j + 1], out[q + 1][j]);
		}
	}

	/**
	 * Works on a deep copy, so the input is left unchanged. It negates origem X and every point's
	 * X, and maps anchor X to 1 − x so the anchor is mirrored inside the box. Radii, tone and
	 * "ponta" are kept as they are.
	 */
	public static JsonObject espelharTubo(JsonObject t) {
		JsonObject m = t.deepCopy();
		if (ehLista(m.get("origem"))) {
			JsonArray o = m.getAsJsonArray("origem");
			if (o.size() > 0) o.set(0, new JsonPrimitive(-num(o.get(0))));
		}
		if (ehLista(m.get("ancora"))) {
			JsonArray a = m.getAsJsonArray("ancora");
			if (a.size() > 0) a.set(0, new JsonPrimitive(1.0 - num(a.get(0))));
		}
		JsonArray pts = new JsonArray();
		for (JsonElement p : m.getAsJsonArray("pontos")) {
			double[] v = vetor(p);
			JsonArray q = new JsonArray();
			q.add(-v[0]);
			q.add(v[1]);
			q.add(v[2]);
			pts.add(q);
		}
		m.add("pontos", pts);
		return m;
	}


	private static double th(int j, double S) {
		return (j / S) * Math.PI * 2.0;
	}

	private static double tomP(boolean temTom, double base, double topo, int i, int nP) {
		// Tone varies linearly from base at the first profile row to topo at the last. For
		// example, nP=5, i=2 gives the midpoint, and max(1, …) keeps a single-row profile from
		// dividing by zero.
		return temTom ? base + (topo - base) * i / Math.max(1, nP - 1) : 1.0;
	}

	/**
	 * The point is C + n·(h + enc) + up·(du + r·cos θ) + back·(dt + r·sin θ). du and dt shift the
	 * ring's centre sideways without changing its radius.
	 */
	private static double[] ponto(double[] C, double[] n, double[] cima, double[] tras,
								  double enc, double r, double h, double th, double du, double dt) {
		double c = StrictMath.cos(th), s = StrictMath.sin(th);
		double[] p = new double[3];
		for (int k = 0; k < 3; k++) p[k] = C[k] + n[k] * (h + enc) + cima[k] * (du + r * c) + tras[k] * (dt + r * s);
		return p;
	}

	private static double[] radial(double[] cima, double[] tras, double th) {
		double c = StrictMath.cos(th), s = StrictMath.sin(th);
		return new double[]{cima[0] * c + tras[0] * s, cima[1] * c + tras[1] * s, cima[2] * c + tras[2] * s};
	}

	private static double[] anelDir(double[] N, double[] B, double th) {
		return soma(soma(new double[]{0, 0, 0}, N, StrictMath.cos(th)), B, StrictMath.sin(th));
	}

	/**
	 * Uniform Catmull-Rom interpolation: u=0 returns p1 and u=1 returns p2.
	 */
	private static double[] cr(double[] p0, double[] p1, double[] p2, double[] p3, double u) {
		double[] o = new double[3];
		for (int k = 0; k < 3; k++) {
			o[k] = 0.5 * (2 * p1[k]
					+ (-p0[k] + p2[k]) * u
					+ (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * u * u
					+ (-p0[k] + 3 * p1[k] - 3 * p2[k] + p3[k]) * u * u * u);
		}
		return o;
	}

	/**
	 * A list origem is taken as absolute, with absent components NaN. Otherwise each anchor
	 * fraction is mapped into the box; for example, min 0, max 16 and fraction 0.5 give 8.
	 */
	private static double[] centro(JsonElement origem, JsonElement ancora, double[] ancoraPadrao, Caixa caixa) {
		if (ehLista(origem)) {
			JsonArray o = origem.getAsJsonArray();
			return new double[]{o.size() > 0 ? num(o.get(0)) : Double.NaN,
					o.size() > 1 ? num(o.get(1)) : Double.NaN,
					o.size() > 2 ? num(o.get(2)) : Double.NaN};
		}
		double[] a = verdade(ancora) ? vetor(ancora) : ancoraPadrao;
		if (a == null) throw new IllegalArgumentException("lado sem origem nem ancora");
		if (caixa == null) throw new IllegalArgumentException("spec ancorado na caixa do osso, mas sem caixa");
		double[] C = new double[3];
		for (int k = 0; k < 3; k++) C[k] = caixa.min()[k] + (caixa.max()[k] - caixa.min()[k]) * a[k];
		return C;
	}

	private static double[] desloca(JsonElement e) {
		double[] v = {0.0, 0.0};
		if (ehLista(e)) {
			JsonArray a = e.getAsJsonArray();
			if (a.size() > 0) v[0] = num(a.get(0));
			if (a.size() > 1) v[1] = num(a.get(1));
		}
		return v;
	}

	/**
	 * A zero or NaN length is replaced by 1, so such vectors come back unchanged instead of
	 * becoming NaN.
	 */
	static double[] norm(double[] v) {
		double l = hypot3(v[0], v[1], v[2]);
		if (l == 0.0 || Double.isNaN(l)) l = 1.0;
		return new double[]{v[0] / l, v[1] / l, v[2] / l};
	}

	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double[] cruz(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	static double[] soma(double[] a, double[] b, double k) {
		return new double[]{a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k};
	}

	/**
	 * Scales by the largest magnitude before squaring to avoid overflow or underflow, and sums
	 * with Kahan compensation. As with Math.hypot, infinity takes precedence over NaN.
	 */
	static double hypot3(double a, double b, double c) {
		if (Double.isInfinite(a) || Double.isInfinite(b) || Double.isInfinite(c)) return Double.POSITIVE_INFINITY;
		if (Double.isNaN(a) || Double.isNaN(b) || Double.isNaN(c)) return Double.NaN;
		double x = Math.abs(a), y = Math.abs(b), z = Math.abs(c);
		double max = Math.max(x, Math.max(y, z));
		if (max == 0.0) return 0.0;
		double sum = 0.0, comp = 0.0;
		for (double v : new double[]{x, y, z}) {
			double n = v / max;
			double summand = n * n - comp;
			double prelim = sum + summand;
			comp = (prelim - sum) - summand;
			sum = prelim;
		}
		return Math.sqrt(sum) * max;
	}

	static double hypot2(double a, double b) {
		if (Double.isInfinite(a) || Double.isInfinite(b)) return Double.POSITIVE_INFINITY;
		if (Double.isNaN(a) || Double.isNaN(b)) return Double.NaN;
		double x = Math.abs(a), y = Math.abs(b);
		double max = Math.max(x, y);
		if (max == 0.0) return 0.0;
		double sum = 0.0, comp = 0.0;
		for (double v : new double[]{x, y}) {
			double n = v / max;
			double summand = n * n - comp;
			double prelim = sum + summand;
			comp = (prelim - sum) - summand;
			sum = prelim;
		}
		return Math.sqrt(sum) * max;
	}

	/**
	 * Parses leniently: null gives NaN, booleans give 1 or 0, a blank string gives 0, and an
	 * unparsable string gives NaN. An empty array gives 0, a one-element array is unwrapped, and
	 * any other array or object gives NaN.
	 */
	static double num(JsonElement e) {
		if (e == null || e.isJsonNull()) return Double.NaN;
		if (e.isJsonPrimitive()) {
			JsonPrimitive p = e.getAsJsonPrimitive();
			if (p.isNumber()) return p.getAsDouble();
			if (p.isBoolean()) return p.getAsBoolean() ? 1.0 : 0.0;
			String s = p.getAsString().trim();
			if (s.isEmpty()) return 0.0;
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException x) {
				return Double.NaN;
			}
		}
		if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			return a.size() == 0 ? 0.0 : (a.size() == 1 ? num(a.get(0)) : Double.NaN);
		}
		return Double.NaN;
	}

	/**
	 * Zero counts as absent, so an explicit 0 in the spec still yields the default.
	 */
	static double numOu(JsonElement e, double padrao) {
		double v = num(e);
		return (Double.isNaN(v) || v == 0.0) ? padrao : v;
	}

	/**
	 * Truthiness: false, 0, NaN, JSON null and the empty string are false. Every array and object
	 * is true, even when empty.
	 */
	static boolean verdade(JsonElement e) {
		if (e == null || e.isJsonNull()) return false;
		if (e.isJsonPrimitive()) {
			JsonPrimitive p = e.getAsJsonPrimitive();
			if (p.isBoolean()) return p.getAsBoolean();
			if (p.isNumber()) {
				double d = p.getAsDouble();
				return d != 0.0 && !Double.isNaN(d);
			}
			return !p.getAsString().isEmpty();
		}
		return true;
	}

	static boolean ehLista(JsonElement e) {
		return e != null && e.isJsonArray();
	}

	/**
	 * A tube needs an object whose "pontos" list has at least two entries, since the spline needs
	 * at least one span.
	 */
	private static boolean tuboValido(JsonElement el) {
		return verdade(el) && el.isJsonObject() && ehLista(el.getAsJsonObject().get("pontos"))
				&& el.getAsJsonObject().getAsJsonArray("pontos").size() >= 2;
	}

	private static JsonArray arr(JsonElement e) {
		return ehLista(e) ? e.getAsJsonArray() : new JsonArray();
	}

	private static String texto(JsonElement e) {
		return (e == null || e.isJsonNull()) ? null : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
	}

	private static double[] vetor(JsonElement e) {
		if (!ehLista(e)) throw new IllegalArgumentException("vetor ausente no spec");
		JsonArray a = e.getAsJsonArray();
		return new double[]{a.size() > 0 ? num(a.get(0)) : Double.NaN,
				a.size() > 1 ? num(a.get(1)) : Double.NaN,
				a.size() > 2 ? num(a.get(2)) : Double.NaN};
	}

	/**
	 * The profile must be non-empty. Each entry must be an array of at least two elements, or the
	 * Gson access throws.
	 */
	private static double[][] pontos2(JsonElement e) {
		JsonArray a = arr(e);
		if (a.size() == 0) throw new IllegalArgumentException("spec sem perfil");
		double[][] out = new double[a.size()][];
		for (int i = 0; i < a.size(); i++) {
			JsonArray p = a.get(i).getAsJsonArray();
			out[i] = new double[]{num(p.get(0)), num(p.get(1))};
		}
		return out;
	}


	/**
	 * chave formats both corners to three decimals under Locale.ROOT, so the text does not depend
	 * on the system locale.
	 */
	public record Caixa(double[] min, double[] max) {
		public Caixa {
			if (min == null || max == null || min.length < 3 || max.length < 3)
				throw new IllegalArgumentException("caixa inválida");
		}

		public String chave() {
			return String.format(Locale.ROOT, "%.3f,%.3f,%.3f|%.3f,%.3f,%.3f",
					min[0], min[1], min[2], max[0], max[1], max[2]);
		}
	}

	/**
	 * posicoes and normais hold three floats per vertex and tons one, which is why tons gives the
	 * count. indices lists triangles in threes and quads lists faces in fours.
	 */
	public record Malha(String lado, float[] posicoes, float[] normais, float[] tons, int[] indices, int[] quads) {
		public int vertices() {
			return tons.length;
		}
	}

	public record MalhaJogo(String lado, float[] pos, float[] nrm, float[] tons, int[] quads) {
		public int vertices() {
			return tons.length;
		}
	}

	/**
	 * Accumulates one mesh at a time. vert returns the new vertex's index, and quad and tri must
	 * only be given indices already returned.
	 */
	private static final class Montador {
		final Floats P = new Floats();
		final Floats N = new Floats();
		final Floats T = new Floats();
		final Ints I = new Ints();
		final Ints Q = new Ints();

		int vert(double[] p, double[] nv, double t) {
			P.add(p[0]);
			P.add(p[1]);
			P.add(p[2]);
			N.add(nv[0]);
			N.add(nv[1]);
			N.add(nv[2]);
			T.add(t);
			return T.n - 1;
		}

		/**
		 * Splits the quad into triangles (a,b,c) and (a,c,d), keeping its winding, and also
		 * records it whole in Q.
		 */
		void quad(int a, int b, int c, int d) {
			I.add(a);
			I.add(b);
			I.add(c);
			I.add(a);
			I.add(c);
			I.add(d);
			Q.add(a);
			Q.add(b);
			Q.add(c);
			Q.add(d);
		}

		/**
		 * Stored in Q as a quad with c repeated, so the quad list stays in groups of four.
		 */
		void tri(int a, int b, int c) {
			I.add(a);
			I.add(b);
			I.add(c);
			Q.add(a);
			Q.add(b);
			Q.add(c);
			Q.add(c);
		}

		Malha fim(String lado) {
			return new Malha(lado, P.fim(), N.fim(), T.fim(), I.fim(), Q.fim());
		}
	}

	/**
	 * A growable float buffer: the capacity doubles when full, values are narrowed to float, and
	 * fim returns a copy trimmed to the used length.
	 */
	private static final class Floats {
		float[] a = new float[192];
		int n;

		void add(double v) {
			if (n == a.length) a = Arrays.copyOf(a, n * 2);
			a[n++] = (float) v;
		}

		float[] fim() {
			return Arrays.copyOf(a, n);
		}
	}

	private static final class Ints {
		int[] a = new int[64];
		int n;

		void add(int v) {
			if (n == a.length) a = Arrays.copyOf(a, n * 2);
			a[n++] = v;
		}

		int[] fim() {
			return Arrays.copyOf(a, n);
		}
	}
}
