package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Sala do Tempo: pares de mestres treinando.
 * Golpes de curto alcance: impacto, empurrão, faíscas e anéis
 * de ar no ponto de contato.
 */
final class AmReinoSalaTempoTreino {
	/** Mestres de cada par. */
	static final String[][] MESTRES = {{"master_goku", "master_piccolo"}, {"master_gohan", "master_vegeta"}};
	static final double[] ESC = {3.0, 2.6};
	static final double[] SEP = {7.4, 6.6};
	/** Ângulo base do eixo de cada par. */
	static final double[] EIXO = {0.75, 0.4};
	/**
	 * Center x, y, z of the flying pair. Like the ground pair, its z is negated when read in
	 * atualizar (mz = -par[2]).
	 */
	static final double[] NO_AR = {40.0, 16.0, 140.0};

	/**
	 * One entry per pair: {x, y, z of the center, axis angle, phase, flies if > 0}. A null entry
	 * skips that pair in atualizar and desenhar.
	 */
	final double[][] pares = new double[2][];
	/**
	 * Fighters are indexed f = ip * 2 + k, so pair 0 owns 0 and 1 and pair 1 owns 2 and 3.
	 */
	final double[][] pose = new double[4][11];
	final double[][] pos = new double[4][3];
	final double[] giroY = new double[4];
	/* poeira do impacto: {x,y,z, tamanho, r,g,b, a} */
	final float[] poeira = new float[48 * 16];
	/**
	 * Counts dust entries of 8 floats each. It is reset every frame and capped at 48 * 16 / 8 =
	 * 96.
	 */
	int nPoeira;
	private double tau;

	static final boolean EM_SEQUENCIA = true;
	/** Sentido de cada mestre do par ao longo do eixo; ±1. */
	static final double[] OLHA = {1, -1};

	static final int NP = 11;
	/* pose: cintura x, cintura y, braço dir. x, braço esq. x, antebraço dir., antebraço esq.,
	   abertura dos braços (z), perna dir., perna esq., joelho dir., joelho esq. */
	static final double[] GUARDA = {-0.12, 0, 0.85, 1.05, 1.7, 1.9, 0.12, -0.25, 0.35, -0.4, -0.25};
	static final double[] SOCO = {-0.28, -0.35, 1.55, 0.55, 0.05, 2.0, 0.08, -0.45, 0.5, -0.15, -0.3};
	static final double[] CHUTE = {0.3, 0.1, 0.5, 0.9, 1.3, 1.4, 0.4, 1.5, -0.12, -0.05, -0.25};
	static final double[] AVANCO = {-1.0, 0, -0.7, -0.7, 0.3, 0.3, 0.25, -0.5, -0.25, -0.7, -0.5};
	static final double[] RECUO = {0.55, 0.2, 0.4, -0.25, 0.6, 0.5, 0.5, 0.6, 0.3, -0.85, -0.6};

	void pares(double[] ringue) {
		pares[0] = new double[]{ringue[0], 2.5, ringue[2], EIXO[0], 0, 0};
		/* x,y,z do centro; eixo; fase; voa (>0) */
		pares[1] = new double[]{NO_AR[0], NO_AR[1], NO_AR[2], EIXO[1], 1.7, 1.0};
	}

