/*
 * Hit-testing geometry for a boss mesh made of 18 eye spheres, a central pupil sphere and 3 rings
 * modeled as tori around the same center. montar must run first to fill the centers, radii, ring
 * normals and active flags from VigiliaForma, and every query then reads those arrays. Distances
 * are signed, with negative values inside. Queries combine them either by sphere tracing along a
 * ray (tapa, primeiroNoRaio) or by nearest-region lookup (naEsfera, distMin), and eyes are favored
 * over the pupil and the rings.
 */
package com.dragonminez.champions.bosses.vigilia;

import com.dragonminez.champions.bosses.comum.BossDistanciaAoCorpo;

// acerto contra a malha da Vigília: olhos e pupila são esferas, as rodas são toros em volta do centro.
public final class VigiliaAcerto {

	// códigos de região negativos, pra não colidir com índice de olho (>= 0)
	public static final int PUPILA = -1;
	public static final int CASCA = -2;
	public static final int NADA = -3;

	public static final int TIPO_OLHO = 0;
	public static final int TIPO_PUPILA = 1;
	public static final int TIPO_CASCA = 2;

	public static final double PREFERE_OLHO = 3.0;

	public final double[][] olho = new double[18][3];
	public final double[] olhoRaio = new double[18];
	public final boolean[] olhoAtivo = new boolean[18];

	public double cx, cy, cz;
	public double pupilaRaio;
	public boolean pupilaAtiva;

	public final double[][] rodaN = new double[3][3];
	public final double[] rodaR = new double[3];
	public final double[] rodaTubo = new double[3];
	public final boolean[] rodaAtiva = new boolean[3];

	private final double[] tmp3 = new double[3];
	private final double[] n3 = new double[3];

	/**
	 * tapa shrinks each ring tube to 60% of its half cell, so only the ring's core blocks line of
	 * sight.
	 */
	public static final double TUBO_TAPA = 0.6;

	public void montar(double cx, double y, double cz, double yaw, double pitch,
			double[] u, double[] v, double lado, double[] off, int rodaAtual,
			int fechados, boolean todosFechados, double folgaTiro,
			double folgaOlho, double folgaRoda, double folgaPupila) {
		this.cx = cx;
		// The pupil and ring center sits 5 blocks above the given y, while eye positions are
		// computed from y itself.
		this.cy = y + 5.0;
		this.cz = cz;
		this.pupilaAtiva = true;
		this.pupilaRaio = VigiliaForma.raioPupila(folgaTiro) + folgaPupila;

		// An out-of-range rodaAtual becomes -1, so no eye is marked active.
		int atual = rodaAtual >= 0 && rodaAtual < 3 ? rodaAtual : -1;

		for (int r = 0; r < 3; r++) {
			double au = u[r] * lado;
			double av = v[r] * lado;
			VigiliaForma.normalMundo(yaw, pitch, 0, 0, au, av, tmp3, n3);
			double norma = Math.sqrt(n3[0] * n3[0] + n3[1] * n3[1] + n3[2] * n3[2]);
			for (int a = 0; a < 3; a++) {
				// A degenerate normal falls back to the z axis, (0, 0, 1).
				rodaN[r][a] = norma < 1e-9 ? (a == 2 ? 1.0 : 0.0) : n3[a] / norma;
			}
			// Uses the raw rodaAtual: rings at or after it stay solid, so rodaAtual 1 deactivates
			// only ring 0, and a negative value keeps all three.
			rodaAtiva[r] = r >= rodaAtual;
			rodaR[r] = VigiliaForma.RAIO[r] / 16.0;
			rodaTubo[r] = VigiliaForma.meiaCasa(r) + folgaRoda;

			for (int k = 0; k < VigiliaForma.N[r]; k++) {
				int idx = VigiliaForma.BASE[r] + k;
				VigiliaForma.olhoMundo(cx, y, cz, yaw, pitch, 0, 0, au, av, off[r], r, k, tmp3, olho[idx]);
				// só os olhos abertos da roda atual são alvo
				olhoAtivo[idx] = r == atual && (fechados >> idx & 1) == 0 && !todosFechados;
				olhoRaio[idx] = VigiliaForma.meiaCasa(r) + folgaOlho;
			}
		}
	}

