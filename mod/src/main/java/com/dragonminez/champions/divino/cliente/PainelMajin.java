/*
 * Draws the majin HUD panel from a PacoteEstado, with state values 0 to 3 for the amounts and bits
 * of slot 7 for the flags. The flags pick the top text and its colour. Below it sits a bar with a
 * base fill, a lighter tail as wide as marca, a white tick at the stable value and a red tick at
 * the right end. The domain line is then drawn by PainelDivinoHud.linhaDom at y + 21.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Painel dos majins: texto de estado no topo, barra da goma com a marca estavel e o limite e, por baixo, a linha
 * do dominio.
 */
final class PainelMajin implements PainelDivino {

	private static final int ROSA = 0xB0306A;
	private static final int CLARO = 0xE38BB0;
	private static final int FUNDO = 0x2A2224;
	private static final int VERMELHO = 0xFF4A3A;
	private static final int CINZA = 0x9A9A9A;

	@Override
	public void desenhar(GuiGraphics g, Font font, int x, int y, int w, int h, PacoteEstado e, float pt) {
		int atual = Math.max(0, e.valor(0));
		int max = Math.max(1, e.valor(2));
		int estavel = Math.max(1, e.valor(1));
		// marca is clamped to 0..atual, so the lighter tail can never be wider than the whole
		// fill.
		int marca = Math.max(0, Math.min(atual, e.valor(3)));
		boolean gomaBoa = e.bit(7, 0);
		boolean podeLigar = e.bit(7, 1);
		boolean exposto = e.bit(7, 2);
		boolean segurando = e.bit(7, 3);
		boolean ativo = e.bit(7, 4);
		boolean modal = e.bit(7, 5);
		long agora = DivinoCliente.agora();

		MutableComponent topo;
		int corTopo;
		// The branches are tested in order, so inactive beats exposed and exposed beats holding;
		// an empty bar with none of these flags shows the plain race title.
		if (!ativo) {
			topo = Component.m_237115_("hud.dragonminez.divino.majin.inativa");
			corTopo = CINZA;
		} else if (exposto) {
			// Remaining milliseconds of timer 4 are rounded up to whole seconds, so 1500 ms shows
			// 2; the colour swaps between red and white every 200 ms.
			topo = Component.m_237110_("hud.dragonminez.divino.majin.exposto", (int) Math.ceil(DivinoCliente.falta(4) / 1000.0));
			corTopo = (agora / 200L) % 2 == 0 ? VERMELHO : 0xFFFFFF;
		} else if (segurando) {
			topo = Component.m_237115_("hud.dragonminez.divino.majin.pausa");
			corTopo = CINZA;
		} else if (atual <= 0) {
			topo = Component.m_237115_("hud.dragonminez.divino.raca.majin");
			corTopo = podeLigar ? 0xFFD6E6 : 0xFFFFFF;
		} else {
			topo = Component.m_237110_("hud.dragonminez.divino.majin.goma", pct(atual), pct(Math.max(0, max - atual)));
			corTopo = gomaBoa ? 0xFFB070 : 0xFFFFFF;
		}
		PainelDivinoHud.texto(g, font, topo, x, y, corTopo, pt);
		if (modal) {
			PainelDivinoHud.texto(g, font, Component.m_237113_("»"), x + w - 6, y, CLARO, pt);
		}

		int by = y + 11;
		int bh = 7;
		int bw = w;
		if (gomaBoa && !segurando) {
			by += (int) Math.round(Math.sin(agora / 90.0));
		}

		boolean flash = false;
		DivinoCliente.Evento ev = DivinoCliente.ultimoEvento();
		// A majin event with code 100 turns the bar background white for 350 ms after it happened.
		if (ev != null && "majin".equals(ev.raca()) && ev.codigo() == 100 && agora - ev.emMs() < 350) {
			flash = true;
		}

		g.m_280509_(x, by, x + bw, by + bh, PainelDivinoHud.cor(flash ? 0xFFFFFF : exposto ? 0x4A1414 : FUNDO, pt));
		// Example: bw 100, max 1000, atual 600, marca 200 gives fill 60 and tail 20, so the base
		// runs 0..40 and the tail 40..60, inset one pixel top and bottom.
		int larguraEnergia = Math.min(bw, (int) Math.round(bw * (atual / (double) max)));
		int larguraGrande = Math.min(larguraEnergia, (int) Math.round(bw * (marca / (double) max)));
		if (larguraEnergia > 0) {
			g.m_280509_(x, by, x + larguraEnergia - larguraGrande, by + bh, PainelDivinoHud.cor(segurando ? 0x6A5A60 : ROSA, pt));
			if (larguraGrande > 0) {
				g.m_280509_(x + larguraEnergia - larguraGrande, by + 1, x + larguraEnergia, by + bh - 1, PainelDivinoHud.cor(segurando ? 0x8A8085 : CLARO, pt));
			}
		}
		// The tick is clamped to bw - 1 so it stays inside the bar even when estavel is at least
		// max.
		int mx = x + Math.min(bw - 1, (int) Math.round(bw * (estavel / (double) max)));
		g.m_280509_(mx, by - 1, mx + 1, by + bh + 1, PainelDivinoHud.cor(0xFFFFFF, pt));
		g.m_280509_(x + bw - 1, by - 1, x + bw, by + bh + 1, PainelDivinoHud.cor(VERMELHO, pt));

		PainelDivinoHud.linhaDom(g, font, x, y + 21, e, pt);
	}

	/**
	 * Divides by ten and rounds, so 456 becomes "46".
	 */
	private static String pct(int v) {
		return Integer.toString(Math.round(v / 10.0f));
	}
}
