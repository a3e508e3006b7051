/*
 * Renders the namekian panel and registers it under its race key at client setup. Each frame,
 * desenhar reads state slots and DivinoCliente timers. While the RODA timer runs it hands off to
 * roda, which replaces the normal HUD with a countdown bar and three key-labelled option plates.
 * Otherwise it draws a title, a drain warning, an arched row of up to seven octagonal orbs, a
 * posture label, the domain line and a right-aligned ticker. The most recent namekian event from
 * DivinoCliente briefly recolours individual orbs.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Painel dos namekuseijin. Normal: as esferas, o aviso de dreno, a postura e um letreiro com as ativas ou o
 * preco. Desejo: a roda de opcoes no lugar da HUD.
 */
public final class PainelNamekuseijin implements PainelDivino {

	/**
	 * Used as the registry key and compared with the last event's race to decide whether event
	 * highlights apply.
	 */
	static final String RACA = "namekian";
	/**
	 * ORBES, MAX, DRENO, PRECO, RODA_DURACAO and INTERVALO index PacoteEstado.valor, and BANDEIRAS
	 * is the slot read by bit. RODA, PROXIMA, PODER and GUARDA are instead timer ids passed to
	 * DivinoCliente.falta.
	 */
	private static final int ORBES = 0;
	private static final int MAX = 1;
	private static final int PROXIMA = 2;
	private static final int RODA = 3;
	private static final int PODER = 4;
	private static final int GUARDA = 5;
	private static final int DRENO = 7;
	private static final int BANDEIRAS = 8;
	private static final int PRECO = 9;
	private static final int RODA_DURACAO = 10;
	private static final int INTERVALO = 11;

	private static final int JADE = 0x7FE0A8;
	private static final int OURO = 0xF0B848;
	private static final int OURO_ESCURO = 0xB86E1E;
	private static final int APAGADA = 0x2A2224;
	private static final int BORDA_APAGADA = 0x4A3A30;
	private static final int VERMELHO = 0xE0503C;
	private static final int PODER_COR = 0xE0703C;
	private static final int GUARDA_COR = 0xE8D080;
	private static final int CINZA = 0x9A9A9A;

	@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Registro {
		private Registro() {
		}

		@SubscribeEvent
		public static void cliente(FMLClientSetupEvent evento) {
			// enqueueWork defers the registration until the parallel setup phase hands back to the
			// main thread.
			evento.enqueueWork(() -> PainelDivinoHud.registrar(RACA, new PainelNamekuseijin()));
		}
	}

