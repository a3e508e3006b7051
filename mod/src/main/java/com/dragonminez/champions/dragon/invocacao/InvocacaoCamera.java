package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.dragon.ShenlongRenderer;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Roteiro da câmera em <em>segundos absolutos</em>: cada plano do {@link InvocacaoRoteiroGerado} tem chaves
 * de posição e foco interpoladas por Catmull-Rom, além de curvas de FOV e rolagem.
 */
public final class InvocacaoCamera {

	/** Folga entre o olho e a pele (blocos). */
	public static final double FOLGA_CORPO = 0.8;
	/** Quantas vezes o olho foi empurrado para fora do corpo. */
	public static int empurroes;

	private InvocacaoCamera() {
	}

	/**
	 * Plano de um tempo. Sem o invocador, os dois últimos planos ficam de fora.
	 */
	public static int plano(float t, boolean invocador) {
		int ultimo = invocador ? InvocacaoRoteiroGerado.shots().length - 1 : InvocacaoRoteiroGerado.shots().length - 3;
		for (int i = 0; i <= ultimo; i++) {
			InvocacaoRoteiroGerado.Shot s = InvocacaoRoteiroGerado.shots()[i];
			if (!invocador && i > ultimo) break;
			if (t < s.to()) {
				/*
				 * Com o invocador, a partir de 53,705 o antepenúltimo plano corta direto para o penúltimo.
				 */
				if (invocador && i == InvocacaoRoteiroGerado.shots().length - 3 && t >= 53.705f) {
					return InvocacaoRoteiroGerado.shots().length - 2;
				}
				return i;
			}
		}
		// Past the end of every shot, the last allowed one is held.
		return ultimo;
	}

	public static float[] olho(int plano, float t) {
		return vetor(InvocacaoRoteiroGerado.shots()[plano].pos(), t);
	}

	public static float[] foco(int plano, float t) {
		return vetor(InvocacaoRoteiroGerado.shots()[plano].focus(), t);
	}

	/** Âncora da chave de {@code pos} em vigor no tempo dado. */
	public static int ancoraOlho(int plano, float t) {
		return ancora(InvocacaoRoteiroGerado.shots()[plano].pos(), t);
	}

	public static int ancoraFoco(int plano, float t) {
		return ancora(InvocacaoRoteiroGerado.shots()[plano].focus(), t);
	}

	public static float fov(int plano, float t) {
		return InvocacaoV2.curva(InvocacaoRoteiroGerado.shots()[plano].fov(), t);
	}

	public static float rolagem(int plano, float t) {
		return InvocacaoV2.curva(InvocacaoRoteiroGerado.shots()[plano].roll(), t);
	}

	private static float[] vetor(InvocacaoRoteiroGerado.Key[] k, float t) {
		int n = k.length;
		// Keys must be non-empty and sorted by time. Outside their range the end key is held.
		if (t <= k[0].t()) return new float[]{k[0].f(), k[0].u(), k[0].r()};
		if (t >= k[n - 1].t()) return new float[]{k[n - 1].f(), k[n - 1].u(), k[n - 1].r()};
		int i = 0;
		while (t > k[i + 1].t()) i++;
		// Neighbour keys are clamped at the ends, so the first and last segments reuse their end
		// key as the outer control point.
		InvocacaoRoteiroGerado.Key a = k[Math.max(0, i - 1)], b = k[i], c = k[i + 1], d = k[Math.min(n - 1, i + 2)];
		// Local parameter within the segment. For example, keys at 10 s and 12 s with t = 11 give
		// s = 0.5.
		float s = (t - b.t()) / (c.t() - b.t());
		float s2 = s * s, s3 = s2 * s;
		return new float[]{
				cr(a.f(), b.f(), c.f(), d.f(), s, s2, s3),
				cr(a.u(), b.u(), c.u(), d.u(), s, s2, s3),
				cr(a.r(), b.r(), c.r(), d.r(), s, s2, s3)
		};
	}

	/**
	 * Uses >=, so at exactly a key's time that key's anchor already applies.
	 */
	private static int ancora(InvocacaoRoteiroGerado.Key[] k, float t) {
		int i = 0;
		while (i + 1 < k.length && t >= k[i + 1].t()) i++;
		return k[i].anchor();
	}

