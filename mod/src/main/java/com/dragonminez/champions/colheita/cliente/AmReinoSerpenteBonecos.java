/*
 * Places and draws the fighters of the serpent scene. `pose` builds each fighter's world matrix
 * for time t from the scene's state. `desenhar` culls each fighter by distance and then by screen
 * bounds before drawing. `tl` and `posar` supply the clip time and the per-bone overrides for that
 * draw. All four fighters share one light, and each has its own material.
 */
package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Poses procedurais por bone ({@link AmReinoModelos.Posar}) e tabelas dos
 * lutadores na trama da serpente.
 */
final class AmReinoSerpenteBonecos {
	private AmReinoSerpenteBonecos() {}

	/**
	 * These indices select the matching entry in MODELO, CLIPE, ESC, RAIO and MAT, so those arrays
	 * must keep N entries in this order.
	 */
	static final int CORREDOR = 0, KAIOH = 1, BUBBLES = 2, GREGORY = 3, N = 4;
	static final String[] MODELO = {"master_goku", "master_kaiosama", "serpente_bubbles", "serpente_gregory"};
	static final String[] CLIPE = {"walk", "idle", "correr", "pular"};
	static final double[] ESC = {0.048, 0.062, 0.075, 0.07};
	/**
	 * Used twice in desenhar: as the lift along the model's up column that finds the culling
	 * centre, and times 1.5 as the culling radius.
	 */
	static final double[] RAIO = {1.6, 2.0, 1.6, 1.2};
	static final double LONGE = 220;
	static final AmReinoModelos.Luz LUZ = new AmReinoModelos.Luz()
			.sol(-0.45, 0.5, -0.75).solCor(1.25, 0.86, 0.48).ceu(0.3, 0.17, 0.22).chao(0.36, 0.12, 0.03)
			.nevoa(0.83, 0.33, 0.075, 0.0022);
	/**
	 * The first three fighters share one rim setting; only GREGORY's differs.
	 */
	static final AmReinoModelos.Mat[] MAT = {
			new AmReinoModelos.Mat().rim(0.3, 1.0, 0.85, 0.75),
			new AmReinoModelos.Mat().rim(0.3, 1.0, 0.85, 0.75),
			new AmReinoModelos.Mat().rim(0.3, 1.0, 0.85, 0.75),
			new AmReinoModelos.Mat().rim(0.35, 0.7, 1.0, 0.5)};

	/** Corrida frenética: amplia o giro de braços e pernas (x1.7)
	 *  e dobra os cotovelos (~-35°). */
	static final AmReinoModelos.Posar CORRIDA = (bone, nome) -> {
		// Bones not listed keep the clip's rotation untouched.
		switch (nome) {
			case "right_arm", "left_arm", "right_leg", "left_leg" -> AmReinoModelos.escalarGiro(bone, 1.7);
			case "right_forearm", "left_forearm" -> AmReinoModelos.somarGraus(bone, -35, 0, 0);
		}
	};

	/* ===== trajetória ===== */

