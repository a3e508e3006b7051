/*
 * Draws the header bar of the realidades screens, a fixed strip at Y with height ALTURA. On the
 * left, a view with a title gets a back-to-map button, registered as hit target "rl:voltar",
 * followed by the title. Otherwise the uppercase subtitle is shown, shortened with an ellipsis to
 * the room left over. Chips for lab level, vestígios and fluxo are laid out from xDir leftward.
 * Each value comes from whichever snapshot, the mapa one or the oficina or lab one, arrived later.
 * bloco computes the centred content area that the panels share.
 */
package com.dragonminez.champions.realidades.cliente.tela;

import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.List;
import java.util.Locale;

public final class CabecalhoRl {

	public static final int Y = 27;
	public static final int ALTURA = 14;

	private CabecalhoRl() {
	}

	public static void desenhar(PincelRl g, Textos t, int x, int xDir, VistaRl atual,
			VistaRl.Quadro q, List<VistaRl.Alvo> hit) {
		// cx tracks the left edge still free; it moves right past the back button and title, and
		// the fluxo chip and subtitle are limited by it.
		int cx = x + 22 + 8;
		String tl = atual == null ? null : atual.titulo(t);
		if (tl != null) {
			String lbl = t.t("realidades.ui.voltar_mapa");
			int bw = g.largura(lbl) + 18;
			boolean sob = "rl:voltar".equals(q.hover);
			g.plate(cx, Y, bw, ALTURA, 3, sob ? 0xF02B4253 : 0xC0182634);
			g.fill(cx + 1, Y + 3, cx + 2, Y + ALTURA - 3, 0xFFE07CFF);
			float i = cx + 8;
			Formas.linha(g, i + 2, Y + 4, i - 1, Y + 7, 1.1f,
					sob ? 0xFFF2C2FF : 0xFFE07CFF);
			Formas.linha(g, i - 1, Y + 7, i + 2, Y + 10, 1.1f,
					sob ? 0xFFF2C2FF : 0xFFE07CFF);
			g.texto(lbl, cx + 13, Y + 3, sob ? 0xFFE4EDF3 : 0xFF8C9DAC, false, 0);
			hit.add(new VistaRl.Alvo("rl:voltar", new int[] { cx, Y, bw, ALTURA }));
			int tx = cx + bw + 6;
			Formas.losango(g, tx, Y + ALTURA / 2f, 2, 2, 0xFFE07CFF);
			g.texto(tl, tx + 6, Y + 3, 0xFFE4EDF3, true, 0);
			cx = tx + g.largura(tl) + 14;
		}

		Vistas.Mapa mapa = RealidadesDados.mapa();
		Vistas.Oficina oficina = RealidadesDados.oficina();
		Vistas.Lab lab = RealidadesDados.lab();

		// The oficina count is used only when known (not negative) and no older than the map; -1
		// from both sources is shown as a dash.
		long vest = (oficina != null && oficina.vestigios >= 0
				&& (mapa == null || oficina.chegouMs >= mapa.chegouMs))
						? oficina.vestigios
						: (mapa != null ? mapa.vestigios : -1L);
		// The lab fields use the same newest-snapshot rule as the vestígios, checked for each
		// field.
		int labNivel = (lab != null && (mapa == null || lab.chegouMs >= mapa.chegouMs))
				? lab.nivel
				: (mapa != null ? mapa.labNivel : 0);
		int labXp = (lab != null && (mapa == null || lab.chegouMs >= mapa.chegouMs))
				? lab.xp
				: (mapa != null ? mapa.labXp : 0);
		int labProx = (lab != null && (mapa == null || lab.chegouMs >= mapa.chegouMs))
				? lab.prox
				: (mapa != null ? mapa.labProx : 0);

		int rx = xDir;
		// A level of 0 hides the lab chip entirely, and the chips to its left shift right.
		if (labNivel > 0) {
			String rot = t.t("realidades.ui.lab_nivel", labNivel);
			int w = g.largura(rot) + 14;
			rx -= w;
			g.plate(rx, Y, w, ALTURA, 3, 0xE0172431);
			g.fill(rx + 1, Y + 3, rx + 2, Y + ALTURA - 3, 0xFFB8FFF2);
			g.texto(rot, rx + 7, Y + 2, 0xFFE4EDF3, false, 0);
			// With xp 30 of 120 and a chip 60 wide, prog is 0.25 and the bar fills round(48 ×
			// 0.25) = 12 pixels; prox 0 or less shows it full.
			float prog = labProx <= 0 ? 1f : Math.min(1f, labXp / (float) labProx);
			g.fill(rx + 7, Y + ALTURA - 3, rx + w - 5, Y + ALTURA - 2, 0xFF22323F);
			g.fill(rx + 7, Y + ALTURA - 3, rx + 7 + Math.round((w - 12) * prog), Y + ALTURA - 2,
					0xFFB8FFF2);
			rx -= 4;
		}
		String volts = vest < 0 ? "—" : TemaRl.numero(vest, t.idioma());
		int vw = g.largura(volts) + 22;
		int vx = rx - vw;
		g.plate(vx, Y, vw, ALTURA, 3, 0xE0231A31);
		g.fill(vx + 1, Y + 3, vx + 2, Y + ALTURA - 3, 0xFFE07CFF);
		Icones.vestigio(g, vx + 9, Y + ALTURA / 2f, 4.5f);
		g.texto(volts, vx + 16, Y + 3, 0xFFF2C2FF, false, 0);
		vx -= 4;

		if (mapa != null) {
			String fluxo = mapa.fluxo < 0 ? "—"
					: TemaRl.numero(mapa.fluxo, t.idioma()) + "/"
							+ TemaRl.numero(mapa.fluxoMax, t.idioma());
			int fw = g.largura(fluxo) + 22;
			vx -= fw;
			// The fluxo chip is skipped when it would reach into the left side, but its width is
			// still taken from vx, so the subtitle room shrinks either way.
			if (vx > cx) {
				g.plate(vx, Y, fw, ALTURA, 3, 0xE0172431);
				g.fill(vx + 1, Y + 3, vx + 2, Y + ALTURA - 3, 0xFFFFA445);
				Icones.fluxo(g, vx + 9, Y + ALTURA / 2f, 4.5f);
				g.texto(fluxo, vx + 16, Y + 3, 0xFFE4EDF3, false, 0);
			}
		}

		if (tl == null) {
			String sub = t.t("realidades.ui.subtitulo").toUpperCase(Locale.ROOT);
			int disp = vx - 6 - cx;
			if (TemaRl.larguraRotulo(g, sub) > disp) {
				// Drops one code point at a time so surrogate pairs stay whole, until the text
				// plus the ellipsis fits; text that never fits becomes empty.
				while (!sub.isEmpty() && TemaRl.larguraRotulo(g, sub + "…") > disp) {
					sub = sub.substring(0, sub.offsetByCodePoints(sub.length(), -1));
				}
				sub = sub.isEmpty() ? "" : sub.stripTrailing() + "…";
			}
			TemaRl.rotulo(g, sub, cx, Y + 4, 0xFF8C9DAC, 0);
		}
	}

	/**
	 * For an 800×400 GUI: width min(704, 776) = 704, height min(306, 288) = 288, at x 48 and y 58,
	 * the y moved 2 below true centre.
	 */
	public static int[] bloco(int larguraGui, int alturaGui) {
		int largura = Math.min(704, larguraGui - 24);
		int altura = Math.min(306, alturaGui - 112);
		return new int[] { (larguraGui - largura) / 2, (alturaGui - altura) / 2 + 2, largura,
				altura };
	}
}