	@Override
	public void desenhar(GuiGraphics g, Font font, int x, int y, int w, int h, PacoteEstado e, float pt) {
		// The orb count is held to 1..7, and the lit count to 0..max.
		int max = Math.max(1, Math.min(7, e.valor(MAX)));
		int orbes = Math.max(0, Math.min(max, e.valor(ORBES)));
		long agora = DivinoCliente.agora();
		long rodaCd = DivinoCliente.falta(RODA);
		// The wish wheel takes over the whole panel; returning here skips the title, the orbs, the
		// domain line and the ticker.
		if (rodaCd > 0) {
			roda(g, font, x, y, w, h, e, pt, rodaCd, agora);
			return;
		}
		boolean desejo = e.bit(BANDEIRAS, 2);
		// In wish mode the title and every lit orb's centre blink white every 300 ms.
		boolean piscaForte = desejo && (agora / 300L) % 2 == 0;
		PainelDivinoHud.texto(g, font, desejo
				? Component.m_237115_("hud.dragonminez.divino.namekian.desejo")
				: Component.m_237115_("hud.dragonminez.divino.raca.namekian"), x, y, desejo ? (piscaForte ? 0xFFFFFF : OURO) : JADE, pt);
		int dreno = e.valor(DRENO);
		// Drain is stored in hundredths and only shown above 100; heat ramps from gold to red
		// between 100 and 200, so 150 shows "1.5" halfway between the two colours.
		if (dreno > 100) {
			MutableComponent aviso = Component.m_237110_("hud.dragonminez.divino.namekian.dreno", String.format("%.1f", dreno / 100.0));
			float calor = Math.max(0f, Math.min(1f, (dreno - 100) / 100f));
			PainelDivinoHud.texto(g, font, aviso, x + w - font.m_92852_(aviso), y, mistura(OURO, VERMELHO, calor), pt);
		}
		DivinoCliente.Evento ev = DivinoCliente.ultimoEvento();
		boolean evJade = ev != null && RACA.equals(ev.raca());
		// With no namekian event, the age is Long.MAX_VALUE so every age window below fails.
		long idadeJade = evJade ? agora - ev.emMs() : Long.MAX_VALUE;
		int passo = 14;
		// Centres the row of 8-pixel orbs spaced 14 apart; max 7 spans 6 × 14 + 8 = 92, so with w
		// 100 the row starts at x + 4.
		int iniX = x + (w - ((max - 1) * passo + 8)) / 2;
		long posturaCd = DivinoCliente.falta(PROXIMA);
		boolean posturaAtiva = e.bit(BANDEIRAS, 1);
		for (int i = 0; i < max; i++) {
			// as esferas descem em arco a partir do centro
			double centro = (max - 1) / 2.0;
			// For max 1 centro is 0 and dist is not a number, which is why alto is forced to 0 in
			// that case. Example with max 5: centro 2, the outer orbs drop 3 px, the next ones
			// round(0.75) = 1 px, and the middle orb 0.
			double dist = (i - centro) / centro;
			int alto = max == 1 ? 0 : (int) Math.round(3.0 * Math.pow(dist, 2));
			int ex = iniX + i * passo;
			int ey = y + 10 + alto;
			if (i < orbes) {
				// Event code 100 flashes the lit orb at index quantidade - 1 white for 350 ms.
				// Code 104 outlines empty orbs from inicio for quantidade slots in red for 600 ms.
				boolean queimando = evJade && ev.codigo() == 100 && ev.quantidade() - 1 == i && idadeJade < 350;
				esfera(g, ex, ey, queimando ? 0xFFFFFF : OURO_ESCURO, queimando ? 0xFFF0C0 : OURO, pt);
				if (desejo && piscaForte) {
					g.m_280509_(ex + 3, ey + 3, ex + 5, ey + 5, PainelDivinoHud.cor(0xFFFFFF, pt));
				}
			} else {
				boolean vazando = evJade && ev.codigo() == 104 && i >= ev.inicio() && i < ev.inicio() + ev.quantidade() && idadeJade < 600;
				esfera(g, ex, ey, vazando ? VERMELHO : BORDA_APAGADA, APAGADA, pt);
				// The first empty orb fills from the bottom as the PROXIMA timer runs down, with
				// the interval held to at least 1000 ms. Example: interval 4000 with 1000 left
				// gives round(6 × 0.75) = 5 px.
				if (i == orbes && posturaCd > 0) {
					int faltam = Math.round(6f * (1f - Math.min(1f, posturaCd / (float) Math.max(1000, e.valor(INTERVALO)))));
					if (faltam > 0) {
						g.m_280509_(ex + 1, ey + 7 - faltam, ex + 7, ey + 7, PainelDivinoHud.cor(0x8A5A22, pt));
					}
				}
			}
		}
		if (posturaAtiva) {
			PainelDivinoHud.texto(g, font, Component.m_237115_("hud.dragonminez.divino.namekian.postura"), x, y + 10, VERMELHO, pt);
		}
		PainelDivinoHud.linhaDom(g, font, x, y + 22, e, pt);
		List<Component> ticker = new ArrayList<>(3);
		List<Integer> tickerCor = new ArrayList<>(3);
		long cdPoder = DivinoCliente.falta(PODER);
		long cdGuarda = DivinoCliente.falta(GUARDA);
		if (cdPoder > 0) {
			ticker.add(Component.m_237110_("hud.dragonminez.divino.namekian.ativo.poder", (int) Math.ceil(cdPoder / 1000.0)));
			tickerCor.add(PODER_COR);
		}
		if (cdGuarda > 0) {
			ticker.add(Component.m_237110_("hud.dragonminez.divino.namekian.ativo.guarda", (int) Math.ceil(cdGuarda / 1000.0)));
			tickerCor.add(GUARDA_COR);
		}
		// The price is shown only when no timer line is present and kit is at least 1; it turns
		// grey when no orb is lit.
		if (ticker.isEmpty() && e.kit() >= 1 && e.valor(PRECO) > 0) {
			ticker.add(Component.m_237110_("hud.dragonminez.divino.namekian.preco", e.valor(PRECO)));
			tickerCor.add(orbes > 0 ? 0xC86A5A : CINZA);
		}
		if (!ticker.isEmpty()) {
			// alterna entre as linhas do letreiro a cada 1,2 s
			int indice = (int) ((agora / 1200L) % ticker.size());
			Component linha = ticker.get(indice);
			PainelDivinoHud.texto(g, font, linha, x + w - font.m_92852_(linha), y + 22, tickerCor.get(indice), pt);
		}
	}