	void atualizar(AmPalcoQuadro quadro, double tau, double[][] golpes,
				   AmPalcoLote fx, AmPalcoLote aneis, AmPalcoLote rastro) {
		this.tau = tau;
		nPoeira = 0;
		for (int ip = 0; ip < pares.length; ip++) {
			double[] par = pares[ip];
			if (par == null) continue;
			double fase = par[4], sep = SEP[ip];
			boolean voa = par[5] > 0;
			/* eixo do par oscila devagar */
			double giro = par[3] + 0.25 * Math.sin(tau * 0.35 + fase);
			double ex = Math.cos(giro), ez = Math.sin(giro);
			double mx = par[0], my = par[1], mz = -par[2];
			for (int k = 0; k < 2; k++) {
				int f = ip * 2 + k;
				// Each fighter stands half the separation from the center, for example 3.7 units
				// on each side for SEP 7.4.
				double s = k == 0 ? -sep / 2 : sep / 2;
				pos[f][0] = mx + ex * s;
				pos[f][1] = my;
				pos[f][2] = mz + ez * s;
				// The pose restarts from guard every frame, so strike blends never pile up from
				// one frame to the next.
				System.arraycopy(GUARDA, 0, pose[f], 0, NP);
				/* balanço alto lento no voo, bob baixo e rápido no chão */
				double bob = voa ? 0.35 * Math.sin(tau * 2.1 + fase + k)
						: 0.08 * Math.abs(Math.sin(tau * 4.2 + fase + k * 1.6));
				double vai = 0.25 * Math.sin(tau * 1.3 + fase + k * 2) * OLHA[k];
				pos[f][1] += bob;
				pos[f][0] += ex * vai;
				pos[f][2] += ez * vai;
			}
			/* golpes deste par dentro da janela do impacto */
			for (double[] g : golpes) {
				// Hit layout: {hit time, pair, strength, attacker side 0/1, kick if > 0}. The
				// window runs from 0.26 before the hit to 1.2 after it.
				if ((int) g[1] != ip || tau < g[0] - 0.26 || tau >= g[0] + 1.2) continue;
				// This moves pos and pose of this pair, so it has to run after the base placement
				// above.
				golpe(quadro, g, ip, ex, ez, mx, mz, tau, fx, aneis, rastro);
			}
			/* orientação de cada mestre ao longo do eixo do par (rotação em Y) */
			for (int k = 0; k < 2; k++) {
				int f = ip * 2 + k;
				double dx = ex * OLHA[k], dz = ez * OLHA[k];
				double angulo = Math.atan2(-dx, -dz);
				double cosA = Math.cos(angulo), senA = Math.sin(angulo);
				giroY[f] = angulo;
				// rot[f] holds the row-major 3x3 rotation about Y by giroY[f].
				double[] mat = rot[f];
				mat[0] = cosA; mat[1] = 0;    mat[2] = senA;
				mat[3] = 0;    mat[4] = 1;    mat[5] = 0;
				mat[6] = -senA; mat[7] = 0;   mat[8] = cosA;
			}
		}
	}

	/**
	 * Scratch buffers reused on every call. Their contents only matter inside a single golpe call.
	 */
	private final double[] alvo = new double[3], de = new double[3], pi = new double[3];
	private final double[] antes = new double[NP];
	private final double[][] rot = new double[4][9];
	private final Vector4f dirV = new Vector4f();
	private final Pose[] poseMestres = {new Pose(), new Pose(), new Pose(), new Pose()};