	/**
	 * Line-of-sight test from o to t: returns true if the pupil or an active ring blocks the
	 * segment. The ring that holds the targeted eye is ignored, and the pupil counts only when an
	 * eye is targeted. With nothing left to check, nothing blocks.
	 */
	public boolean tapa(double ox, double oy, double oz, double tx, double ty, double tz, int olhoAlvo, double folgaTiro) {
		double dx = tx - ox;
		double dy = ty - oy;
		double dz = tz - oz;
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Origin and target coincide, so there is nothing to block.
		if (len < 1e-6) return false;
		dx /= len;
		dy /= len;
		dz /= len;

		int naoRoda = olhoAlvo >= 0 ? VigiliaForma.rodaDoOlho(olhoAlvo) : -1;
		boolean checaPupila = olhoAlvo >= 0 && pupilaAtiva;
		// For blocking purposes, the pupil is shrunk by folgaTiro.
		double raioPupila = pupilaRaio - folgaTiro;
		// The march starts and stops 0.5 blocks inside each end, so geometry touching the shooter
		// or the target does not count. It is capped at 128 steps.
		double t = 0.5;
		int passos = 0;
		while (t < len - 0.5 && passos < 128) {
			double px = ox + dx * t;
			double py = oy + dy * t;
			double pz = oz + dz * t;
			double d = Double.MAX_VALUE;

			if (checaPupila) {
				double qx = px - cx;
				double qy = py - cy;
				double qz = pz - cz;
				d = Math.sqrt(qx * qx + qy * qy + qz * qz) - raioPupila;
			}

			for (int r = 0; r < 3; r++) {
				if (!rodaAtiva[r] || r == naoRoda) continue;
				double[] n = rodaN[r];
				double qx = px - cx, qy = py - cy, qz = pz - cz;
				double prof = qx * n[0] + qy * n[1] + qz * n[2];
				double radial = Math.sqrt(Math.max(0, qx * qx + qy * qy + qz * qz - prof * prof)) - rodaR[r];
				double cand = Math.sqrt(radial * radial + prof * prof) - VigiliaForma.meiaCasa(r) * TUBO_TAPA;
				d = Math.min(d, cand);
			}
			if (d == Double.MAX_VALUE) return false;
			if (d <= 0.0) return true;
			// Steps by the signed distance, with a minimum of 0.1, so the march always moves
			// forward.
			t += Math.max(d, 1e-1);
			passos++;
		}
		return false;
	}

	/**
	 * Any negative code other than CASCA, including NADA, maps to TIPO_PUPILA.
	 */
	public static int tipo(int cod) {
		if (cod >= 0) return TIPO_OLHO;
		if (cod == CASCA) return TIPO_CASCA;
		return TIPO_PUPILA;
	}

	/**
	 * Eyes keep their index, while the pupil, the shell and NADA all become -1.
	 */
	public static int regiaoDoDano(int cod) {
		return cod >= 0 ? cod : -1;
	}

	public double distOlho(int idx, double px, double py, double pz) {
		double[] c = olho[idx];
		double dx = px - c[0], dy = py - c[1], dz = pz - c[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz) - olhoRaio[idx];
	}

	public double distPupila(double px, double py, double pz) {
		double dx = px - cx, dy = py - cy, dz = pz - cz;
		return Math.sqrt(dx * dx + dy * dy + dz * dz) - pupilaRaio;
	}

	public double distRoda(int roda, double px, double py, double pz) {
		double[] n = rodaN[roda];
		double dx = px - cx, dy = py - cy, dz = pz - cz;
		// distância a um toro: profundidade ao longo da normal e distância radial ao círculo central da roda.
		double prof = dx * n[0] + dy * n[1] + dz * n[2];
		double noPlano = dx * dx + dy * dy + dz * dz - prof * prof;
		double radialDoEixo = Math.sqrt(Math.max(0.0, noPlano)) - rodaR[roda];
		// menos o raio do tubo
		return Math.sqrt(radialDoEixo * radialDoEixo + prof * prof) - rodaTubo[roda];
	}