	private void roda(GuiGraphics g, Font font, int x, int y, int w, int h, PacoteEstado e, float pt, long restante, long agora) {
		PainelDivinoHud.texto(g, font, Component.m_237115_("hud.dragonminez.divino.namekian.desejo"), x, y, OURO, pt);
		Minecraft mc = Minecraft.m_91087_();
		// Key names are taken from the client's key mappings and upper-cased by tecla.
		MutableComponent sair = Component.m_237110_("hud.dragonminez.divino.namekian.sair", tecla(mc.f_91066_.f_92087_.m_90863_()));
		PainelDivinoHud.texto(g, font, sair, x + w - font.m_92852_(sair), y, CINZA, pt);
		// The bar shrinks with the remaining time over a duration held to at least 500 ms; under
		// 1.5 s it swaps between red and gold every 200 ms.
		int largura = Math.round(w * Math.min(1f, restante / (float) Math.max(500, e.valor(RODA_DURACAO))));
		g.m_280509_(x, y + 9, x + w, y + 11, PainelDivinoHud.cor(APAGADA, pt));
		g.m_280509_(x, y + 9, x + largura, y + 11, PainelDivinoHud.cor(restante < 1500 && (agora / 200L) % 2 == 0 ? VERMELHO : OURO, pt));
		String[] nomes = {"poder", "vida", "guarda"};
		Component[] teclas = {mc.f_91066_.f_92085_.m_90863_(), mc.f_91066_.f_92086_.m_90863_(), mc.f_91066_.f_92088_.m_90863_()};
		int[] cores = {PODER_COR, JADE, GUARDA_COR};
		int gap = 2;
		// Three plates with 2-pixel gaps; w 100 gives 32-pixel plates at x, x + 34 and x + 68.
		int opcaoW = (w - gap * 2) / 3;
		int topo = y + 13;
		int opcaoH = h - 13;
		for (int i = 0; i < 3; i++) {
			int ox = x + i * (opcaoW + gap);
			placa(g, ox, topo, opcaoW, opcaoH, pt);
			g.m_280509_(ox + 2, topo, ox + opcaoW - 2, topo + 1, PainelDivinoHud.cor(cores[i], pt));
			texto(g, font, tecla(teclas[i]), ox, topo + 2, opcaoW, 0xFFFFFF, pt);
			texto(g, font, Component.m_237115_("hud.dragonminez.divino.namekian.opcao." + nomes[i]), ox, topo + 9, opcaoW, cores[i], pt);
		}
	}

	/**
	 * Two overlapping rectangles, one narrowed and one shortened by 2 px, leave the corners cut.
	 */
	private static void placa(GuiGraphics g, int x, int y, int w, int h, float pt) {
		int cor = PainelDivinoHud.cor(0x1E1618, pt);
		g.m_280509_(x + 2, y, x + w - 2, y + h, cor);
		g.m_280509_(x, y + 2, x + w, y + h - 2, cor);
	}

	private static void esfera(GuiGraphics g, int x, int y, int corBorda, int corMiolo, float pt) {
		octogono(g, x, y, 8, PainelDivinoHud.cor(corBorda, pt));
		octogono(g, x + 1, y + 1, 6, PainelDivinoHud.cor(corMiolo, pt));
		// Only the gold core and the flash core get the small highlight.
		if (corMiolo == OURO || corMiolo == 0xFFF0C0) {
			g.m_280509_(x + 2, y + 2, x + 4, y + 3, PainelDivinoHud.cor(0xFFF0C0, pt));
		}
	}

	private static void octogono(GuiGraphics g, int x, int y, int tam, int cor) {
		// The corner cut is a quarter of the size but at least 1, so size 8 cuts 2 and size 6 cuts
		// 1.
		int corte = Math.max(1, tam / 4);
		g.m_280509_(x + corte, y, x + tam - corte, y + tam, cor);
		g.m_280509_(x, y + corte, x + tam, y + tam - corte, cor);
	}

	private static void texto(GuiGraphics g, Font font, Component texto, int x, int y, int maxW, int cor, float pt) {
		int w = font.m_92852_(texto);
		int argb = PainelDivinoHud.cor(cor, pt);
		// Nothing is drawn when the faded colour comes back as 0.
		if (argb == 0) {
			return;
		}
		// Text wider than maxW - 2 is scaled down and centred. Example: 40 px in a 32-pixel plate
		// scales by 0.75 to 30 px and starts 1 px in. The pose push and pop keep the scale from
		// reaching later draws.
		float fator = w > maxW - 2 ? (maxW - 2) / (float) w : 1f;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x + ((maxW - w * fator) / 2f), y, 0f);
		g.m_280168_().m_85841_(fator, fator, 1f);
		g.m_280614_(font, texto, 0, 0, argb, false);
		g.m_280168_().m_85849_();
	}

	private static Component tecla(Component nome) {
		return Component.m_237113_(nome.getString().toUpperCase(Locale.ROOT));
	}

	/**
	 * Blends each RGB channel linearly, so t 0 gives a and t 1 gives b; no alpha byte is produced.
	 */
	private static int mistura(int a, int b, float t) {
		int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
		int gv = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
		int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
		return (r << 16) | (gv << 8) | bl;
	}
}