	/** Pose de mundo de um lutador no tempo t. */
	static double[] pose(AmReinoSerpente serpente, int quem, double t) {
		// Returns a row-major 4x4 matrix as 12 doubles, with translation at 3, 7 and 11, or null
		// when the fighter has no place yet.
		return switch (quem) {
			case CORREDOR -> {
				double[][] est = serpente.est; if (est == null || est.length < 2) yield null;
				int n = est.length;
				// Arc length along est grows linearly from corS0 at corT0. The negated test also
				// rejects NaN. For example, with passo 2 and s = 5 we get segment i = 2 and kk =
				// 0.5.
				double s = serpente.corS0 + serpente.corV * (t - serpente.corT0);
				if (!(s > 0 && s < (n - 2) * serpente.passo)) yield null;
				int i = (int) Math.max(0, Math.min(n - 2, Math.floor(s / serpente.passo)));
				double kk = AmPalcoRuido.clamp(s / serpente.passo - i, 0, 1);
				double[] a = est[i], b = est[i + 1], p = AmReinoSerpente.mix(a, b, kk);
				double[] dir = AmReinoSerpenteGeo.norm(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
				// The yaw comes from the current segment's direction, so the runner faces along
				// the path. The bounce added to height stays between 0 and 0.10.
				double[] g = AmReinoModelos.giroPrevia(Math.atan2(dir[0], dir[2]), 0.14, 0);
				// corrida frenética: saltitando sem trégua
				yield new double[]{g[0], g[1], g[2], p[0], g[3], g[4], g[5],
						p[1] + Math.abs(Math.sin(t * 9.4)) * 0.10, g[6], g[7], g[8], p[2]};
			}
			case KAIOH -> serpente.mKaioh == null ? null : meiaVolta(serpente.mKaioh);
			case BUBBLES -> {
				if (serpente.pkC == null) yield null;
				double ang = t * 1.15;
				// u0 is the x axis with its component along eixo removed, and v0 completes the
				// frame. up turns in that plane at 1.15 rad per unit time, and frente is its
				// tangent, so Bubbles faces the way it orbits.
				double[] eixo = AmReinoSerpenteGeo.norm(0.25, 0.2, 1.0),
						u0 = AmReinoSerpenteGeo.norm(1 - eixo[0] * eixo[0], -eixo[1] * eixo[0], -eixo[2] * eixo[0]),
						v0 = AmReinoSerpenteGeo.cross(eixo, u0);
				double ca = Math.cos(ang), sa = Math.sin(ang), h = serpente.planetaR + 0.02;
				double[] up = {u0[0] * ca + v0[0] * sa, u0[1] * ca + v0[1] * sa, u0[2] * ca + v0[2] * sa};
				double[] frente = {-u0[0] * sa + v0[0] * ca, -u0[1] * sa + v0[1] * ca, -u0[2] * sa + v0[2] * ca};
				yield meiaVolta(AmReinoSerpenteGeo.base(new double[]{serpente.pkC[0] + up[0] * h, serpente.pkC[1] + up[1] * h, serpente.pkC[2] + up[2] * h}, up, frente));
			}
			default -> { // GREGORY: pula senoidal em volta do planeta
				if (serpente.pkC == null || serpente.upArv == null) yield null;
				// ciclo is the phase inside one jump, at 1.25 jumps per unit time. Height peaks
				// 1.1 above planetaR at ciclo 0.5, and ang advances 0.9 per jump.
				double ciclo = (t * 1.25) % 1, kk = Math.floor(t * 1.25),
						ang = kk * 0.9 + ciclo * 0.9;
				double[] dir = AmReinoSerpenteGeo.norm(AmPalcoGl.girar(AmPalcoGl.girar(serpente.upArv, new double[]{1, 0, 0}, -0.32 + 0.12 * Math.sin(ang)), serpente.upArv, ang));
				double h = serpente.planetaR + Math.sin(Math.PI * ciclo) * 1.1;
				yield meiaVolta(AmReinoSerpenteGeo.base(new double[]{serpente.pkC[0] + dir[0] * h, serpente.pkC[1] + dir[1] * h, serpente.pkC[2] + dir[2] * h}, dir, new double[]{Math.cos(ang), 0, Math.sin(ang)}));
			}
		};
	}

	/** Gira a matriz meia volta em Y. */
	static double[] meiaVolta(double[] mat) {
		// Applied after the world matrix, so the model turns to face the other way.
		return AmReinoSerpenteGeo.mul(mat, AmReinoSerpenteGeo.rotY(Math.PI));
	}

	/* ===== animação ===== */

	static double tl(int quem, double t) {
		return switch (quem) {
			case CORREDOR -> t * 2.3;
			case BUBBLES -> t * 1.1;
			// Gregory's clip restarts with every jump, covering 0 to 0.8, in step with the height
			// arc.
			case GREGORY -> ((t * 1.25) % 1) * 0.8;
			default -> t;
		};
	}

	/** Pose da corrida do corredor ou do braço do Kaioh; null para os demais. */
	static AmReinoModelos.Posar posar(int quem, double t) {
		if (quem == CORREDOR) return CORRIDA;
		if (quem != KAIOH) return null;
		// ac scales the raised right arm, easing up from 0.65 after t 20.6. bz wobbles between -6
		// and 42 degrees at 7 rad per unit time.
		double ac = 0.65 + 0.35 * AmPalcoRuido.ss((t - 20.6) / 0.8);
		double bx = -150 * ac;
		double bz = (18 + 24 * Math.sin(t * 7.0)) * ac;
		double ri = AmPalcoRuido.ss((t - 23.2) / 0.35), sa = Math.abs(Math.sin(t * 13.6));
		// The lambdas capture this frame's values, so posar must be called again every frame, as
		// desenhar does.
		return ri > 0
				? (bone, nome) -> { // impulso: braço para trás, corpo inclina
					switch (nome) {
						case "right_arm" -> AmReinoModelos.somarGraus(bone, bx * (1 - ri) - 36 * ri, -10 * ri, bz * (1 - ri) + 18 * ri);
						case "left_arm" -> AmReinoModelos.somarGraus(bone, -36 * ri, 10 * ri, -18 * ri);
						case "waist" -> AmReinoModelos.somarGraus(bone, (-12 - 6 * sa) * ri, 0, 0);
						case "head" -> AmReinoModelos.somarGraus(bone, (-20 - 6 * sa) * ri, 0, 0);
					}
				} : (bone, nome) -> {
				if ("right_arm".equals(nome)) AmReinoModelos.somarGraus(bone, bx, 0, bz);
			};
	}

	/** Parte de rotação 3x3 da matriz 4x4. */
	static double[] giro(double[] mat) {
		// Keeps columns 0 to 2 of the first three rows and drops the translation at 3, 7 and 11.
		return new double[]{mat[0], mat[1], mat[2], mat[4], mat[5], mat[6], mat[8], mat[9], mat[10]};
	}

	/** Desenha a cabeça da serpente e os quatro lutadores. */
	static void desenhar(AmReinoSerpente serpente, AmPalcoQuadro quadro, MultiBufferSource.BufferSource buffers) {
		double t = quadro.t;
		double[] centro = AmReinoSerpente.w(serpente.cabecaP);
		if (AmReinoModelos.naTela(quadro, centro[0], centro[1] + 3, centro[2], 18)) {
			AmReinoModelos.cabecaSerpente(quadro, buffers, "serpente_cabeca", centro[0], centro[1], centro[2],
					Math.toRadians(serpente.cabecaYaw), -Math.toRadians(serpente.cabecaEmpina), -0.16, 0.1, LUZ, t, true);
		}
		for (int quem = 0; quem < N; quem++) {
			double[] mat = pose(serpente, quem, t);
			if (mat == null) continue;
			double dx = mat[3] - quadro.cam[0], dy = mat[7] - quadro.cam[1], dz = mat[11] - quadro.cam[2];
			// Squared distances are compared, so no square root is needed.
			if (dx * dx + dy * dy + dz * dz > LONGE * LONGE) continue;
			// The culling centre is lifted RAIO along the matrix's second column, the model's up
			// axis, toward the middle of the body.
			double cx = mat[3] + mat[1] * RAIO[quem],
					cy = mat[7] + mat[5] * RAIO[quem],
					cz = mat[11] + mat[9] * RAIO[quem];
			if (!AmReinoModelos.naTela(quadro, cx, cy, cz, RAIO[quem] * 1.5)) continue;
			AmReinoModelos.desenhar(quadro, buffers, "serpente_" + MODELO[quem], MODELO[quem], null, CLIPE[quem],
					tl(quem, t), mat[3], mat[7], mat[11], giro(mat), ESC[quem], LUZ, MAT[quem],
					posar(quem, t), null);
		}
	}
}
