/*
 * Draws two buttons at the top right, with ids recordes and reprise, each registered as an ABRIR
 * zone with its id. Both share one width taken from the wider label, or fall back to compact
 * icon-only squares when that width exceeds xBarra.
 */
package com.dragonminez.champions.sagarof.cliente.codice;

import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoPintor;
import com.dragonminez.champions.sintonia.cliente.cajado.NotaIcone;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class BotoesCodice {

	public static final String ABRIR = "cod_abrir";
	private static final int ALTURA = 16;
	private static final int Y_SUPERIOR = 10;
	private static final int ESPACO = 3;

	private BotoesCodice() {
	}

	public static void desenhar(Quadro q, int xBarra, int grau, int estrelas, int totalEstrelas) {
		Pincel p = q.p;
		String[] ids = {"recordes", "reprise"};
		String[] rotulos = {q.t("sagaui.codice.botao.recordes"), q.t("sagaui.codice.aba.reprise")};
		int largura = 0;
		for (String rotulo : rotulos) {
			// Width is 22 px before the label, the label at 0.9 scale, then 7 px after; the widest
			// label sets the width for both.
			largura = Math.max(largura, 22 + Math.round(p.largura(rotulo) * 0.9F) + 7);
		}
		// When true, both 20-px buttons sit side by side on the top row with no text; when false,
		// full-width buttons stack 19 px apart.
		boolean vertical = largura > xBarra;
		int w = vertical ? 20 : largura;
		int xDireita = q.W - 16;
		for (int i = 0; i < 2; i++) {
			// In the row layout, i=0 starts at xDireita - 43 and i=1 at xDireita - 20, leaving a
			// 3-px gap, so both end at q.W - 16.
			int bx = vertical ? xDireita - (2 - i) * w - (1 - i) * ESPACO : xDireita - w;
			int by = vertical ? Y_SUPERIOR : Y_SUPERIOR + i * (ALTURA + 3);
			boolean sobre = q.sobre(bx, by, w, ALTURA);
			int cor = i == 0 ? 0xFF7FD4FF : 0xFFEBC568;
			p.plate(bx, by, w, ALTURA, 4, sobre ? 0xF02B4253 : 0xD5192937);
			// Underline covers 42% of the inner width at rest and all of it on hover.
			p.fill(bx + 4, by + ALTURA - 2, bx + 4 + Math.round((w - 8) * (sobre ? 1.0F : 0.42F)), by + ALTURA - 1, SintoniaCores.alfa(cor, 0.9F));
			float ix = bx + (vertical ? w / 2.0F : 11.0F);
			float iy = by + ALTURA / 2.0F - 0.5F;
			if (i == 0) {
				// grau is clamped to 1..4 for the icon level, so grau 0 draws level 1 with the
				// flag false.
				NotaIcone.comida(p, ix, iy, 5.0F, Math.max(1, Math.min(4, grau)), grau > 0);
			} else {
				CajadoPintor.estrela(p, ix, iy + 0.4F, 5.0F, estrelas > 0 ? 0xFFEBC568 : 0xFF7C8A95);
			}
			if (!vertical) {
				p.textoEscala(rotulos[i], bx + 21, by + 4.6F, 0.9F, sobre ? 0xFFFFFFFF : 0xFFE4EDF3, false, 0);
			}
			if (sobre) {
				// The reprise button with stars shows its label plus the star count. Otherwise the
				// compact layout shows the label, because no text is drawn there. The wide layout
				// shows nothing.
				String dica = i == 1 && totalEstrelas > 0
					? rotulos[i] + "\n" + q.t("sagaui.codice.reprise.estrelas", estrelas, totalEstrelas)
					: vertical ? rotulos[i] : "";
				if (!dica.isEmpty()) {
					q.dica(dica, bx + w / 2, by + ALTURA + 12);
				}
			}
			q.zona(bx, by, w, ALTURA, ABRIR, ids[i]);
		}
	}
}
