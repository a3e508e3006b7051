package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.natal.show.comum.NatalShowAgenda;
import com.dragonminez.champions.natal.show.comum.NatalShowMarcadores;
import com.dragonminez.champions.vistalonge.VistaLonge;
import com.dragonminez.champions.vistalonge.VlConfig;
import com.dragonminez.champions.vistalonge.VlRegiao;
import com.dragonminez.champions.vistalonge.VlVista;

/**
 * Liga a «vista de longe» durante o show, sobre a área do palco com uma folga em chunks.
 * Só é pedida durante a contagem e o show ao vivo; depois do fim é removida após o tempo
 * configurado. Tudo protegido num {@code try} porque, se a camada da vista de longe estiver
 * ausente, apenas se perde a vista, nunca o show.
 */
public final class NsVistaLonge {

	public static final String ID = "natal_show";

	/**
	 * Holds the iniciadoEm value seen on the first FIM step; 0 means no countdown is running.
	 */
	private static long fimMs = 0L;

	private NsVistaLonge() {}

	/** Liga, mantém ou desliga a vista conforme o estado do show. */
	static void passo(NatalShowAgenda.Estado estado, NatalShowMarcadores marcadores, long iniciadoEm) {
		try {
			VlConfig.Natal cfg = VlConfig.get().natal;
			// With the feature or the view layer off, an existing view is removed rather than left
			// running.
			if (!cfg.ligado || !VistaLonge.ligado()) {
				if (VistaLonge.vista(ID) != null) VistaLonge.remover(ID);
				return;
			}
			// Durante a contagem e o show, garante a vista sobre o palco.
			if (estado == NatalShowAgenda.Estado.CONTAGEM || estado == NatalShowAgenda.Estado.AO_VIVO) {
				// Clearing the mark means a later FIM starts a fresh countdown.
				fimMs = 0L;
				garantir(cfg, marcadores);
				return;
			}
			if (estado == NatalShowAgenda.Estado.FIM) {
				// The first FIM step sets the mark. With manterSegundosAposFim = 30, the view goes
				// once iniciadoEm is 30000 past that mark.
				if (fimMs == 0L) fimMs = iniciadoEm;
				// Depois de acabado, mantém a vista durante manterSegundosAposFim segundos.
				if (iniciadoEm - fimMs >= cfg.manterSegundosAposFim * 1000L) {
					if (VistaLonge.vista(ID) != null) desligar("fim do show");
				}
			}
		} catch (RuntimeException | LinkageError e) {
			NatalShowServico.LOG.debug("[NatalShow] vista de longe: {}", e.toString());
		}
	}

	/**
	 * Região a manter viva: a caixa alinhada aos eixos dos quatro cantos do palco no mundo,
	 * com folga de {@code cfg.folgaChunks} chunks.
	 */
	static VlRegiao regiao(VlConfig.Natal cfg, NatalShowMarcadores m) {
		if (m == null || m.dim.isEmpty()) return null;
		double minX = Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		// This uses negative MAX_VALUE because Double.MIN_VALUE is the smallest positive double,
		// not the lowest value.
		double maxX = -Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		// This is the last grid index: tamanho 16 gives corners at 0 and 15. All four corners are
		// needed because rotation can flip or swap the axes.
		int t = cfg.tamanho - 1;
		int[][] cantos = {{0, 0}, {t, 0}, {0, t}, {t, t}};
		for (int[] c : cantos) {
			double[] w = NatalShowMarcadores.mundo(c[0], 0, c[1], m.ax, m.ay, m.az, m.rot);
			minX = Math.min(minX, w[0]);
			maxX = Math.max(maxX, w[0]);
			minZ = Math.min(minZ, w[2]);
			maxZ = Math.max(maxZ, w[2]);
		}
		return VlRegiao.deBlocos(m.dim, minX, minZ, maxX, maxZ, cfg.folgaChunks);
	}

	static void garantir(VlConfig.Natal cfg, NatalShowMarcadores m) {
		VlRegiao r = regiao(cfg, m);
		if (r == null) return;
		VlVista atual = VistaLonge.vista(ID);
		// If the same region is already on, nothing is redone, so repeated steps don't redefine
		// the view.
		if (atual != null && atual.ligada() && atual.regiao().igual(r)) return;

		String erro = VistaLonge.definir(ID, r, "natal");
		// An empty string means success; on failure none of the settings below are applied.
		if (!erro.isEmpty()) {
			NatalShowServico.LOG.warn("[NatalShow] vista de longe: {}", erro);
			return;
		}
		VistaLonge.publicoPerto(ID, cfg.margemPerto);
		VistaLonge.prioridade(ID, cfg.prioridade);
		// The view is enabled last, after near range and priority are set.
		VistaLonge.ligar(ID, 0L, true);
		NatalShowServico.LOG.info("[NatalShow] vista de longe ligada: {}", r.texto());
	}

	static void desligar(String porque) {
		// The mark is reset before the try, so even a failed removal leaves no stale countdown.
		fimMs = 0L;
		try {
			if (VistaLonge.vista(ID) == null) return;
			VistaLonge.remover(ID);
			NatalShowServico.LOG.info("[NatalShow] vista de longe desligada ({})", porque);
		} catch (RuntimeException | LinkageError e) {
			NatalShowServico.LOG.debug("[NatalShow] vista de longe: {}", e.toString());
		}
	}
}