	/**
	 * Inactive regions and unknown codes give Double.MAX_VALUE. For CASCA the result is the
	 * nearest active ring.
	 */
	public double dist(int region, double px, double py, double pz) {
		if (region >= 0) return olhoAtivo[region] ? distOlho(region, px, py, pz) : Double.MAX_VALUE;
		if (region == PUPILA) return pupilaAtiva ? distPupila(px, py, pz) : Double.MAX_VALUE;
		if (region == CASCA) {
			double m = Double.MAX_VALUE;
			for (int r = 0; r < 3; r++) if (rodaAtiva[r]) m = Math.min(m, distRoda(r, px, py, pz));
			return m;
		}
		return Double.MAX_VALUE;
	}

	private double minOlhos(double px, double py, double pz, int[] out) {
		double melhor = Double.MAX_VALUE;
		int regiao = NADA;
		// Ties keep the lower index, because only a strictly smaller distance replaces the current
		// best.
		for (int i = 0; i < 18; i++) {
			if (!olhoAtivo[i]) continue;
			double d = distOlho(i, px, py, pz);
			if (d < melhor) {
				melhor = d;
				regiao = i;
			}
		}
		if (out != null) out[0] = regiao;
		return melhor;
	}

	private double minCorpo(double px, double py, double pz, int[] out) {
		double melhor = Double.MAX_VALUE;
		int regiao = NADA;
		// The pupil is taken first, so a ring must be strictly closer to win as CASCA.
		if (pupilaAtiva) {
			melhor = distPupila(px, py, pz);
			regiao = PUPILA;
		}
		for (int r = 0; r < 3; r++) {
			if (!rodaAtiva[r]) continue;
			double d = distRoda(r, px, py, pz);
			if (d < melhor) {
				melhor = d;
				regiao = CASCA;
			}
		}
		if (out != null) out[0] = regiao;
		return melhor;
	}

	// menor distância do ponto à malha (negativa = dentro).
	public double distMin(double px, double py, double pz) {
		return Math.min(minOlhos(px, py, pz, null), minCorpo(px, py, pz, null));
	}

	// sem malha = NaN, que nunca encosta em limiar.
	public static double dist2AoCorpo(VigiliaAcerto ac, double px, double py, double pz) {
		if (ac == null) return Double.NaN;
		return BossDistanciaAoCorpo.quadrado(ac.distMin(px, py, pz));
	}

	// dentro do raio, olho tem prioridade sobre pupila e casca.
	public int naEsfera(double px, double py, double pz, double raioGuarda, double[] out) {
		int[] r0 = new int[1];
		double dOlho = minOlhos(px, py, pz, r0);
		// For example, with raioGuarda 1, an eye at 0.8 wins even if the pupil is at -0.5.
		if (dOlho <= raioGuarda) {
			if (out != null) out[0] = dOlho;
			return r0[0];
		}
		double dCorpo = minCorpo(px, py, pz, r0);
		if (dCorpo <= raioGuarda) {
			if (out != null) out[0] = dCorpo;
			return r0[0];
		}
		// On a miss, out receives the closer of the two distances, which is MAX_VALUE when nothing
		// is active.
		if (out != null) out[0] = Math.min(dOlho, dCorpo);
		return NADA;
	}

	/**
	 * Sphere-traces the ray up to limite, using 0.05 as both the hit tolerance and the minimum
	 * step, for at most 256 steps. It returns the ray parameter t, or -1 on a miss, and leaves the
	 * last region it examined in out[0]. t equals blocks only when the direction is normalized.
	 */
	private double marchar(boolean soOlhos, double ox, double oy, double oz, double dx, double dy, double dz, double limite, int[] out) {
		double t = 0.0;
		int passos = 0;
		while (t <= limite && passos < 256) {
			double px = ox + dx * t;
			double py = oy + dy * t;
			double pz = oz + dz * t;
			double d = soOlhos ? minOlhos(px, py, pz, out) : minCorpo(px, py, pz, out);
			if (d == Double.MAX_VALUE) return -1.0;
			if (d <= 0.05) return t;
			t += Math.max(d, 0.05);
			passos++;
		}
		return -1.0;
	}

