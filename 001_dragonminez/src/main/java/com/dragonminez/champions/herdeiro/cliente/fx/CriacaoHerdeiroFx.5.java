package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * The u0, u1, u4, wb and ab buffers are reused by every call, so one instance must not draw from
 * two threads or re-enter itself while a call is running.
 */
public final class CriacaoHerdeiroFx extends HerdeiroFxBase {
	private static final double[] QUENTE = {1.0, 0.93, 0.74};
	private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
	private final double[] wb = new double[64];
	private final double[] ab = new double[64];
	private final double[] u0 = new double[3];
	private final double[] u1 = new double[3];
	private final double[] u4 = new double[3];

	/**
	 * Preenche {@code saida} com um anel vertical em torno de {@code centro}, no plano formado
	 * pela lateral da direção (dirX, dirZ) e pelo eixo Y. Devolve quantos pontos foram escritos
	 * (no máximo 62).
	 */
	private int anelVertical(double[] centro, double dirX, double dirZ, double raio, double fase, int pontos,
			double[][] saida) {
		// Capping at 62 keeps every index written here and by callers inside the 64-slot width and
		// alpha buffers; a zero or negative count writes nothing and the division in the loop
		// never runs.
		int total = Math.min(pontos, 62);
		// The lateral axis is the direction turned 90° about Y, e.g. (0, 1) gives (-1, 0), so the
		// ring stands upright across the facing.
		double lateralX = -dirZ;
		double lateralZ = dirX;
		for (int i = 0; i < total; i++) {
			double ang = fase + i * Math.PI * 2.0 / total;
			double horizontal = Math.cos(ang) * raio;
			double vertical = Math.sin(ang) * raio;
			saida[i][0] = centro[0] + lateralX * horizontal;
			saida[i][1] = centro[1] + vertical;
			saida[i][2] = centro[2] + lateralZ * horizontal;
		}
		return total;
	}

