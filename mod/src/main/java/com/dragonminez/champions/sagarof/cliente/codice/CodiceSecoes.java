/*
 * Draws a row of three equal tabs with ids registros, recordes and reprise. The tab matching aba
 * is highlighted and gets no click zone; the others register as SECAO zones. The reprise tab shows
 * a lock and a tooltip when closed, and a tag when Estado flags it as new. The short overload
 * centres a row whose width comes from largura.
 */
package com.dragonminez.champions.sagarof.cliente.codice;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoPintor;
import com.dragonminez.champions.sintonia.cliente.cajado.NotaIcone;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class CodiceSecoes {

	public static final String SECAO = "cod_secao";
	public static final String REGISTROS = "registros";
	public static final int ALTURA = 26;
	public static final int ESPACO = 6;

	private CodiceSecoes() {
	}

	/**
	 * Filled by the caller: feitos and total feed the first subtitle, grau sets the second tab's
	 * colour and icon level. The rest controls the reprise tab's lock, star count and tag.
	 */
	public record Estado(int feitos, int total, int grau, boolean repriseAberta, int estrelas, int totalEstrelas, boolean repriseNova) {
	}

	public static int largura(int W) {
		// Screen width less 36 px, capped at 720; W=500 gives 464, W=1000 gives 720.
		return Math.min(W - 36, 720);
	}

	public static void desenhar(Quadro q, int y, String aba, Estado estado) {
		desenhar(q, (q.W - largura(q.W)) / 2, y, largura(q.W), aba, estado);
	}

	public static void desenhar(Quadro q, int x, int y, int largura, String aba, Estado estado) {
		Pincel p = q.p;
		// Three tabs share what is left after two 6-px gaps; 464 gives 150 px each, with the 2-px
		// remainder unused.
		int w = (largura - ESPACO * 2) / 3;
		String[] ids = {REGISTROS, "recordes", "reprise"};
		String[] nomes = {q.t("sagaui.codice.secao.registros"), q.t("sagaui.codice.aba.recordes"), q.t("sagaui.codice.aba.reprise")};
		String[] detalhes = {
			q.t("sagaui.codice.secao.registros.sub", estado.feitos(), estado.total()),
			q.t("sagaui.codice.secao.recordes.sub"),
			estado.repriseAberta()
				? q.t("sagaui.codice.secao.reprise.sub", estado.estrelas(), estado.totalEstrelas())
				: q.t("sagaui.codice.secao.reprise.fechada")
		};
		// grau is raised to at least 1 before choosing the colour, so grau 0 shares level 1's
		// colour.
		int[] cores = {0xFF7FD4FF, NotaIcone.cor(Math.max(1, estado.grau())), 0xFFEBC568};
		for (int i = 0; i < 3; i++) {
			int bx = x + i * (w + ESPACO);
			boolean selecionada = ids[i].equals(aba);
			// Hover is ignored on the selected tab, which also receives no click zone below.
			boolean sobre = !selecionada && q.sobre(bx, y, w, ALTURA);
			// Only the third tab can be locked, and only while the reprise is closed.
			boolean bloqueada = i == 2 && !estado.repriseAberta();
			p.plate(bx, y, w, ALTURA, 5, selecionada ? SintoniaCores.mix(0xF0142230, cores[i], 0.24F) : sobre ? 0xF02B4253 : 0xE0111C27);
			if (selecionada) {
				p.gradV(bx + 5, y + 1, bx + w - 1, y + 13, SintoniaCores.alfa(0xFFFFFFFF, 0.08F), 0x00000000);
			}
			// Underline fills 30% of the width when idle and all of it when selected or hovered.
			// Its alpha drops to 0.4 on a locked tab.
			p.fill(bx + 4, y + ALTURA - 2, bx + 4 + Math.round((w - 9) * (!selecionada && !sobre ? 0.3F : 1.0F)), y + ALTURA - 1, SintoniaCores.alfa(cores[i], selecionada ? 1.0F : bloqueada ? 0.4F : 0.75F));
			float ix = bx + 14;
			float iy = y + ALTURA / 2.0F;
			if (i == 0) {
				livro(p, ix, iy, selecionada ? cores[0] : 0xFF9FB4C4);
			} else if (i == 1) {
				NotaIcone.comida(p, ix, iy, 6.0F, Math.max(1, Math.min(4, estado.grau())), estado.grau() > 0);
			} else if (bloqueada) {
				Kit.cadeado(p, ix, iy, 7.0F, 0.0F, 0xFF7C8A95);
			} else {
				CajadoPintor.estrela(p, ix, iy + 0.4F, 6.2F, 0xFFEBC568);
			}
			int tx = bx + 27;
			int tw = w - 33;
			int reserva = 0;
			// The tag appears only when the reprise is open and flagged new. Its width plus 4 px
			// is reserved so the title gets less room and does not run under it.
			if (i == 2 && estado.repriseNova() && estado.repriseAberta()) {
				String nova = q.t("sagaui.codice.secao.nova");
				reserva = Kit.larguraEtiqueta(p, nova) + 4;
				Kit.etiqueta(p, bx + w - 6 - reserva + 4, y + 4, nova, 0xFFEBC568, true);
			}
			Kit.encaixa(p, Kit.maiusculas(nomes[i]), tx, y + 5, tw - reserva, selecionada ? 0xFFFFFFFF : bloqueada ? 0xFF8C9DAC : 0xFFE4EDF3, 0);
			// The subtitle keeps the full text width at 0.8 scale; only the title loses the tag
			// reserve.
			Kit.encaixa(p, detalhes[i], tx, y + 15, tw, 0.8F, selecionada ? SintoniaCores.mix(0xFFFFFFFF, cores[i], 0.45F) : 0xFF8C9DAC, 0);
			if (bloqueada && q.sobre(bx, y, w, ALTURA)) {
				q.dica(q.t("rof.lutas.reprise.recusa.reprise_fechada"), bx + w / 2, y + ALTURA + 12);
			}
			if (!selecionada) {
				q.zona(bx, y, w, ALTURA, SECAO, ids[i]);
			}
		}
	}

	static void livro(Pincel p, float x, float y, int cor) {
		int l = Math.round(x);
		int t = Math.round(y);
		p.quad(l - 6, t - 4, l - 0.5F, t - 3, l - 0.5F, t + 5, l - 6, t + 4, SintoniaCores.alfa(cor, 0.9F));
		p.quad(l + 0.5F, t - 3, l + 6, t - 4, l + 6, t + 4, l + 0.5F, t + 5, SintoniaCores.alfa(cor, 0.75F));
		for (int i = 0; i < 3; i++) {
			p.fill(l - 5, t - 2 + i * 2, l - 1, t - 1 + i * 2, 0x66101A24);
			p.fill(l + 1, t - 2 + i * 2, l + 5, t - 1 + i * 2, 0x66101A24);
		}
	}
}
