/*
 * Draws the reprise training panel and returns the height it used, capped at limiteAltura. It
 * shows an intro paragraph, a closed notice when needed, then a header with the total stars. Below
 * that comes one striped row per boss with three stars. Stars and bright names appear only when
 * the reprise is open and that boss is beaten.
 */
package com.dragonminez.champions.sagarof.cliente.codice;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoPintor;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class TreinoReprise {

	public static final String ID = "reprise";
	private static final int LINHA = 11;

	private TreinoReprise() {
	}

	public static int desenhar(Quadro q, int x, int y, int w, int limiteAltura, RepriseVista vista) {
		Pincel p = q.p;
		boolean aberta = vista.chegou() && vista.ativo() && vista.aberta();
		String intro = q.t("sagaui.treinos.reprise.desc");
		// Only text before the first blank line is shown; a break at index 0 counts as none, so
		// the whole text is used.
		int quebra = intro.indexOf("\n\n");
		int h = y + Kit.paragrafo(p, quebra > 0 ? intro.substring(0, quebra) : intro, x, y, w, 4, 0.85F, 0xFFE4EDF3, false) + 6;
		if (!aberta) {
			h += Kit.paragrafo(p, q.t("sagaui.treinos.reprise.fechada"), x, h, w, 2, 0.85F, 0xFFE3A191, false) + 6;
		}
		if (vista.chefes().isEmpty()) {
			// With no bosses, only the intro and notice height is returned.
			return Math.min(limiteAltura, h - y);
		}
		Kit.secao(p, q.t("sagaui.treinos.reprise.chefes"), x, h, w, 0xFFEBC568);
		String total = q.t("sagaui.de", vista.estrelas(), vista.total());
		p.textoEscala(total, x + w, h + 0.5F, 0.85F, aberta ? 0xFFEBC568 : 0xFF8C9DAC, false, 2);
		CajadoPintor.estrela(p, x + w - p.largura(total) * 0.85F - 6.0F, h + 3.6F, 3.6F, aberta ? 0xFFEBC568 : 0xFF55636F);
		h += 12;
		// Rows that fit the remaining height, at least one; e.g. 50 px left gives 4 rows of 11.
		int linhas = Math.max(1, (y + limiteAltura - h) / LINHA);
		for (int i = 0; i < Math.min(linhas, vista.chefes().size()); i++) {
			RepriseVista.Chefe chefe = vista.chefes().get(i);
			int ly = h + i * LINHA;
			boolean cumprido = aberta && chefe.vencido();
			if (i % 2 == 0) {
				p.fill(x, ly - 1, x + w, ly + LINHA - 2, 0x10FFFFFF);
			}
			Kit.encaixa(p, q.ou("rof.lutas.chefe." + chefe.curto(), chefe.id()), x + 2, ly + 1, w - 27, 0.8F, cumprido ? 0xFFE4EDF3 : 0xFF8C9DAC, 0);
			for (int e = 0; e < 3; e++) {
				// Stars sit 7.5 px apart starting 20 px from the right edge, with indexes 1..3
				// passed to estrela.
				CajadoPintor.estrela(p, x + w - 20 + e * 7.5F, ly + 3.6F, 3.2F, cumprido && chefe.estrela(e + 1) ? 0xFFEBC568 : 0xFF3E4A55);
			}
		}
		// Counts only the rows drawn; the cap matters when the forced single row overflows the
		// limit.
		return Math.min(limiteAltura, h - y + Math.min(linhas, vista.chefes().size()) * LINHA);
	}
}