	/**
	 * Mão do Kaioshin: um selo dourado se abre diante da mão, fios de luz ligam a mão aos alvos,
	 * anéis sobem pelos corpos e, no estouro, ondas, pétalas e sopros se espalham a partir dos pés.
	 * Os alvos grandes recebem um selo maior e anéis que descem sobre eles.
	 */
	public void maoDoKaioshin(PincelFx fx, double[] mao, double yaw, double[][] corpos, double[][] pes,
			double[] alturas, int n, double[][] grandes, double[] alturasGrandes, int nGrandes, double tempo,
			double t, double chegada, double duracao, double escala, int semente, double forca) {
		double fim = chegada + duracao;
		// Nothing is drawn before 0 or more than 1.1 after the burst (fim + 0.14), so burst
		// effects must end inside that window.
		if (t < 0.0 || t > fim + 0.14 + 1.1) {
			return;
		}
		// A yaw of 0 faces (0, 0, 1) and a yaw of 90 faces (-1, 0, 0).
		double dirX = -Math.sin(Math.toRadians(yaw));
		double dirZ = Math.cos(Math.toRadians(yaw));
		double pausa = HerdeiroCena.pausa(t, chegada, 90.0);
		double estouro = fim + 0.14;
		double pausaEstouro = HerdeiroCena.pausa(t, estouro, 110.0);
		double vidaMao = FxMat.ss(0.0, chegada * 0.8, t) * (1.0 - FxMat.ss(estouro + 0.1, estouro + 0.5, t));
		if (vidaMao > 0.003 && mao != null) {
			// selo vertical diante da mão
			u0[0] = mao[0] + dirX * 0.28;
			u0[1] = mao[1] + 0.02;
			u0[2] = mao[2] + dirZ * 0.28;
			double raio = 0.46 * FxMat.eout(FxMat.ss(0.0, chegada * 0.8, t))
					* (1.0 + 0.25 * FxMat.soco(pausaEstouro, estouro - 0.03, 0.03, 0.25));
			double giro = tempo * 1.4;
			int nAnel = anelVertical(u0, dirX, dirZ, raio, giro, 32, pts);
			for (int k = 0; k < nAnel; k++) {
				wb[k] = 0.07;
				ab[k] = vidaMao;
			}
			tracar(fx, pts, nAnel, VEU_OURO, 1.4, 0.4 * vidaMao, HerdeiroCores.OURO, 0.85,
					HerdeiroCores.NUC_OURO, 0.3, 0.95, true);

			// triângulo interno girando ao contrário (fechado repetindo o primeiro ponto)
			anelVertical(u0, dirX, dirZ, raio * 0.62, -giro * 1.3, 3, pts2);
			// Copies the first vertex's three coordinates into row 3 so that drawing 4 points
			// closes the triangle; pts2 needs at least 4 rows here and 12 for the light thread.
			System.arraycopy(pts2[0], 0, pts2[3], 0, 3);
			for (int k = 0; k < 4; k++) {
				wb[k] = 0.04;
				ab[k] = 0.85 * vidaMao;
			}
			tracar(fx, pts2, 4, null, 0.0, 0.0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO, 0.3, 0.9,
					false);

			// raios em leque acima do selo, o do meio mais longo
			double lateralX = -dirZ;
			double lateralZ = dirX;
			for (int k = 0; k < 5; k++) {
				// The angles run from 30° to 150°, so every ray points above the seal centre and
				// ray 2 points straight up.
				double ang = Math.toRadians(30 + k * 30);
				double cosAng = Math.cos(ang);
				double sinAng = Math.sin(ang);
				double dentro = raio * 1.05;
				// The outer length is 1.80 × raio for the middle ray, 1.70 for its neighbours and
				// 1.55 for the two edge rays.
				double fora = raio * (1.55 + 0.25 * (k == 2 ? 1.0 : k != 1 && k != 3 ? 0.0 : 0.6));
				pts2[0][0] = u0[0] + lateralX * cosAng * dentro;
				pts2[0][1] = u0[1] + sinAng * dentro;
				pts2[0][2] = u0[2] + lateralZ * cosAng * dentro;
				pts2[1][0] = u0[0] + lateralX * cosAng * fora;
				pts2[1][1] = u0[1] + sinAng * fora;
				pts2[1][2] = u0[2] + lateralZ * cosAng * fora;
				wb[0] = 0.07;
				wb[1] = 0.01;
				ab[0] = vidaMao;
				ab[1] = vidaMao;
				tracar(fx, pts2, 2, null, 0.0, 0.0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO, 0.3, 0.9,
						false);
			}
			halo(fx, u0, 0.9, HerdeiroCores.OURO, 0.35 * vidaMao);
			pt(fx, u0[0], u0[1], u0[2], QUENTE, 0.8 * vidaMao, 0.12);
		}

		for (int k = 0; k < n; k++) {
			double[] pe = pes[k];
			double[] corpo = corpos[k];
			// Without alturas the height defaults to 1.9; otherwise alturas must hold n entries.
			double altura = alturas == null ? 1.9 : alturas[k];
			// The fade-out follows pausaEstouro, not t, so the seal lingers through the burst
			// pause.
			double vidaSelo = FxMat.ss(0.02, chegada, t) * (1.0 - FxMat.ss(estouro + 0.05, estouro + 0.4, pausaEstouro));
			double giro = tempo * 0.8 + k;
			if (vidaSelo > 0.003) {
				selo(fx, pe, 0.95, giro, FxMat.ss(0.02, chegada, t), vidaSelo * (0.8 + 0.2 * Math.sin(tempo * 5.0 + k)),
						true, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
			}
			double subida = FxMat.ss(chegada - 0.02, chegada + 0.15, pausa) * (1.0 - FxMat.ss(fim, fim + 0.08, t));
			if (subida > 0.003) {
				// faíscas subindo em espiral do pé até o topo do corpo
				double topoY = corpo[1];
				// The step is clamped to at least 1 so a zero or negative fx.passo() cannot stall
				// the loop.
				for (int j = 0; j < 10; j += Math.max(1, fx.passo())) {
					double f = fr(tempo * 0.9 + FxMat.hash1(j, semente + k));
					double ang = FxMat.hash1(j, semente + 2 + k) * 6.283 + f * 2.0;
					pt(fx, pe[0] + Math.cos(ang) * 0.45 * (1.0 - f * 0.5),
							FxMat.lerp(pe[1] + 0.05, topoY + 0.1, f),
							pe[2] + Math.sin(ang) * 0.45 * (1.0 - f * 0.5),
							j % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
							0.75 * subida * Math.sin(Math.PI * f), 0.06);
				}
				for (int j = 0; j < 2; j++) {
					double y = corpo[1] + altura * (j == 0 ? 0.22 : 0.62);
					double r = 0.58 + 0.05 * Math.sin(tempo * 3.0 + j);
					anel(fx, corpo[0], y, corpo[2], r, tempo * (j == 0 ? 1.6 : -1.3) + k, 0.82, 40, 0.07,
							0.85 * subida, VEU_OURO, 0.3 * subida, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.025);
				}
				if (mao != null) {
					// fio de luz da mão até o peito do alvo
					double fio = FxMat.ss(chegada - 0.1, chegada + 0.05, pausa) * (1.0 - FxMat.ss(fim, fim + 0.15, t));
					if (fio > 0.003) {
						u1[0] = corpo[0];
						u1[1] = corpo[1] + altura * 0.55;
						u1[2] = corpo[2];
						int nFio = 12;
						for (int p = 0; p < nFio; p++) {
							double f = p / (nFio - 1.0);
							pts2[p][0] = FxMat.lerp(mao[0] + dirX * 0.28, u1[0], f);
							pts2[p][2] = FxMat.lerp(mao[2] + dirZ * 0.28, u1[2], f);
							// The thread starts 0.28 ahead of the hand, like the seal, and sags
							// 0.35 at its midpoint, plus a 0.04 ripple.
							pts2[p][1] = FxMat.lerp(mao[1], u1[1], f) - 0.35 * Math.sin(Math.PI * f)
									+ 0.04 * Math.sin(f * 18.0 - tempo * 9.0);
							wb[p] = 0.03;
							ab[p] = fio * (0.45 + 0.3 * Math.sin(f * 7.0 - tempo * 6.0));
						}
						tracar(fx, pts2, nFio, null, 0.0, 0.0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO,
								0.35, 0.8, false);
					}
				}
			}

			// estouro: halo, ondas, pétalas, pontos quentes e sopros a partir do pé
			double flash = FxMat.sat((pausaEstouro - estouro) / 0.55);
			if (pausaEstouro >= estouro && flash < 1.0) {
				double soco = FxMat.soco(pausaEstouro, estouro - 0.03, 0.03, 0.22);
				u4[0] = pe[0];
				u4[1] = pe[1] + 0.25;
				u4[2] = pe[2];
				halo(fx, u4, 1.9, HerdeiroCores.OURO_CLARO, 0.5 * soco);
				onda(fx, pe, 0.3, 3.0, flash, 0.3, 1.0, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
				onda(fx, pe, 0.2, 1.8, FxMat.sat((pausaEstouro - estouro - 0.06) / 0.5), 0.16, 0.8,
						HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
				for (int j = 0; j < 10; j += Math.max(1, fx.passo())) {
					double ang = FxMat.hash1(j, semente + 40 + k) * 6.283;
					double rr = 0.6 + 0.6 * FxMat.hash1(j, semente + 41 + k);
					double r = 1.6 * rr * FxMat.eout(flash);
					// 4·f·(1−f) peaks at 1 when flash is 0.5, so each petal arcs 1.1 × rr above
					// the foot.
					double y = pe[1] + 0.1 + 1.1 * rr * 4.0 * flash * (1.0 - flash);
					petalaSolta(fx, pe[0] + Math.cos(ang) * r, y, pe[2] + Math.sin(ang) * r, flash * 8.0 + j,
							0.09, 0.9 * (1.0 - flash),
							j % 3 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
							j % 3 == 0 ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
				}
				for (int j = 0; j < 6; j++) {
					double ang = giro + j * Math.PI / 3.0;
					double r = 0.95 + 0.6 * flash;
					pt(fx, pe[0] + Math.cos(ang) * r, pe[1] + 0.05 + 1.2 * FxMat.eout(flash),
							pe[2] + Math.sin(ang) * r, QUENTE, 0.8 * (1.0 - flash), 0.08);
				}
				if (forca > 0.4) {
					for (int j = 0; j < 6; j++) {
						// 1.047 is about π/3, giving six puffs; the mask keeps the puff index in
						// 0..15.
						double ang = j * 1.047 + semente;
						double r = 0.7 + 1.0 * FxMat.eout(flash);
						fx.sopro(pe[0] + Math.cos(ang) * r, pe[1] + 0.25 + 0.4 * flash,
								pe[2] + Math.sin(ang) * r, 1.0 + 0.8 * flash, 0.55, 0.42, 0.22, 0.35 * (1.0 - flash),
								0.25 * (1.0 - flash), 0.15 * (1.0 - flash), 0.03 * (1.0 - flash), (j + k) & 15, ang, 0.3,
								0.4);
					}
				}
			}
		}

		for (int k = 0; k < nGrandes; k++) {
			double[] grande = grandes[k];
			double altura = alturasGrandes == null ? 2.6 : alturasGrandes[k];
			double vidaSelo = FxMat.ss(0.02, chegada, t) * (1.0 - FxMat.ss(chegada + 0.8, chegada + 1.3, t));
			selo(fx, grande, 1.45, tempo * 0.6, FxMat.ss(0.02, chegada, t), vidaSelo, true, HerdeiroCores.OURO,
					HerdeiroCores.NUC_OURO);
			// anéis descem do alto e se apertam em volta do alvo grande
			double queda = FxMat.sat((pausa - chegada) / 0.14);
			double vidaAnel = (1.0 - FxMat.ss(chegada + 0.5, chegada + 0.9, pausa)) * FxMat.ss(chegada - 0.05, chegada, pausa);
			if (vidaAnel > 0.003) {
				double y = grande[1] + FxMat.lerp(altura + 1.6, altura * 0.78, FxMat.ein(queda));
				double r = FxMat.lerp(1.35, 0.85, FxMat.eout(FxMat.sat((pausa - chegada - 0.14) / 0.4)));
				anel(fx, grande[0], y, grande[2], r, tempo, 1.0, 44, 0.16, vidaAnel, VEU_OURO, 0.4 * vidaAnel,
						HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.05);
				anel(fx, grande[0], y - 0.12, grande[2], r * 0.9, -tempo, 1.0, 44, 0.07, 0.7 * vidaAnel, null, 0.0,
						HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.025);
			}
			onda(fx, grande, 0.5, 3.2, FxMat.sat((pausa - chegada - 0.12) / 0.6), 0.28, 1.0, HerdeiroCores.OURO,
					HerdeiroCores.NUC_OURO);
		}
	}

	/**
	 * Florada: um anel dourado desabrocha no chão com a semente da vida e folhas, pétalas sobem,
	 * brotos crescem nos alvos e, na abertura, a flor grande se firma sobre cada um.
	 *
	 * @param fachos por alvo: true = ergue também um facho de cura.
	 */
	public void florada(PincelFx fx, double[] centro, double[][] alvos, double[] alturas, boolean[] fachos, int n,
			double tempo, double t, double chegada, double duracao, double alcance, int semente, double forca) {
		double abre = chegada + duracao;
		double fim = abre + 2.0;
		if (t < 0.0 || t > fim) {
			return;
		}
		double pausa = HerdeiroCena.pausa(t, abre, 100.0);
		double vida = 1.0 - FxMat.ss(fim - 0.7, fim, t);
		double raio = 2.6;
		// After the opening, the ring dims to 55% of its strength.
		double vidaAnel = vida * (1.0 - 0.45 * FxMat.ss(abre + 0.4, abre + 1.2, pausa));
		double desenrola = FxMat.ss(0.0, chegada * 0.9, t);
		double giro = tempo * 0.25 + semente;
		if (vidaAnel > 0.003) {
			anel(fx, centro[0], centro[1] + 0.03, centro[2], raio, giro - Math.PI * desenrola, desenrola, 56, 0.24,
					vidaAnel, VEU_OURO, 0.4 * vidaAnel, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.045);
			sementeDaVida(fx, centro, raio * 0.46, -giro * 1.5, FxMat.ss(0.1, chegada * 1.05, t), 0.85 * vidaAnel,
					0.12, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
			double folhas = FxMat.ss(0.35 * chegada, chegada, t);
			for (int k = 0; k < 6; k++) {
				double ang = giro + k * Math.PI / 3.0 + Math.PI / 6.0;
				folha(fx, centro[0] + Math.cos(ang) * raio, centro[1] + 0.03, centro[2] + Math.sin(ang) * raio, ang,
						0.25, 0.65 * folhas, 0.3, 0.1, 1, vidaAnel * folhas, HerdeiroCores.OURO,
						HerdeiroCores.NUC_OURO, null);
			}
		}
		onda(fx, centro, raio, alcance, FxMat.sat((t - chegada) / 0.42), 0.22, 0.9, HerdeiroCores.OURO_CLARO,
				HerdeiroCores.NUC_OURO);
		for (int k = 0; k < 10; k += Math.max(1, fx.passo())) {
			// Each petal starts 0.04 after the previous one and rises for 0.8; outside (0, 1) it
			// is skipped.
			double sobe = FxMat.sat((t - 0.05 - k * 0.04) / 0.8);
			if (sobe <= 0.0 || sobe >= 1.0) {
				continue;
			}
			double ang = giro + k * 0.628 + sobe * 1.4;
			double r = raio * (0.6 + 0.35 * FxMat.hash1(k, semente));
			petalaSolta(fx, centro[0] + Math.cos(ang) * r, centro[1] + 0.1 + 1.6 * FxMat.eout(sobe),
					centro[2] + Math.sin(ang) * r, sobe * 6.0 + k, 0.09, 0.8 * Math.sin(Math.PI * sobe),
					k % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_OURO);
		}

		// com muitos alvos, menos partículas por alvo
		double densidade = Math.min(1.0, 3.0 / Math.max(1, n));
		for (int k = 0; k < n; k++) {
			double[] alvo = alvos[k];
			double altura = alturas == null ? 1.9 : alturas[k];
			// alvos mais distantes do anel começam um pouco depois
			double inicioAlvo = chegada + 0.42
					* FxMat.sat((Math.hypot(alvo[0] - centro[0], alvo[2] - centro[2]) - raio) / Math.max(0.1, alcance - raio));
			if (t < inicioAlvo) {
				continue;
			}
			double cresce = FxMat.sat((t - inicioAlvo) / 0.4);
			double giroAlvo = tempo * 0.35 + semente + k * 1.7;
			double vidaBroto = 1.0 - FxMat.ss(abre, abre + 0.25, pausa);
			if (vidaBroto > 0.003) {
				broto(fx, alvo, tempo, cresce, giroAlvo - 6.0 * (1.0 - FxMat.eout(cresce)), 0.0,
						1.25 + 0.3 * FxMat.ss(abre - 0.3, abre, t), vidaBroto, true, false, semente + k, forca);
			}
			if (pausa >= abre) {
				// Reduced density draws 6 petals instead of 7, and the last flag is set only at
				// full density.
				florGrande(fx, alvo, 1.35, densidade < 1.0 ? 6 : 7, FxMat.sat((pausa - abre) / 0.4), giroAlvo, vida,
						HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, HerdeiroCores.VERDE_CLARO,
						HerdeiroCores.NUC_VERDE, tempo, densidade >= 1.0);
				onda(fx, alvo, 0.3, 2.0, FxMat.sat((pausa - abre) / 0.55), 0.14, 0.9, HerdeiroCores.OURO_CLARO,
						HerdeiroCores.NUC_OURO);
				// The count is truncated, e.g. densidade 0.5 and forca 0.3 give 10 × 0.5 × 0.5 =
				// 2.5, so 2 particles.
				curaSobe(fx, alvo, altura, pausa, abre + 0.04, 1.2, (int) (10.0 * densidade * Math.max(0.5, forca)),
						semente + 17 * k, HerdeiroCores.OURO_CLARO, HerdeiroCores.VERDE_CLARO, 1.0);
				double soco = FxMat.soco(pausa, abre - 0.03, 0.03, 0.3);
				if (soco > 0.01) {
					u4[0] = alvo[0];
					u4[1] = alvo[1] + 0.5;
					u4[2] = alvo[2];
					halo(fx, u4, 1.5, HerdeiroCores.OURO_CLARO, 0.45 * soco);
				}
				// With a null fachos array no target gets a beam; otherwise it needs n entries.
				if (fachos != null && fachos[k]) {
					facho(fx, alvo, altura, pausa - abre, semente + k, forca);
				}
			}
		}
	}
}