	/**
	 * Catmull-Rom on one axis: s = 0 yields from and s = 1 yields to. prev and next only shape the
	 * tangents.
	 */
	private static float cr(float prev, float from, float to, float next, float s, float s2, float s3) {
		return 0.5f * ((2f * from)
				+ (-prev + to) * s
				+ (2f * prev - 5f * from + 4f * to - next) * s2
				+ (-prev + 3f * from - 3f * to + next) * s3);
	}

	/**
	 * Empurra o olho que caiu dentro do corpo do Shenlong para fora: cada elo é uma esfera cujo raio cresce
	 * ao longo do corpo, mais a folga. Até três passadas.
	 */
	public static Vec3 foraDoCorpo(Vec3 olho, BlockPos altar) {
		// só vale com elos atualizados há no máximo 250ms
		if (Util.m_137569_() - InvocacaoCorpo.eloEm > 250_000_000L) return olho;
		int L = ShenlongRenderer.LINKS;
		double ox = altar.m_123341_() + 0.5, oy = altar.m_123342_(), oz = altar.m_123343_() + 0.5;
		// Positions are taken relative to the altar block centre, the frame the ELO positions are
		// compared in.
		double x = olho.f_82479_ - ox, y = olho.f_82480_ - oy, z = olho.f_82481_ - oz;
		boolean mexeu = false;
		// Pushing out of one link can land the eye inside a neighbour, so every link is checked
		// again, up to three passes. A pass that pushes nothing ends the loop early.
		for (int volta = 0; volta < 3; volta++) {
			boolean agora = false;
			for (int b = 0; b <= L; b++) { // inclui b = L
				if (!InvocacaoCorpo.ELO_OK[b]) continue;
				float[] e = InvocacaoCorpo.ELO[b];
				// Radius grows linearly along the body, skin clearance included: b = 0 gives 0.6 +
				// 0.8 = 1.4 blocks, b = L gives 0.6 + 2.6 + 0.8 = 4.0 blocks.
				double r = 0.6 + 2.6 * b / L + FOLGA_CORPO;
				double dx = x - e[0], dy = y - e[1], dz = z - e[2];
				double d2 = dx * dx + dy * dy + dz * dz;
				// An eye outside the sphere needs no push. An eye almost on the centre has no
				// direction to push along, so it is left alone instead of being divided by a
				// near-zero length.
				if (d2 >= r * r || d2 < 1.0e-8) continue;
				double k = r / Math.sqrt(d2);
				x = e[0] + dx * k;
				y = e[1] + dy * k;
				z = e[2] + dz * k;
				agora = true;
			}
			if (!agora) break;
			mexeu = true;
		}
		// Counts calls that moved the eye, not individual pushes.
		if (mexeu) empurroes++;
		return mexeu ? new Vec3(ox + x, oy + y, oz + z) : olho;
	}

	/**
	 * Câmera do "adeus": o olho recua e o foco parte do dragão e sobe conforme o céu volta, nunca abaixo
	 * da altura dos feixes.
	 *
	 * @param tA segundos desde o início do "adeus".
	 * @return {olho, foco}.
	 */
	public static float[][] adeus(float tA, float[] cabeca) {
		float ceu = InvocacaoV2.ceuVoltaDepoisDoPedido();
		float sobe = InvocacaoV2.suave(ceu - 3.8f, ceu - 0.2f, tA);
		float recua = InvocacaoV2.suave(0.4f, ceu - 0.4f, tA);
		// As recua goes from 0 to 1, the eye moves from (16, 3.5, 7) to (27, 2.4, 11).
		float[] olho = {16f + 11f * recua, 3.5f - 1.1f * recua, 7f + 4f * recua};
		// Without a head position the focus starts at (0, 24, 0).
		float[] alvoDragao = cabeca == null ? new float[]{0f, 24f, 0f} : new float[]{cabeca[0] * 0.6f, cabeca[1] * 0.75f, cabeca[2] * 0.6f};
		float k = InvocacaoV2.suave(1.8f, 3.6f, tA);
		// As k goes from 0 to 1, the focus height eases from the dragon target to at most 20,
		// while x and z shrink to 0.
		float base = alvoDragao[1] + (Math.min(alvoDragao[1], 20f) - alvoDragao[1]) * k;
		float feixes = 3.0f + 64.0f * sobe;
		// The focus never sits below the beams, which rise from 3 to 67 as sobe goes from 0 to 1.
		float[] foco = {alvoDragao[0] * (1f - k), Math.max(base, feixes), alvoDragao[2] * (1f - k)};
		return new float[][]{olho, foco};
	}
}