	private void golpe(AmPalcoQuadro quadro, double[] gol, int ip, double ex, double ez,
					   double mx, double mz, double tau,
					   AmPalcoLote fx, AmPalcoLote aneis, AmPalcoLote rastro) {
		int lado = (int) gol[3], outro = 1 - lado;
		int idxA = ip * 2 + lado, idxD = ip * 2 + outro;
		double u = tau - gol[0], forca = gol[2];
		double sinalA = OLHA[lado], sinalD = OLHA[outro];
		double esc = ESC[ip];
		double[] pA = pos[idxA], pD = pos[idxD], par = pares[ip];
		/* ponto de contato diante do outro (0.9 esc) */
		alvo[0] = pD[0] - ex * sinalA * 0.9 * esc;
		alvo[1] = pD[1];
		alvo[2] = pD[2] - ez * sinalA * 0.9 * esc;
		if (u < 0 && u > -0.26) {
			/* desliza até o outro e já ergue o punho pra bater */
			double k = AmPalcoRuido.ss((u + 0.26) / 0.26);
			System.arraycopy(pA, 0, de, 0, 3);
			for (int i = 0; i < 3; i++) pA[i] += (alvo[i] - pA[i]) * k;
			/* pose de avanço durante o deslize */
			System.arraycopy(pose[idxA], 0, antes, 0, NP);
			// The weight peaks mid-slide and ends at 0.1 when k = 1, since sin(PI) = 0, so the
			// lunge pose mostly fades by contact.
			mistura(pose[idxA], antes, AVANCO, Math.sin(Math.PI * Math.min(1, k * 1.2)) * 0.9 + 0.1 * k);
			/* rastro entre a origem e o destino do avanço */
			double vx = pA[0] - de[0], vy = pA[1] - de[1], vz = pA[2] - de[2];
			double L = Math.sqrt(vx * vx + vy * vy + vz * vz);
			// The trail is only drawn when the slide this frame covers more than 0.3 units. It is
			// centered on the midpoint and raised 1.0 * esc.
			if (L > 0.3) esticado(rastro, quadro, (de[0] + pA[0]) / 2, (de[1] + pA[1]) / 2 + 1.0 * esc, (de[2] + pA[2]) / 2,
					1.3, L / 1.3 * 1.3, vx / L, vy / L, vz / L, 0.55, 0.46, 0.32, 0.7);
			return;
		}
		// Also reached at exactly u = -0.26, which leaves the fighters as placed.
		if (u < 0) return;
		/* impacto: o atacante volta aos poucos à guarda, o golpeado recua */
		double vol = AmPalcoRuido.ss((u - 0.35) / 0.75);
		// The attacker holds at the contact point, then drifts back toward where atualizar put it.
		// alvo is overwritten by this.
		for (int i = 0; i < 3; i++) { alvo[i] += (pA[i] - alvo[i]) * vol; pA[i] = alvo[i]; }
		mistura(pose[idxA], gol[4] > 0 ? CHUTE : SOCO, GUARDA, vol);
		/* empurrão: o golpeado é tirado do lugar na direção do golpe, amortecido */
		double emp = (1 - Math.pow(1 - Math.min(1, u / 0.35), 3)) * (1 - vol) * 3.2 * forca;
		// OLHA holds opposite signs, so -sinalD equals sinalA. The defender is pushed the way the
		// attacker faces.
		pD[0] += ex * (-sinalD * emp); pD[2] += ez * (-sinalD * emp);
		mistura(pose[idxD], RECUO, GUARDA, AmPalcoRuido.ss((u - 0.3) / 0.7));
		// Effects sit 0.5 * esc past the contact point and 1.5 * esc up.
		pi[0] = alvo[0] + ex * sinalA * 0.5 * esc; pi[1] = alvo[1] + 1.5 * esc; pi[2] = alvo[2] + ez * sinalA * 0.5 * esc;
		/* clarão */
		double kf = Math.exp(-u * 9) * forca;
		// With strength 1, exp(-9u) drops under 0.01 at about u = 0.51.
		if (kf > 0.01) {
			fx.sprite(quadro, pi[0], pi[1], pi[2], 2.6 + 2.0 * forca, 3.0 * kf, 2.0 * kf, 0.9 * kf, 1.0);
			fx.sprite(quadro, pi[0], pi[1], pi[2], 7.5, 0.7 * kf, 0.42 * kf, 0.18 * kf, 0.8);
		}
		/* anel de ar no ponto do impacto */
		if (u < 0.6) {
			// The radius grows from 1.5 to 10.5 over 0.6.
			double r = 1.5 + 9.0 * Math.pow(u / 0.6, 0.6);
			double ka = (1 - u / 0.6) * 0.9 * forca;
			aneis.sprite(quadro, pi[0], pi[1], pi[2], r, 1.0 * ka, 0.78 * ka, 0.5 * ka, 1.0);
		}
		/* faíscas em todas as direções: partículas ao redor do ponto, voando e morrendo */
		if (u < 0.4) {
			int n = quadro.pedir(8);
			double ks = 1 - u / 0.4, dist = 0.6 + 7.0 * u;
			for (int s = 0; s < n; s++) {
				// The hit time offsets the starting angle, so successive hits spray differently.
				// Angles are always spaced an eighth of a turn, whatever count pedir returns.
				double ang = s / 8.0 * Math.PI * 2 + gol[0];
				double dx = Math.cos(ang) * 0.6, dy = Math.sin(ang), dz = Math.sin(ang * 1.7) * 0.6;
				double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
				fx.sprite(quadro, pi[0] + dx / l * dist, pi[1] + dy / l * dist, pi[2] + dz / l * dist,
						0.35, 1.8 * ks, 1.2 * ks, 0.5 * ks, 1.0);
			}
		}
		/* poeira: só para pares perto do chão */
		if (par[1] < 6 && u < 1.1) {
			int n = quadro.pedir(6);
			double kd = (1 - u / 1.1) * 0.55, rr = 1.5 + 5.0 * Math.pow(u / 1.1, 0.5);
			for (int s = 0; s < n && nPoeira < poeira.length / 8; s++) {
				double ang = s / 6.0 * Math.PI * 2 + 0.7;
				int j = nPoeira++ * 8;
				poeira[j] = (float) (mx + Math.cos(ang) * rr);
				poeira[j + 1] = (float) (0.6 + par[1] + 1.2 * u);
				poeira[j + 2] = (float) (mz + Math.sin(ang) * rr);
				poeira[j + 3] = (float) (2 + 4 * u);
				poeira[j + 4] = (float) (0.42 * kd + 0.2);
				poeira[j + 5] = (float) (0.38 * kd + 0.18);
				poeira[j + 6] = (float) (0.32 * kd + 0.15);
				poeira[j + 7] = (float) kd;
			}
		}
	}