	public int primeiroNoRaio(double ox, double oy, double oz, double dx, double dy, double dz, double limite, double[] out) {
		int[] cOlhos = new int[1];
		int[] cCorpo = new int[1];
		// The two marches run independently, so an eye behind the pupil or a ring can still be
		// chosen.
		double tOlho = marchar(true, ox, oy, oz, dx, dy, dz, limite, cOlhos);
		double tCorpo = marchar(false, ox, oy, oz, dx, dy, dz, limite, cCorpo);

		// For example, with a body hit at t=10, an eye at t=12.5 is chosen, but an eye at 13.5
		// loses to the body.
		double t = -1.0;
		int regiao = NADA;
		// o olho ganha mesmo se estiver até 3 blocos além do corpo.
		if (tOlho >= 0.0 && (tCorpo < 0.0 || tOlho <= tCorpo + 3.0)) {
			t = tOlho;
			regiao = cOlhos[0];
		} else if (tCorpo >= 0.0) {
			t = tCorpo;
			regiao = cCorpo[0];
		}

		if (out != null) {
			if (t < 0.0) {
				// NaN in all four slots marks a miss, so out needs a length of at least 4.
				out[0] = Double.NaN;
				out[1] = Double.NaN;
				out[2] = Double.NaN;
				out[3] = Double.NaN;
			} else {
				out[0] = t;
				out[1] = ox + dx * t;
				out[2] = oy + dy * t;
				out[3] = oz + dz * t;
			}
		}
		return regiao;
	}

	/**
	 * Projects a point onto the surface of a region. Eyes and the pupil (also used for NADA) are
	 * spheres. CASCA uses the nearest active ring, whose tube is treated as a sphere centered on
	 * the closest point of that ring's center circle.
	 */
	public void pontoNaSuperficie(int regiao, double px, double py, double pz, double[] out) {
		double cxS, cyS, czS, raio;
		if (regiao >= 0) {
			double[] c = olho[regiao];
			cxS = c[0];
			cyS = c[1];
			czS = c[2];
			raio = olhoRaio[regiao];
		} else if (regiao == PUPILA || regiao == NADA) {
			cxS = cx;
			cyS = cy;
			czS = cz;
			raio = pupilaRaio;
		} else {
			int melhor = -1;
			double melhorDist = Double.MAX_VALUE;
			for (int r = 0; r < 3; r++) {
				if (!rodaAtiva[r]) continue;
				double d = distRoda(r, px, py, pz);
				if (d < melhorDist) {
					melhorDist = d;
					melhor = r;
				}
			}
			// With no active ring, the point falls back to the mesh center.
			if (melhor < 0) {
				out[0] = cx;
				out[1] = cy;
				out[2] = cz;
				return;
			}
			double[] n = rodaN[melhor];
			double qx = px - cx, qy = py - cy, qz = pz - cz;
			double prof = qx * n[0] + qy * n[1] + qz * n[2];
			double rx = qx - prof * n[0];
			double ry = qy - prof * n[1];
			double rz = qz - prof * n[2];
			double lr = Math.sqrt(rx * rx + ry * ry + rz * rz);
			// A point on the ring's axis has no radial direction, so the x axis is used instead.
			if (lr < 1e-6) {
				rx = 1.0;
				ry = 0.0;
				rz = 0.0;
				lr = 1.0;
			}
			cxS = cx + (rx / lr) * rodaR[melhor];
			cyS = cy + (ry / lr) * rodaR[melhor];
			czS = cz + (rz / lr) * rodaR[melhor];
			raio = rodaTubo[melhor];
		}

		double dx = px - cxS, dy = py - cyS, dz = pz - czS;
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Points already inside, or exactly at the center, are returned unchanged.
		if (len <= raio || len < 1e-6) {
			out[0] = px;
			out[1] = py;
			out[2] = pz;
			return;
		}
		out[0] = cxS + (dx / len) * raio;
		out[1] = cyS + (dy / len) * raio;
		out[2] = czS + (dz / len) * raio;
	}
}