	static void mistura(double[] saida, double[] origem, double[] destino, double peso) {
		for (int i = 0; i < NP; i++) saida[i] = origem[i] + (destino[i] - origem[i]) * peso;
	}

	/** Sprite alongado no sentido do deslocamento, girado conforme a direção na tela. */
	void esticado(AmPalcoLote lote, AmPalcoQuadro quadro, double x, double y, double z, double tam,
				  double alonga, double dx, double dy, double dz, double red, double green, double blue, double alpha) {
		dirV.set((float) dx, (float) dy, (float) dz, 0);
		quadro.mv.transform(dirV);
		// The 1e-5 keeps the length from being zero when the direction points straight along the
		// view.
		double ax = dirV.x + 1.0e-5, ay = dirV.y + 1.0e-5, L = Math.sqrt(ax * ax + ay * ay);
		ax /= L; ay /= L;
		lote.sprite(quadro, x, y, z, tam, tam * alonga, Math.atan2(-ax, ay), 0f, 0f, 1f, 1f, red, green, blue, alpha);
	}

	/** Aplica a pose do mestre aos ossos do modelo. */
	static final class Pose implements AmReinoModelos.Posar {
		/**
		 * This shares pose[f] by reference once desenhar assigns it.
		 */
		double[] angulos = GUARDA;
		private final float[] valores = new float[3];

		@Override
		public void osso(GeoBone bone, String nome) {
			valores[0] = bone.getRotX();
			valores[1] = bone.getRotY();
			valores[2] = bone.getRotZ();
			if (posar(angulos, nome, valores)) {
				bone.setRotX(valores[0]);
				bone.setRotY(valores[1]);
				bone.setRotZ(valores[2]);
			}
		}
	}

	/**
	 * The waist adds to the clip's rotation, while the limbs replace theirs. Any other bone
	 * returns false and keeps its clip rotation.
	 */
	static boolean posar(double[] ang, String nome, float[] rot) {
		switch (nome) {
			case "waist" -> { rot[0] += (float) ang[0]; rot[1] += (float) ang[1]; }
			case "right_arm" -> { rot[0] = (float) ang[2]; rot[2] = (float) ang[6]; }
			case "left_arm" -> { rot[0] = (float) ang[3]; rot[2] = (float) -ang[6]; }
			case "right_forearm" -> rot[0] = (float) ang[4];
			case "left_forearm" -> rot[0] = (float) ang[5];
			case "right_leg" -> rot[0] = (float) ang[7];
			case "left_leg" -> rot[0] = (float) ang[8];
			case "right_knee" -> rot[0] = (float) ang[9];
			case "left_knee" -> rot[0] = (float) ang[10];
			default -> { return false; }
		}
		return true;
	}

	int desenhar(AmPalcoQuadro quadro, MultiBufferSource.BufferSource buffers, AmReinoModelos.Luz luz) {
		int n = 0;
		for (int f = 0; f < 4; f++) {
			int ip = f / 2, k = f % 2;
			if (pares[ip] == null) continue;
			// Models use 16 units per block.
			double esc = ESC[ip] / 16.0; /* bone_res 16 */
			double x = pos[f][0], y = pos[f][1], z = pos[f][2];
			// The cull sphere is centered at mid-body height, 16 * esc above the feet.
			if (!AmReinoModelos.naTela(quadro, x, y + 16 * esc, z, 26 * esc + 0.5)) continue;
			Pose poseHolder = poseMestres[f];
			poseHolder.angulos = pose[f];
			if (AmReinoModelos.desenhar(quadro, buffers, "sala_" + MESTRES[ip][k], MESTRES[ip][k], null, "idle",
					/* fase própria de cada mestre */
					tau + k * 0.7 + pares[ip][4], x, y, z, rot[f], esc, luz, MAT, poseHolder, null)) n++;
		}
		return n;
	}

	private static final AmReinoModelos.Mat MAT = AmReinoModelos.Mat.lambert();

}
