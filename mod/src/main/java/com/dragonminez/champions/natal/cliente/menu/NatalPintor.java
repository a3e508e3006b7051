/*
 * Draws the Christmas event menu, its tabs, the gift reveal and the in-game overlays through a
 * Pincel, using only static methods. The menu methods read one Vista the caller fills each frame:
 * screen size, active tab, hover and focus state, the NatalDados snapshot, NatalTextos and the 3D
 * vault state. The caixa* methods return {x, y, w, h} boxes built from that same Vista, so drawing
 * and click tests use the same geometry. presentes chains the gift-tab pieces, revelacao animates
 * one Revelacao against elapsed seconds, and hud and tamanhoHud must measure the overlay the same
 * way. abate hands its arguments to prebuilt Runnables through static fields that are set just
 * before the draw.
 */
package com.dragonminez.champions.natal.cliente.menu;

import com.dragonminez.champions.natal.cliente.cofre.CofreCamera;
import com.dragonminez.champions.natal.cliente.cofre.CofreCena;
import com.dragonminez.champions.natal.cliente.cofre.CofreEstado;
import com.dragonminez.champions.natal.cliente.cofre.CofreModelos;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;
import java.util.Locale;

/** Desenho das telas e da HUD do evento de Natal. */
public final class NatalPintor {

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private NatalPintor() {}

	// ── Abas ────────────────────────────────────────────────────────────

	public static final int PRESENTES = 0;
	/**
	 * Tab indices: Vista.aba holds one of these, and they index ABAS, Vista.hoverAba and the boxes
	 * returned by caixasAbas.
	 */
	public static final int EVENTO = 1;
	public static final int BAZAR = 2;
	public static final int RANKING = 3;

	/**
	 * Text keys in tab-index order; caixasAbas and cabecalho always loop over exactly four tabs,
	 * so this array and hoverAba need at least four entries.
	 */
	static final String[] ABAS = {
			"natal.menu.aba.presentes", "natal.menu.aba.evento",
			"natal.menu.aba.bazar", "natal.menu.aba.ranking"};
	/**
	 * Wrapping short names; the mapped cases of embrulhoTexto resolve to names in this set (gelo,
	 * coroa, xadrez, aurora).
	 */
	public static final String[] EMBRULHOS = {"kraft", "vermelho", "xadrez", "gelo", "aurora", "coroa", "capsula"};

	// ── Vista: tudo que o redesenho lê ─────────────────────────────────

	public static final class Vista {
		/**
		 * Screen size in Pincel units; every box in this class is laid out from these two values.
		 */
		public int W, H;
		public int aba;
		/**
		 * Days are 1-based indexes into d.dias; 29 is drawn as the king's gift in dica and
		 * selecionado.
		 */
		public int selecionado;   // dia do cartão, 0 = nenhum
		public int sobMouse;      // dia sob o cursor, 0 = nenhum
		/**
		 * Values 0 to 3 put a ring on the matching tab in cabecalho; 10 marks the tab's action
		 * button as focused.
		 */
		public int foco = -1;     // botão com foco de teclado; -1 = nenhum
		/**
		 * Current time on the same clock as proximaVirada, libera and the event dates; every
		 * countdown here is a difference against it.
		 */
		public long agora;
		public NatalDados d;
		public NatalTextos T;
		public CofreEstado cena;
		/**
		 * Projection handed to CofreCamera.naTela; when null, etiquetas draws nothing.
		 */
		public double[] vp;
		/**
		 * Hover fraction per tab, used as the mix factor between the idle and hover text colors.
		 */
		public float[] hoverAba = new float[4];
		public float hoverVoltar;
		public float hoverAcao;   // botão de ação da aba
		public float carga;       // carga do botão segurado
		/**
		 * Cursor position, used only to place the tooltip in dica.
		 */
		public float mx, my;
		public String pista;   // chave de texto da pista do dia
		public String erro;    // chave do motivo da última recusa
		public boolean esperando; // aguardando resposta, trava novo disparo
		// aba Bazar
		public int bazarSel = -1;
		/**
		 * Hover fraction per bazaar item; bazar reads 0 for any item index at or above the array
		 * length.
		 */
		public float[] hoverItem = new float[32];
	}

	// ── Véus e abas ─────────────────────────────────────────────────────

	/** Escurece as bordas da tela; {@code intenso} cobre tudo e {@code sol}
	 *  reforça a borda direita. */
	public static void veu(Pincel P, int W, int H, int intenso, boolean sol) {
		// The top band spans y 0 to 74, so it covers the header, whose rule sits at y 49.
		P.gradV(0, 0, W, 56 + 18, -435745514, 462102);
		// The bottom band covers the last 96 px, behind the calendar, timer and button row that
		// caixaCalendario places at H - 70.
		P.gradV(0, H - 96, W, H, 462102, -670626538);                  // onde senta o calendário
		// The two side bands are 70 px wide and mirror each other, fading toward the center.
		P.gradH(0, 0, 70, H, 1879510294, 462102);
		P.gradH(W - 70, 0, W, H, 462102, 1879510294);
		// Any non-zero value of intenso adds one full-screen fill on top of the edge bands.
		if (intenso != 0) P.fill(0, 0, W, H, -1979249386);
		if (sol) P.gradH(W - 330, 0, W, H, 462102, -1341715178);
	}

	/** Recorte clicável das abas, logo depois do título. */
	public static int[][] caixasAbas(Pincel P, Vista v) {
		// Tabs start 22 px after the title, which counts as at least 110 wide. A 90 px title gives
		// x = 22 + 110 + 22 = 154. Because titulo changes once the vault thaws, the tab boxes can
		// move then.
		int x = 22 + Math.max(110, P.largura(v.T.t(titulo(v)))) + 22;
		int[][] c = new int[4][];
		for (int i = 0; i < 4; i++) {
			// Each box is the label width plus 20, at y 25 and 19 tall, with a 4 px gap to the
			// next box.
			int w = P.largura(v.T.t(ABAS[i])) + 20;
			c[i] = new int[] {x, 25, w, 19};
			x += w + 4;
		}
		return c;
	}

	public static int[] caixaVoltar(Pincel P, Vista v) {
		// Right-aligned 22 px from the screen edge, on the same row and height as the tabs.
		int w = P.largura(v.T.t("natal.menu.voltar")) + 24;
		return new int[] {v.W - 22 - w, 25, w, 19};
	}

	/** O título muda quando o cofre já foi degelado. */
	static String titulo(Vista v) {
		// A null cena counts as not thawed, so the normal title shows before the 3D state exists.
		return v.cena != null && v.cena.degelado ? "natal.menu.titulo.degelado" : "natal.menu.titulo";
	}

	/**
	 * Header: brand, title, rule, tabs, back button and balances. It gets its boxes from
	 * caixasAbas and caixaVoltar, the same calls the click handling can use.
	 */
	public static void cabecalho(Pincel P, Vista v) {
		int W = v.W;
		P.texto("CHAMPIONS", 22, 15, -7561812, false, 0);
		// The snowflake sits 6 px after the brand text, whatever its measured width.
		int mono = 22 + P.largura("CHAMPIONS") + 6;
		NatalTema.floco(P, mono, 14, -6560513);
		P.texto(v.T.t(titulo(v)), 22, 30, -1774093, true, 0);
		// The rule under the header starts with a short accent segment from 22 to 98, then a faint
		// line to the right margin.
		P.fill(22, 49, 98, 50, -6560513);
		P.fill(98, 49, W - 22, 50, 810182777);

		int[][] caixas = caixasAbas(P, v);
		for (int i = 0; i < 4; i++) {
			// The Ranking tab is drawn disabled, with a faded label, while the data has no
			// ranking.
			boolean off = i == RANKING && !v.d.temRanking;
			boolean on = v.aba == i;
			NatalTema.botao(P, caixas[i][0], caixas[i][1], caixas[i][2], caixas[i][3],
					v.hoverAba[i], on, !off, i == BAZAR ? -1325720 : -6560513);
			// The keyboard focus ring is drawn 1 px outside the tab box.
			if (v.foco == i) {
				P.anel(caixas[i][0] - 1, caixas[i][1] - 1,
						caixas[i][2] + 2, caixas[i][3] + 2, 4, -1325400065);
			}
			// The label is placed at the box's horizontal center with alignment code 1. A disabled
			// tab gets the faded color, the active tab full white, and the others a hover-weighted
			// mix.
			P.texto(v.T.t(ABAS[i]), caixas[i][0] + caixas[i][2] / 2f, caixas[i][1] + 6,
					off ? NatalTema.alfa(-7561812, 0.6f)
					: (on ? -1 : NatalTema.mix(-7561812, -1774093, v.hoverAba[i])),
					false, 1);
			// A blinking dot marks gifts waiting to be opened, but not while the Gifts tab is
			// already active.
			if (i == PRESENTES && v.d.paraAbrir() > 0 && !on) {
				// Alpha is 0.6 + 0.4·sin(ms/200), so it swings between 0.2 and 1.0 about once
				// every 1.26 s.
				P.plate(caixas[i][0] + caixas[i][2] - 5, caixas[i][1] + 2, 4, 4, 1,
						NatalTema.alfa(-1325720, (float) (0.6 + 0.4 * Math.sin(P.agoraMs() / 200.0))));
			}
		}

		int[] vb = caixaVoltar(P, v);
		NatalTema.botao(P, vb[0], vb[1], vb[2], vb[3], v.hoverVoltar, false, true, -6560513);
		NatalTema.seta(P, vb[0] + 7, vb[1] + 6, NatalTema.mix(-7561812, -1774093, v.hoverVoltar));
		P.texto(v.T.t("natal.menu.voltar"), vb[0] + 16, vb[1] + 6,
				NatalTema.mix(-7561812, -1774093, v.hoverVoltar), false, 0);

		// saldos, só se couberem depois das abas
		String lasca = NatalTema.numero(v.d.lascas, v.T.milhar());
		String cri = NatalTema.numero(v.d.cristais, v.T.milhar());
		int lw = 11 + P.largura(lasca);
		int cw = 11 + P.largura(cri);
		// The balances are laid out right to left from the back button. With vb[0] = 500, a 41 px
		// crystal block and a 31 px shard block, sx = 500 - 14 - 41 - 12 - 31 = 402.
		int sx = vb[0] - 14 - cw - 12 - lw;
		// They are drawn only if they clear the Ranking tab's right edge by 10 px; otherwise both
		// are skipped together, so one never shows without the other.
		if (sx > caixas[RANKING][0] + caixas[RANKING][2] + 10) {
			NatalTema.lasca(P, sx, 29);
			P.texto(lasca, sx + 11, 31, -1325720, true, 0);
			NatalTema.cristal(P, sx + lw + 12, 29);
			P.texto(cri, sx + lw + 23, 31, -7024670, true, 0);
		}
	}

	// ── Caixas do rodapé ───────────────────────────────────────────────

	public static int[] caixaCalendario(Vista v) {
		// Bottom-left box, 264 by 54, whose bottom edge sits 16 px above the screen bottom.
		return new int[] {22, v.H - 70, 264, 54};
	}

	/**
	 * Bottom-right box, 190 wide, on the same row as the calendar.
	 */
	public static int[] caixaTimer(Vista v) {
		return new int[] {v.W - 22 - 190, v.H - 70, 190, 54};
	}

	/**
	 * The open button lives between the calendar (which ends at 286, plus an 8 px gap) and the
	 * timer.
	 */
	public static int[] caixaAbrir(Vista v) {
		int x0 = 22 + 272;
		int x1 = v.W - 22 - 190 - 8;               // encosta no timer, não na borda
		// Width is clamped to 96..170, so it stays 96 even when the gap is narrower.
		int w = Math.max(96, Math.min(170, x1 - x0));
		// Centered on the screen middle, then clamped into the gap. At W = 800: x1 = 580, w = 170,
		// cx = max(379, min(495, 400)) = 400, so the box starts at x 315.
		int cx = Math.max(x0 + w / 2, Math.min(x1 - w / 2, v.W / 2));
		return new int[] {cx - w / 2, v.H - 52, w, 28};
	}

	/**
	 * Checks run in order: blocked by ip, event over, gifts ready, everything opened, and
	 * otherwise the wait until the next turnover.
	 */
	static String situacao(Vista v) {
		NatalDados d = v.d; NatalTextos T = v.T;
		// Calling equals on the literal means a null bloqueio falls through to the later checks.
		if ("ip".equals(d.bloqueio)) return T.t("natal.menu.ip");
		if ("fim".equals(d.bloqueio)) return T.t("natal.menu.fim");
		int hoje = d.deHoje();
		int atr = d.atrasadosCabem();
		// Today's gift and late ones that still fit are counted together. hoje = 1 and atr = 2
		// show "ready" with 3, then the detail with 1 and 2; with atr = 0 the detail is omitted.
		if (hoje + atr > 0) {
			return T.t("natal.menu.prontos", hoje + atr)
					+ (atr > 0 ? " "
					+ T.t("natal.menu.prontos.detalhe", hoje, atr) : "");
		}
		// Only reached when nothing is ready, so this separates "all opened" from "wait for the
		// turnover".
		if (d.abertos >= d.total) return T.t("natal.menu.vazio");
		return T.t("natal.menu.limite",
				NatalTema.tempo(d.proximaVirada - v.agora));
	}

	// ── Calendário e contagem ───────────────────────────────────────────

	public static void calendario(Pincel P, Vista v) {
		int[] a = caixaCalendario(v);
		NatalDados d = v.d;
		// cx is the box's left edge here, not a center.
		int cx = a[0], y = a[1], w = a[2];
		NatalTema.painel(P, a[0], y, w, a[3], -1325720, 1.0f);
		P.texto(v.T.t("natal.menu.dia", d.hoje, d.total), cx + 10, y + 7,
				-1325720, true, 0);
		P.texto(v.T.t("natal.menu.abertos", d.abertos), cx + w - 10, y + 7,
				-7561812, false, 2);

		// Day cells sit in a row 21 px below the box top, under the title line.
		int x0 = cx + 10, y0 = y + 21;
		// Shared pulse in the range 0.2..1.0, so today's and late cells throb in step.
		double pulso = 0.6 + 0.4 * Math.sin(P.agoraMs() / 220.0);
		// Always 28 cells, so d.dias needs at least 28 entries; day 29 is not drawn in this strip.
		for (int i = 0; i < 28; i++) {
			CofreEstado.Dia dd = d.dias[i];
			// Cells step 8 px, with 6 more after each 7-day week. Day index 7 lands at x0 + 56 + 6
			// = x0 + 62, and index 27 at x0 + 234, ending at 241, inside the 244 px usable width.
			int bx = x0 + i * 8 + (i / 7) * 6;
			// dd.emb indexes the rarity color table; the same index selects the rarity name
			// elsewhere.
			int emb = NatalTema.RARIDADE[dd.emb];
			// Index i is day i + 1; the underline marks both the selected day and the hovered day.
			boolean selo = v.selecionado == i + 1 || v.sobMouse == i + 1;
			// Any state above 3 falls to the frozen branch.
			switch (dd.estado) {
				case 0 -> {                                         // aberto: tique
					P.fill(bx, y0, bx + 7, y0 + 10,
							NatalTema.alfa(NatalTema.mix(emb, -15721689, 0.62f), 1.0f));
					// Four 1-px steps form the tick mark of an opened day.
					P.fill(bx + 2, y0 + 5, bx + 3, y0 + 6, -1774093);
					P.fill(bx + 3, y0 + 6, bx + 4, y0 + 7, -1774093);
					P.fill(bx + 4, y0 + 5, bx + 5, y0 + 6, -1774093);
					P.fill(bx + 5, y0 + 4, bx + 6, y0 + 5, -1774093);
				}
				case 1 -> {                                         // de hoje: aro pulsando
					// The pulsing frame is drawn one pixel larger on each side, then the cell is
					// filled over it, leaving a 1 px rim.
					P.fill(bx - 1, y0 - 1, bx + 8, y0 + 11,
							NatalTema.alfa(-1325720, (float) pulso));
					P.fill(bx, y0, bx + 7, y0 + 10, emb);
					// A 1 px vertical stripe down the cell's middle.
					P.fill(bx + 3, y0, bx + 4, y0 + 10, -1);
				}
				case 2 -> {                                         // atrasado, ainda cabe
					// Late gifts pulse in a narrower alpha range, 0.53..0.85, than today's.
					P.fill(bx - 1, y0 - 1, bx + 8, y0 + 11,
							NatalTema.alfa(-1007044, (float) (0.45 + 0.4 * pulso)));
					P.fill(bx, y0, bx + 7, y0 + 10, NatalTema.mix(emb, -15721689, 0.25f));
					P.fill(bx + 3, y0, bx + 4, y0 + 10, NatalTema.alfa(-1, 0.8f));
				}
				case 3 -> {                                         // atrasado além do limite
					P.fill(bx, y0, bx + 7, y0 + 10, NatalTema.mix(emb, -15721689, 0.55f));
					// A bottom strip tints cells that are late past the limit.
					P.fill(bx, y0 + 9, bx + 7, y0 + 10, NatalTema.alfa(-1007044, 0.8f));
				}
				default -> {                                        // congelado
					P.fill(bx, y0, bx + 7, y0 + 10, NatalTema.mix(emb, -15721689, 0.8f));
					// A 2 px bottom band in the rarity color tells frozen cells apart.
					P.fill(bx, y0 + 8, bx + 7, y0 + 10, NatalTema.alfa(emb, 0.85f));
				}
			}
			// sublinha o dia selecionado ou sob o cursor
			if (selo) P.fill(bx - 1, y0 + 12, bx + 8, y0 + 13, -1);
		}

		// marcos: losango cheio quando alcançado
		P.texto(v.T.t("natal.menu.marcos"), x0, y0 + 19, -7561812, false, 0);
		// Milestones start 8 px after the label; each one advances x by 14 + the label width + 10.
		int mx = x0 + P.largura(v.T.t("natal.menu.marcos")) + 8;
		for (int i = 0; i < 4; i++) {
			String lab = String.valueOf(d.marcosN[i]);
			// A milestone is filled once reached and outlined otherwise.
			if (d.marcos[i]) P.losango(mx, y0 + 19, 7, -1325720);
			else P.losangoContorno(mx, y0 + 19, 7, NatalTema.alfa(-1325720, 0.7f));
			P.texto(lab, mx + 10, y0 + 19,
					d.marcos[i] ? -1325720 : -7561812, false, 0);
			mx += 14 + P.largura(lab) + 10;
		}
		// progresso até o próximo marco
		int meta = 0;
		// meta is the number of opens still missing for the first unreached milestone; it stays 0
		// when all four are reached.
		for (int mm = 0; mm < 4; mm++) {
			if (!d.marcos[mm]) { meta = d.marcosN[mm] - d.abertos; break; }
		}
		// The bar shows only with a goal pending and at least 40 px of room left in the box.
		if (meta > 0 && mx + 40 < cx + w) {
			// Fill is 1 - meta/7, on a 7-day step: milestone 14 with 10 opened gives meta 4 and 1
			// - 4/7 ≈ 0.43.
			NatalTema.barra(P, mx, y0 + 21, cx + w - 10 - mx, 4,
					1.0 - meta / 7.0, -1325720, null);
		}
	}

	public static void timer(Pincel P, Vista v) {
		int[] a = caixaTimer(v);
		NatalTema.painel(P, a[0], a[1], a[2], a[3], -6560513, 1.0f);
		// The label key takes one argument; it gets an empty string and the result is trimmed,
		// leaving just the caption.
		String lab = v.T.t("natal.menu.proximo", "");
		NatalTema.relogio(P, a[0] + 10, a[1] + 8, -6560513);
		P.texto(lab.trim(), a[0] + 21, a[1] + 8, -7561812, false, 0);
		// The countdown shows only when a turnover time is known, cena exists and amanha is
		// positive; otherwise a dashed placeholder appears.
		String rel = v.d.proximaVirada > 0 && v.cena != null && v.cena.amanha > 0
				? NatalTema.tempo(v.d.proximaVirada - v.agora) : "--:--:--";
		P.textoEscala(rel, a[0] + 10, a[1] + 21, 2.0f, -6560513, true, 0);

		// estágios do gelo
		int corte = v.cena == null ? 0 : v.cena.estagioGelo();
		// Five 11 px pips on a 13 px step, right-aligned: 4·13 + 11 = 63 px of the 65 reserved.
		int px = a[0] + a[2] - 10 - 65;
		for (int i = 0; i < 5; i++) {
			// Pips up to corte are lit and the pip at corte pulses. corte = 2 lights 0 and 1
			// steady, pulses 2 and dims 3 and 4. A null cena gives corte 0, so the first pip
			// always pulses.
			boolean acesa = i <= corte;
			P.plate(px + i * 13, a[1] + 40, 11, 5, 2,
					acesa ? NatalTema.alfa(-6560513,
					i == corte ? (float) (0.7 + 0.3 * Math.sin(P.agoraMs() / 260.0)) : 0.85f)
					: -1073082088);
		}
		// Tomorrow's day number is right-aligned on the caption row.
		if (v.cena != null && v.cena.amanha > 0) {
			P.texto(v.T.t("natal.menu.dia.n", v.cena.amanha),
					a[0] + a[2] - 10, a[1] + 8, -1774093, false, 2);
		}
	}

	// ── Etiquetas de mundo sobre o cofre ────────────────────────────────

	/** Marcas projetadas sobre o cofre 3D: um losango sobre cada presente
	 *  atrasado fora do pedestal e a semana do evento. O que fica atrás da
	 *  câmera não é desenhado. */
	public static void etiquetas(Pincel P, Vista v) {
		// Both the projection and the vault state are needed; either one missing skips all
		// markers.
		if (v.vp == null || v.cena == null) return;

		// losango sobre cada atrasado, exceto o do pedestal
		for (int i = 1; i <= 28; i++) {
			// Reads cena.dias rather than v.d.dias; only state 2 (late but still openable) gets a
			// marker.
			if (v.cena.dias[i - 1].estado != 2) continue;
			// The gift on the pedestal is already in focus, so it gets none.
			if (i == v.cena.noPedestal()) continue;
			CofreCena.Slot s = CofreCena.slot(i);
			// The anchor is 1.05 slot scales above the slot, so bigger gifts carry the marker
			// higher.
			double[] proj = CofreCamera.naTela(v.vp, s.x,
					s.y + 1.05 * s.escala, s.z);
			if (proj[2] <= 0) continue;                  // atrás da câmera
			// naTela's x and y come out as screen fractions, so multiplying by W and H gives
			// pixels.
			int sx = (int) Math.round(proj[0] * v.W);
			// The marker floats 12 px above the point and bobs ±1.5 px; adding the day number to
			// the phase keeps the markers out of step.
			int sy = (int) Math.round(proj[1] * v.H - 12
					+ Math.sin(P.agoraMs() / 400.0 + i) * 1.5);
			P.halo(sx, sy + 4, 9, 9, -1007044, 0.5f);
			P.losango(sx - 4, sy, 9, -1007044);
			// sinal de exclamação dentro do losango
			P.fill(sx, sy + 2, sx + 1, sy + 5, -15720406);
			// Together with the 3 px bar above it, this 1 px dot forms the exclamation mark.
			P.fill(sx, sy + 6, sx + 1, sy + 7, -15720406);
		}

		// semana do evento, só onde o ponto entra na tela
		for (int s = 0; s < 4; s++) {
			// Week label anchors use slots 7, 14, 21 and, for the fourth week, 27.
			CofreCena.Slot c = CofreCena.slot(s * 7 + (s < 3 ? 7 : 6));
			double[] p = CofreCamera.naTela(v.vp,
					c.x * 1.24, c.y - 0.05, c.z * 1.24);
			// Points behind the camera or past 98% of the width are skipped.
			if (p[2] <= 0 || p[0] > 0.98) continue;
			boolean atual = v.d.semana == s + 1;
			String lab = v.T.t("natal.evento.semana", s + 1);
			int lw = P.largura(lab) + 10;
			// Clamped so the label keeps 4 px from the right edge even when its anchor projects
			// near it.
			int lx = Math.min(v.W - lw - 4, (int) Math.round(p[0] * v.W) + 4);
			int ly = (int) Math.round(p[1] * v.H) - 6;
			int cor = atual ? -1325720 : -7024670;
			// The current week draws at full alpha; the others are dimmed to 0.78.
			P.comAlfa(atual ? 1.0f : 0.78f, () ->
					NatalTema.etiqueta(P, lx, ly, lab, cor, false));
		}
	}

	// ── Dica, aba de presentes e cartão ─────────────────────────────────

	/** Dica da casa sob o cursor, quando ela não é a selecionada. */
	public static void dica(Pincel P, Vista v) {
		int sob = v.sobMouse;
		// No tooltip when nothing is hovered, or when the hovered day is the selected one, which
		// the card already shows.
		if (sob <= 0 || sob == v.selecionado) return;
		CofreEstado.Dia h = v.d.dias[sob - 1];
		// Header is the day (or king's gift) title plus the rarity name, joined by a middle dot.
		String hd = (sob == 29 ? v.T.t("natal.item.presente_rei") : v.T.t("natal.menu.dia.n", sob)) + " \u00b7 "
				+ v.T.t("natal.raridade." + CofreEstado.RARIDADES[h.emb]);
		String emb = v.T.t("natal.embrulho." + embrulhoTexto(h.emb, sob));
		String sit = estadoTexto(v, h);
		// Width is the widest of the three lines plus 18 px of padding.
		int bw = Math.max(P.largura(hd), Math.max(P.largura(emb), P.largura(sit))) + 18;
		int bh = 40;
		// Placed 12 px right of the cursor, pulled left to stay 8 px from the edge; it goes above
		// the cursor but never above y 56, below the header.
		int bx = (int) Math.min(v.W - bw - 8, v.mx + 12);
		int by = (int) Math.max(56, v.my - bh - 6);
		NatalTema.painel(P, bx, by, bw, bh, NatalTema.RARIDADE[h.emb], 1.0f);
		P.texto(hd, bx + 9, by + 6, NatalTema.RARIDADE[h.emb], true, 0);
		P.texto(emb, bx + 9, by + 17, -1774093, false, 0);
		P.texto(sit, bx + 9, by + 28, -7561812, false, 0);
	}

	static String estadoTexto(Vista v, CofreEstado.Dia dia) {
		// State 3 appends the wait until the next turnover, and every state above 3 appends the
		// wait until that day's libera.
		return switch (dia.estado) {
			case 0 -> v.T.t("natal.menu.aberto");
			case 1 -> v.T.t("natal.menu.hoje");
			case 2 -> v.T.t("natal.menu.atrasado");
			case 3 -> v.T.t("natal.menu.atrasado") + " \u00b7 "
					+ v.T.t("natal.menu.limite", NatalTema.tempo(v.d.proximaVirada - v.agora));
			default -> v.T.t("natal.menu.congelado") + " \u00b7 "
					+ v.T.t("natal.menu.congelado.sub", NatalTema.tempo(dia.libera - v.agora));
		};
	}

	/** Aba de presentes: marcas do cofre, calendário, contagem, situação e botão de abrir. */
	public static void presentes(Pincel P, Vista v) {
		// Order gives stacking: 3D markers first, under the panels, and the tooltip last, on top.
		etiquetas(P, v);
		calendario(P, v);
		timer(P, v);
		int[] a = caixaAbrir(v);
		// Ready means gifts are pending, a gift is on the pedestal, and that pedestal day is in
		// podeAbrir.
		boolean pronto = v.d.paraAbrir() > 0 && v.cena != null && v.cena.noPedestal() > 0
				&& v.d.podeAbrir.contains(v.cena.noPedestal());
		String sit = situacao(v);
		int[] cal = caixaCalendario(v);
		// Wrap width is the larger of the calendar width minus 16 and half the screen minus 46; at
		// W = 800 that is max(248, 354) = 354.
		List<String> linhas = NatalTema.quebrar(P, sit, Math.max(cal[2] - 16, v.W / 2 - 46));
		int lw = 0;
		for (String linha : linhas) {
			lw = Math.max(lw, P.largura(linha));
		}
		// Lines are 10 px apart plus 7 px of padding, and the panel sits 4 px above the calendar,
		// growing upward.
		int sh = linhas.size() * 10 + 7;
		int sy = cal[1] - 4 - sh;
		// The panel width hugs the widest wrapped line, and its border color flips with pronto.
		NatalTema.painel(P, cal[0], sy, lw + 18, sh, pronto ? -1325720 : -7561812, 1.0f);
		for (int i = 0; i < linhas.size(); i++) {
			P.texto(linhas.get(i), cal[0] + 9, sy + 4 + i * 10, pronto ? -1774093 : -7561812, false, 0);
		}
		// While a request is pending the button is disabled and reads "wait"; carga draws the
		// hold-to-confirm fill.
		NatalTema.botaoAcao(P, a[0], a[1], a[2], a[3],
				v.T.t(v.esperando ? "natal.menu.aguarde" : "natal.menu.abrir"), v.hoverAcao,
				pronto && !v.esperando, -1325720, v.carga, v.foco == 10);
		// The "hold" hint appears only when the button is usable and no hold has started.
		if (pronto && v.carga <= 0 && !v.esperando) {
			P.texto(v.T.t("natal.menu.abrir.segure"), a[0] + a[2] / 2f, a[1] + a[3] + 3,
					NatalTema.alfa(-7561812, 0.9f), false, 1);
		}
		dica(P, v);
	}

	public static int[] caixaPainel(Vista v) {
		// Card width is a third of the screen clamped to 200..250. Height fills the space between
		// y 66 and 84 px from the bottom, up to 236.
		int cw = Math.min(250, Math.max(200, v.W / 3));
		int ch = Math.min(v.H - 66 - 84, 236);
		// Leftover height is split one third above the card. At W 900, H 500: cw 250, ch 236, y =
		// 66 + 114/3 = 104, x = 628.
		return new int[] {v.W - 22 - cw, 66 + (v.H - 66 - 84 - ch) / 3, cw, ch};
	}

	public static int[] caixaAbrirSel(Vista v) {
		int[] c = caixaPainel(v);
		// The button spans the card's inner width at 12 px padding, 44 px up from the card bottom.
		int px = c[0] + 12, por = c[1] + c[3] - 44;
		return new int[] {px, por, c[2] - 24, 30};
	}

	/** Cartão do dia selecionado. */
	public static void selecionado(Pincel P, Vista v) {
		int sel = v.selecionado;
		// Nothing is drawn without a selection; day 29 needs d.dias to hold a 29th entry.
		if (sel <= 0) return;
		CofreEstado.Dia dd = v.d.dias[sel - 1];
		NatalTextos T = v.T;

		int[] c = caixaPainel(v);
		int cx = c[0], cy = c[1], cw = c[2], ch = c[3];
		int emb = NatalTema.RARIDADE[dd.emb];
		int px = cx + 12, py = cy + 10, iw = cw - 24;

		NatalTema.painel(P, cx, cy, cw, ch, emb, 1.0f);
		// A rarity-tinted glow fades out over the top 45 px of the card.
		P.gradV(cx + 1, cy + 1, cx + cw - 1, cy + 46, NatalTema.alfa(emb, 0.16f), NatalTema.alfa(emb, 0.0f));

		if (sel == 29) {
			// The king's gift title is uppercased and clipped to leave 70 px for the status tag on
			// the right.
			P.texto(P.caber(T.t("natal.item.presente_rei").toUpperCase(), iw - 70), px, py + 4, -1, true, 0);
			P.fill(px, py + 15, px + 40, py + 16, emb);
		} else {
			P.titulo(T.t("natal.menu.dia.n", sel), px, py, 2.0f, -1, 1.0f, emb);
		}
		// Only state 4 counts as frozen here; 2, 3 and any other value read as late.
		String sit = dd.estado == 1 ? T.t("natal.menu.hoje")
				: dd.estado == 0 ? T.t("natal.menu.aberto")
				: dd.estado == 4 ? T.t("natal.menu.congelado")
				: T.t("natal.menu.atrasado");
		int scor = dd.estado == 1 ? -1325720
				: dd.estado == 0 ? -8396662
				: dd.estado == 4 ? -6560513 : -1007044;
		// Width of the uppercased status plus 10 px, so the tag can be right-aligned 12 px from
		// the card edge.
		int siw = P.largura(sit.toUpperCase()) + 10;
		NatalTema.etiqueta(P, cx + cw - 12 - siw, py + 3, sit.toUpperCase(), scor,
				dd.estado == 1);
		// Each block advances py by a fixed step: 28 after the title row, 16 after the rarity row.
		py += 28;

		NatalTema.presente(P, px, py, emb);
		NatalTema.etiqueta(P, px + 14, py - 2, T.t("natal.raridade."
				+ CofreEstado.RARIDADES[dd.emb]).toUpperCase(), emb, false);
		py += 16;

		// paragrafo returns the y below the wrapped text, so the following blocks stack under
		// however many lines it took.
		int y = NatalTema.paragrafo(P, T.t("natal.menu.embrulho",
				T.t("natal.embrulho." + embrulhoTexto(dd.emb, sel))), px, py, iw, -1774093, 0) + 4;
		P.fill(px, y, px + iw, y + 1, 810182777);
		y += 8;

		// Openable needs the day in podeAbrir and no block, and either it is today's gift or late
		// slots remain.
		boolean pode = v.d.podeAbrir.contains(sel) && v.d.bloqueio.isEmpty()
				&& (dd.estado == 1 || v.d.atrasadosCabem() > 0);

		if (dd.estado == 4) {            // congelado: quanto falta para liberar
			NatalTema.relogio(P, px, y, -6560513);
			P.texto(T.t("natal.menu.congelado.sub", NatalTema.tempo(dd.libera - v.agora)),
					px + 11, y, -6560513, false, 0);
			y += 14;
		} else if (dd.estado == 2 || dd.estado == 3) {
			// For late states, day 29 shows the no-right message; otherwise an openable day gets
			// the hint and one that is not gets the limit with the turnover countdown.
			y = NatalTema.paragrafo(P, sel == 29 ? T.t("natal.menu.erro.sem_direito")
					: pode ? T.t("natal.menu.atrasado.dica")
					: T.t("natal.menu.limite",
					NatalTema.tempo(v.d.proximaVirada - v.agora)),
					px, y, iw, pode ? -7561812 : -1007044, 0) + 4;
		}

		// pista do dia, na cor da raridade visível
		if (v.pista != null && dd.estado != 0) {
			// The hint uses the visible rarity dd.vis, not the wrapping's rarity dd.emb.
			int prc = NatalTema.RARIDADE[dd.vis];
			P.plate(px, y, iw, 22, 3,
					NatalTema.alfa(NatalTema.mix(prc, -16777216, 0.78f), 0.9f));
			P.fill(px, y + 4, px + 1, y + 18, prc);
			P.texto("\u201c" + T.t(v.pista) + "\u201d", px + 8, y + 7, prc, false, 0);
			y += 28;
		}

		// The rotate hint is for unopened days only.
		if (dd.estado != 0) {
			y = NatalTema.paragrafo(P, T.t("natal.menu.dica.girar"), px, y, iw,
					NatalTema.alfa(-7561812, 0.95f), 0) + 6;
		}

		// The protection note shows only for counts 0..3 on an openable day: 0 says it is already
		// active, 1..3 show the count.
		if (pode && v.d.protecaoEm >= 0 && v.d.protecaoEm <= 3) {
			P.losango(px, y, 7, NatalTema.RARIDADE[2]);
			NatalTema.paragrafo(P, v.d.protecaoEm == 0 ? T.t("natal.menu.protecao.ja")
					: T.t("natal.menu.protecao", v.d.protecaoEm),
					px + 11, y, iw - 11, NatalTema.RARIDADE[2], 0);
		}

		// The button box is computed even for opened days, because the error text is placed 13 px
		// above it.
		int[] ba = caixaAbrirSel(v);
		if (v.erro != null) {
			P.texto(P.caber(T.t("natal.menu.erro." + v.erro), iw), px + iw / 2f, ba[1] - 13,
					-1481636, false, 1);
		}
		// Opened days show the collection text in place of the open button.
		if (dd.estado == 0) {
			P.texto(T.t("natal.menu.revelar.colecao"), px + iw / 2f, ba[1] + 10,
					-8396662, false, 1);
		} else {
			NatalTema.botaoAcao(P, ba[0], ba[1], ba[2], ba[3],
					T.t(v.esperando ? "natal.menu.aguarde"
					: "natal.menu.abrir"),
					v.hoverAcao, pode && !v.esperando, -1325720,
					v.carga, v.foco == 10);
			if (pode && !v.esperando) {
				P.texto(T.t("natal.menu.abrir.segure"),
						px + iw / 2f, ba[1] + ba[3] + 3, -7561812, false, 1);
			}
		}
		// Drawn last, so the strip sits over the card area.
		calendario(P, v);   // mapa sempre à vista, mesmo no cartão
	}

	// ── Revelação ───────────────────────────────────────────────────────

	/** Instantes dos atos da revelação, em segundos. */
	public static double T_LACO = 0.4;
	/**
	 * revelacao tests these in increasing order and divides by T_CLARAO - T_ANTECIPA, so they must
	 * stay increasing, with CLARAO after ANTECIPA.
	 */
	public static double T_ANTECIPA = 0.9;   // o brilho começa a crescer
	public static double T_CLARAO = 1.7;     // clarão
	public static double T_CARTA = 2.3;      // a carta aparece
	public static double T_RESUMO = 3.5;     // resumo dos marcos
	public static boolean rotuloCarga; // mostra o rótulo da carga na HUD
	/** Quando verdadeiro, a HUD não desenha a faixa do coração. */
	public static volatile boolean coracaoNoCartao;
	/**
	 * The same 0.75 factor at which the charge label is drawn and measured.
	 */
	static final float ROTULO_K = 0.75F;

	public static final class Revelacao {
		/**
		 * raridade indexes both rarity tables; abertos is the open count including this gift;
		 * marco > 0 means a milestone was reached; convertido > 0 means a repeat was turned into
		 * shards.
		 */
		public int dia, raridade, base, abertos, marco, convertido;
		public boolean brilho, repetido;
		/**
		 * The defaults make a blank reveal read as a shard reward with an empty name.
		 */
		public String tipo = "lascas", nome = "", id = "";
		public long qtd;
		/** Área da vitrine na tela, preenchida durante a pintura. */
		public int[] vitrine;
	}

	/**
	 * t is the number of seconds since the reveal started; the method draws the whole frame for
	 * that instant and fills d.vitrine once the card is visible.
	 */
	public static void revelacao(Pincel P, Vista v, Revelacao d, double t) {
		int W = v.W, H = v.H;
		int cor = NatalTema.RARIDADE[d.raridade];
		int cx = W / 2, cy = Math.round(H * 0.4F);
		NatalTextos T = v.T;

		// céu escurece, mais ainda perto do clarão
		double rompe = Math.max(0, Math.min(1, (t - T_ANTECIPA) / (T_CLARAO - T_ANTECIPA)));
		// Sky darkness ramps to 0.45 over the first half second, plus up to 0.25 from rompe. At t
		// = 1.3, rompe = 0.5 and afrio = 0.45 + 0.125 = 0.575.
		float afrio = (float) Math.min(1, t / 0.5) * 0.45f + (float) rompe * 0.25f;
		P.gradV(0, 0, W, H / 2, NatalTema.alfa(329743, afrio + 0.2f), NatalTema.alfa(329743, afrio * 0.4f));
		P.gradV(0, H / 2, W, H, NatalTema.alfa(329743, afrio * 0.4f), NatalTema.alfa(329743, afrio + 0.25f));
		if (t >= T_ANTECIPA) {                 // laterais tingidas na cor da raridade
			// The side tint grows with rompe and gets a further 0.25 from the flash onward.
			float calor = (float) (rompe * 0.5 + (t >= T_CLARAO ? 0.25 : 0));
			P.gradH(0, 0, W / 4, H, NatalTema.alfa(cor, 0.3f * calor), NatalTema.alfa(cor, 0));
			P.gradH(W - W / 4, 0, W, H, NatalTema.alfa(cor, 0), NatalTema.alfa(cor, 0.3f * calor));
		}
		// antes do clarão: só o halo crescente e o aviso de pular
		if (t < T_CLARAO) {
			if (t >= T_ANTECIPA) {
				// Before the flash only a growing halo low on the screen shows, sized and faded by
				// rompe.
				P.halo(cx, H * 0.72f, 120 + 60 * (float) rompe, 90 + 40 * (float) rompe, cor, 0.25f * (float) rompe);
			}
			P.texto(T.t("natal.menu.revelar.pular"), W - 22, H - 22, NatalTema.alfa(-7561812, 0.8f), false, 2);
			// The early return skips the flash, rays, embers and card until T_CLARAO.
			return;
		}
		// tc is the number of seconds since the flash.
		double tc = t - T_CLARAO;

		// clarão que se apaga depressa
		float guViu = (float) Math.exp(-tc * 5.5);
		// Size factor 1.5 for rarity 3 and up, 1.2 for rarity 2, 1 otherwise; it scales the halo,
		// the ray lengths and the ember count.
		float rk = d.raridade >= 3 ? 1.5f : d.raridade >= 2 ? 1.2f : 1.0f;
		P.halo(cx, H * 0.6f, W * 0.5f * rk, H * 0.62f * rk, cor, Math.min(1, 0.16f + guViu));
		// The white overlay decays as e^(-5.5·tc) and is skipped below 0.02, about 0.71 s after
		// the flash.
		if (guViu > 0.02f) P.luz(0, 0, W, H, NatalTema.alfa(-1, guViu * (d.raridade >= 4 ? 0.95f : 0.7f)));

		// raios girando devagar; mais raios para raridades altas
		int nRaios = d.raridade >= 4 ? 16 : d.raridade >= 2 ? 10 : 6;
		// The rays make a full turn every 12 s, from the wall clock rather than t, and ger grows
		// them in over 0.35 s.
		double rot = P.agoraMs() / 12000.0 * 2 * Math.PI;
		float ger = (float) Math.min(1, tc / 0.35);
		for (int i = 0; i < nRaios; i++) {
			float a = (float) (rot + 2 * Math.PI * i / nRaios);
			// Lengths cycle 150, 220, 290 times rk times ger; widths alternate 7 and 12, and every
			// other ray uses a whitened color.
			float len = (150 + 70 * (i % 3)) * rk * ger;
			float esp = 7 + 5 * (i % 2);
			int rc = (i % 2 == 0) ? cor : NatalTema.mix(cor, -1, 0.6f);
			// Each ray is a halo offset 0.55·len along the rotated axis, so it starts near the
			// center and extends outward.
			P.gira(cx, cy, a, () ->
					P.halo(cx + len * 0.55f, cy, len * 0.6f, esp, rc, 0.34f));
		}
		// faixas de aurora para as raridades mais altas
		if (d.raridade >= 4) {
			for (int i = 0; i < 5; i++) {
				// Five bands, each sweeping in a loop of about 4.5 s (1/0.22), staggered by 0.2 of
				// a cycle.
				double k = ((t - T_CLARAO) * 0.22 + i * 0.2) % 1.0;
				// Each band travels from -0.2·W to 1.2·W, and its alpha peaks mid-sweep through
				// sin(kπ).
				P.halo((float) (-W * 0.2 + k * W * 1.4), H * (0.16f + 0.17f * i),
						W * 0.34f, 30 + 8 * (i % 2),
						i % 2 == 0 ? -9437240 : -4616961,
						(float) Math.sin(k * Math.PI) * 0.42f);
			}
		}
		// brasas sobem — mais densas para raridades altas
		for (int i = 0; i < 26f * rk; i++) {
			// Loop bound 26·rk gives 26, 32 or 39 embers. Each rises at its own rate, 0.25..0.43
			// screen heights per second, from a per-index hash.
			double k = (P.agoraMs() / 1000.0 * (0.25 + 0.2 * (i * 37 % 10) / 10.0) + i * 0.137) % 1.0;
			// Embers rise 0.7·H from 0.82·H and fade in and out with sin(kπ); every third one is
			// white.
			P.halo(cx + (float) (Math.cos(i * 2.399) * (60 + (i * 53 % 190))),
					H * 0.82f - (float) (k * H * 0.7), 3.5f, 3.5f,
					i % 3 == 0 ? -1 : cor, (float) Math.sin(k * Math.PI) * 0.85f);
		}

		// The card and everything after it wait for T_CARTA.
		if (t < T_CARTA) return;

		// ── A carta nasce do centro: pop overshoot, borda na cor ────────
		double kc = Math.min(1, (t - T_CARTA) / 0.45);
		// Easing: kc = 0 gives ec = 0 and kc = 1 gives ec = 1, with an overshoot between; kc = 0.7
		// gives ec ≈ 1.08.
		double ec = 1 + 2.70158 * Math.pow(kc - 1, 3) + 1.70158 * Math.pow(kc - 1, 2);
		int bw = 244, bh = 198;
		// The card rises from 46 px below its rest position; at kc = 0.7 it sits about 4 px above
		// rest before settling.
		int bx = cx - bw / 2, by = cy - bh / 2 + 6 + (int) Math.round((1 - ec) * 46);
		// Opacity min(1, 1.6·kc) reaches 1 at kc 0.625, about 0.28 s after the card appears.
		P.comAlfa((float) Math.min(1, kc * 1.6), () -> {
			P.halo(cx, by + bh / 2f, bw * 0.9f, bh * 0.9f, cor, 0.35f);
			P.plate(bx - 2, by - 2, bw + 4, bh + 4, 9, NatalTema.alfa(cor, 0.9f));
			P.plate(bx, by, bw, bh, 8, -183757278);
			P.gradV(bx + 1, by + 1, bx + bw - 1, by + 90, NatalTema.alfa(cor, 0.34f), NatalTema.alfa(cor, 0));

			P.halo(cx, by + 70, 70, 56, cor, 0.45f);
			P.halo(cx, by + 70, 34, 28, -1, 0.3f);
			// etiqueta returns the tag width, used to place the "shone" tag right after it.
			int ew = NatalTema.etiqueta(P, bx + 10, by + 9,
					T.t("natal.raridade." + CofreEstado.RARIDADES[d.raridade]).toUpperCase(), cor, true);
			if (d.brilho) NatalTema.etiqueta(P, bx + 14 + ew, by + 9,
					T.t("natal.menu.revelar.brilhou"), -1325720, false);
			// selo de novo só para itens inéditos de coleção
			if (!d.repetido && d.convertido == 0 && !"lascas".equals(d.tipo) && !"zeni".equals(d.tipo)) {
				// The "new" badge is right-aligned 10 px from the card edge, its width being the
				// text width plus 10.
				String novo = T.t("natal.menu.revelar.novo");
				NatalTema.etiqueta(P, bx + bw - 10 - (P.largura(novo) + 10), by + 9, novo, -8396662, true);
			}

			// área da vitrine na tela
			d.vitrine = new int[] {bx + bw / 2 - 59, by + 22, 118, 100};

			// lascas: ícone grande e contador subindo
			if ("lascas".equals(d.tipo) || d.convertido > 0) {
				// The shard icon is drawn at 5x scale around a point above the counter.
				P.escala(cx, by + 58, 5, () -> NatalTema.lasca(P, cx - 3, by + 54));
				// The counter runs for 0.9 s with a cubic ease-out: rc = 0.5 shows 87.5%, so 200
				// shows as +175.
				double rc = Math.min(1, (t - T_CARTA) / 0.9);
				// A converted repeat shows the converted amount instead of qtd.
				long mostra = d.convertido > 0 ? d.convertido : d.qtd;
				String num = "+" + NatalTema.numero(Math.round(mostra * (1 - Math.pow(1 - rc, 3))), T.milhar());
				// Centered on the width of the final number, so the text does not shift while it
				// counts up.
				P.titulo(num, cx - P.larguraTitulo("+" + NatalTema.numero(mostra, T.milhar()), 2.0f) / 2f, by + 96, 2.0f, -1, 1f, -1325720);
			}
			// nome digitado aos poucos
			String nome = d.convertido > 0 ? T.t("natal.moeda.lascas") : (T.tem(d.nome) ? T.t(d.nome) : d.nome);
			// Typing starts 0.15 s after the card and spans 0.5 s, always showing at least one
			// character. For a 10-letter name, 0.4 s in gives 0.25/0.5 = 0.5, so 5 letters.
			String vis = nome.substring(0, Math.min(nome.length(), Math.max(1, (int) Math.round(
					nome.length() * Math.min(1, (t - T_CARTA - 0.15) / 0.5)))));
			// Centering uses the full name's width, so the typed text grows rightward from a fixed
			// start. Names wider than the card drop to plain clipped text.
			if (P.larguraTitulo(nome, 2.0f) <= bw - 20) {
				P.titulo(vis, cx - P.larguraTitulo(nome, 2.0f) / 2f, by + 124, 2.0f, -1, 1f, cor);
			} else {
				P.texto(P.caber(vis, bw - 20),
						cx - Math.min(bw - 20, P.largura(nome)) / 2f, by + 128, -1, true, 0);
			}
			// Repeats show the converted amount; shards and zeni show nothing; any other type
			// shows the collection line.
			String sub = d.convertido > 0
					? T.t("natal.menu.revelar.repetido", NatalTema.numero(d.convertido, T.milhar()))
					: "lascas".equals(d.tipo) || "zeni".equals(d.tipo) ? "" : T.t("natal.menu.revelar.colecao");
			P.texto(P.caber(sub, bw - 20),
					cx, by + 146, d.convertido > 0 ? -1007044
					: "lascas".equals(d.tipo) ? -1325720 : -8396662,
					false, 1);

			// resumo: progresso até o próximo marco
			if (t >= T_RESUMO) {
				// rs ramps 0 to 1 over 0.6 s, sliding the bar from the previous count to the
				// current one.
				double rs = Math.min(1, (t - T_RESUMO) / 0.6);
				int proximo = 28;
				// proximo is the first milestone at or above abertos, or 28 when none is.
				for (int m : v.d.marcosN) if (m >= d.abertos) { proximo = m; break; }
				// The fraction is measured inside the 7-wide stretch ending at proximo. abertos 10
				// with proximo 14 runs from (9 - 7)/7 to (10 - 7)/7 = 3/7; the ticks mark each
				// seventh.
				NatalTema.barra(P, bx + 12, by + bh - 16, bw - 24, 6,
						((d.abertos - 1) + rs - (proximo - 7)) / 7, -1325720,
						new double[] {0.14285714285714285, 0.2857142857142857, 0.42857142857142855,
								0.5714285714285714, 0.7142857142857143, 0.8571428571428571});
				String mret = d.marco > 0 ? T.t("natal.menu.revelar.marco")
						: T.t("natal.menu.revelar.proximo_marco", proximo);
				P.texto(mret, bx + 12, by + bh - 28,
						d.marco > 0 ? -1325720 : -7561812, false, 0);
				P.texto(d.abertos + "/" + proximo, bx + bw - 12, by + bh - 28,
						-1325720, false, 2);
			}
		});
		// Drawn outside the card's fade, under the card, pulsing between 0.2 and 0.9 alpha; it
		// changes from "skip" to "continue" at T_RESUMO.
		P.texto(T.t(t >= T_RESUMO ? "natal.menu.revelar.continuar"
						: "natal.menu.revelar.pular"),
				W / 2f, by + bh + 14,
				NatalTema.alfa(-1774093, (float) (0.55 + 0.35 * Math.sin(P.agoraMs() / 300.0))),
				true, 1);
	}

	static String embrulhoTexto(int cod, int dia) {
		// Model ids from CofreModelos map to the text key suffix; unmapped ids are used as they
		// are.
		String id = CofreModelos.embrulho(cod, dia);
		return switch (id) {
			case "gelo_azul" -> "gelo";
			case "rei" -> "coroa";
			case "verde_xadrez" -> "xadrez";
			case "roxo_aurora" -> "aurora";
			case "do_rei" -> "coroa";
			default -> id;
		};
	}

	// ── Aba Evento ──────────────────────────────────────────────────────

	public static void evento(Pincel P, Vista v) {
		// Two-column layout: the left column is the currencies and daily tasks, the right column
		// the community bar, upcoming events and timeline.
		NatalDados d = v.d;
		NatalTextos T = v.T;
		int W = v.W, H = v.H;
		int L = 22, R = W - 22, y0 = 64;
		// Left width is 2/5 of the usable span, capped at 250. At W = 800: (756 - 12)·2/5 = 297,
		// so esq 250, dir 284, dirw 494.
		int esq = Math.min(250, (R - L - 12) * 2 / 5);
		int dir = L + esq + 12;
		int dirw = R - dir;
		char c = T.milhar();

		// moedas do evento
		int y = y0;
		NatalTema.painel(P, L, y, esq, 62, -1325720, 1.0f);
		NatalTema.lasca(P, L + 10, y + 8);
		P.texto(T.t("natal.menu.evento.lascas"), L + 22, y + 9, -7561812, false, 0);
		P.titulo(NatalTema.numero(d.lascas, c), L + 10, y + 21, 2.0f, -1, 1.0f, -1325720);
		// The daily cap bar, with a tick at 75%, shows only when a cap exists.
		if (d.lascasTetoDia > 0) {
			P.texto(T.t("natal.menu.evento.hoje", NatalTema.numero(d.lascasHoje, c), NatalTema.numero(d.lascasTetoDia, c)),
					L + esq - 10, y + 9, -1774093, false, 2);
			NatalTema.barra(P, L + 10, y + 48, esq - 20, 6,
					(double) d.lascasHoje / d.lascasTetoDia, -1325720, new double[] {0.75});
		}
		// Each panel's height plus a 6 px gap advances y: 62 + 6 here.
		y += 68;
		NatalTema.painel(P, L, y, esq, 84, -7024670, 1.0f);
		NatalTema.cristal(P, L + 10, y + 8);
		P.texto(T.t("natal.menu.evento.cristais"), L + 22, y + 9, -7561812, false, 0);
		P.titulo(NatalTema.numero(d.cristais, c), L + 10, y + 21, 2.0f, -1, 1.0f, -7024670);
		if (d.carga > 0) {
			// The HUD charge text is reused after removing its ◆ symbol.
			String car = T.t("natal.hud.carga", NatalTema.numero(d.carga, c))
					.replace("\u25c6", "").trim();
			NatalTema.etiqueta(P, L + esq - 10 - (P.largura(car) + 10), y + 24, car,
					d.carga >= 150 ? -1007044 : -7024670, false);
		}
		if (d.cristaisTetoDia > 0) {
			P.texto(T.t("natal.menu.evento.hoje", NatalTema.numero(d.cristaisHoje, c), NatalTema.numero(d.cristaisTetoDia, c)),
					L + 10, y + 46, -1774093, false, 0);
			NatalTema.barra(P, L + 10, y + 57, esq - 20, 5,
					(double) d.cristaisHoje / d.cristaisTetoDia, -7024670, null);
		}
		// The weekly bar sits at y + 68, below the daily one, inside the 84 px panel.
		if (d.cristaisTetoSemana > 0) {
			P.texto(T.t("natal.menu.evento.semana", NatalTema.numero(d.cristaisSemana, c), NatalTema.numero(d.cristaisTetoSemana, c)),
					L + esq - 10, y + 46, -7561812, false, 2);
			NatalTema.barra(P, L + 10, y + 68, esq - 20, 5,
					(double) d.cristaisSemana / d.cristaisTetoSemana, NatalTema.mix(-7024670, -12948280, 0.5f), null);
		}

		// diárias
		y += 90;
		// Panel height is a 22 px header, 15 px per task and 4 px of padding.
		NatalTema.painel(P, L, y, esq, 22 + d.diarias.size() * 15 + 4, -8396662, 1.0f);
		P.texto(T.t("natal.menu.evento.diarias"), L + 10, y + 7, -7561812, false, 0);
		int dy = y + 21;
		// Each entry is [id, progress Long, goal Long, done Boolean, optional text key]; the casts
		// throw if the types differ.
		for (Object[] df : d.diarias) {
			// The id "lascas" uses the key suffix "entregar".
			String mid = "lascas".equals(df[0]) ? "entregar" : (String) df[0];
			long p = (Long) df[1], goal = (Long) df[2];
			boolean ok = (Boolean) df[3];
			if (ok) {
				P.tique(L + 10, dy + 1, -8396662);
			} else {
				P.anel(L + 10, dy, 7, 7, 2, NatalTema.alfa(-7561812, 0.9f));
			}
			// a diária pode trazer a própria chave de texto; senão, vale o id
			String nome = T.t(df.length > 4 && df[4] instanceof String s && !s.isEmpty()
					? s : "natal.diaria." + mid, NatalTema.numero(goal, c));
			// The name is clipped to leave 46 px for the counter on the right.
			P.texto(P.caber(nome, esq - 30 - 46), L + 22, dy,
					ok ? NatalTema.alfa(-1774093, 0.7f) : -1774093, false, 0);
			// Progress is capped at the goal, so 12 of 10 shows 10/10.
			P.texto(Math.min(p, goal) + "/" + goal, L + esq - 10, dy,
					ok ? -8396662 : -7561812, false, 2);
			dy += 15;
		}

		// barra da comunidade
		int yb = y0;
		NatalTema.painel(P, dir, yb, dirw, 74, -1325720, 1.0f);
		P.texto(T.t("natal.evento.barra"), dir + 12, yb + 8, -1325720, true, 0);
		// One decimal below 10% (0.053 gives "5.3%"), whole numbers above (0.42 gives "42%").
		String pct = String.format(Locale.ROOT, d.fracao < 0.1 ? "%.1f%%" : "%.0f%%", d.fracao * 100)
				.replace('.', c == '.' ? ',' : '.');
		P.titulo(pct, dir + dirw - 12 - P.larguraTitulo(pct, 2.0f), yb + 6, 2.0f, -1, 1f, -1325720);
		NatalTema.barra(P, dir + 12, yb + 32, dirw - 24, 10,
				d.fracao, -1325720, d.marcosF);
		for (int m = 0; m < 4; m++) {
			// The marker x is (dirw - 26)·fraction from the bar start, minus 3 to center the 7 px
			// diamond.
			int mxm = dir + 12 + (int) Math.round((dirw - 26) * d.marcosF[m]) - 3;
			if (d.marcosC[m]) P.losango(mxm, yb + 45, 7, -1325720);
			else P.losangoContorno(mxm, yb + 45, 7, NatalTema.alfa(-1325720, 0.8f));
		}
		// The community totals line shows only when a goal exists.
		if (d.meta > 0) {
			P.texto(P.caber(T.t("natal.menu.evento.comunidade",
							NatalTema.numero(d.atual, c), NatalTema.numero(d.meta, c)), dirw - 24),
					dir + 12, yb + 58, -7561812, false, 0);
		}

		// agora: próximos acontecimentos
		yb += 80;
		// Height reserves at least one row even with no upcoming events.
		int hagora = 22 + Math.max(1, d.proximos.size()) * 15 + 4;
		NatalTema.painel(P, dir, yb, dirw, hagora, -7024670, 1.0f);
		P.texto(T.t("natal.menu.evento.agora"), dir + 12, yb + 7, -7561812, false, 0);
		// The first-night tag shows while primeiraNoiteAte is still in the future.
		if (d.primeiraNoiteAte > v.agora) {
			String pn = P.caber(T.t("natal.pvp.primeiranoite"), dirw - 90);
			NatalTema.etiqueta(P, dir + dirw - 12 - P.largura(pn) - 10, yb + 4, pn, -1007044, false);
		}
		int py = yb + 21;
		for (String[] zc : d.proximos) {
			// Each entry is [id, timestamp text]: "coracao" and ids starting with "general" have
			// fixed keys, other ids use their key if one exists, and raw ids are shown otherwise.
			String rotulo = "coracao".equals(zc[0]) ? T.t("natal.zona.coracao")
					: zc[0].startsWith("general") ? T.t("natal.chefe.granizo")
					: T.tem("natal.proximo." + zc[0]) ? T.t("natal.proximo." + zc[0]) : zc[0];
			NatalTema.relogio(P, dir + 12, py, "coracao".equals(zc[0]) ? -1481636 : -7024670);
			P.texto(P.caber(rotulo, dirw - 100), dir + 24, py, -1774093, false, 0);
			// The timestamp text goes through Long.parseLong, which throws on a non-numeric value.
			P.texto(NatalTema.tempo(Long.parseLong(zc[1]) - v.agora),
					dir + dirw - 12, py, -7024670, false, 2);
			py += 15;
		}

		// linha do tempo: semanas, Natal e encerramento
		int gy = yb + hagora + 6;
		// One column per week, plus Christmas, plus a final column for the show or, when there is
		// no show, the closing.
		int ncol = d.semanas.length + 2;
		// With dirw 494 and four weeks: 6 columns, (494 - 20)/6 = 79 px each.
		int cw = (dirw - (ncol - 1) * 4) / Math.max(1, ncol);
		for (int i = 0; i < ncol; i++) {
			boolean s = i < d.semanas.length;
			long qual = s ? d.semanas[i]
					: i == d.semanas.length ? d.natal : (d.show > 0 ? d.show : d.encerramento);
			// A week column is current only while semana matches and Christmas has not come; the
			// last column is current from encerramento on, even when it is labelled as the show.
			boolean now = s ? d.semana == i + 1 && v.agora < d.natal
					: i == d.semanas.length ? (v.agora >= d.natal && v.agora < d.encerramento)
					: v.agora >= d.encerramento;
			// A zero date is never past and is displayed as a dash.
			boolean past = qual > 0 && v.agora >= qual;
			int cxx = dir + i * (cw + 4);
			int tom = s ? -6560513 : -1325720;
			P.plate(cxx, gy, cw, 30, 4,
					now ? NatalTema.alfa(NatalTema.mix(tom, -16777216, 0.62f), 0.95f)
					: -720167126);
			if (now) P.fill(cxx + 3, gy + 28, cxx + cw - 3, gy + 29, tom);
			String etq = s ? T.t("natal.menu.evento.s", i + 1)
					: T.t(i == d.semanas.length ? "natal.menu.evento.natal"
					: d.show > 0 ? "natal.menu.evento.show" : "natal.menu.evento.fim");
			// Falls back to the short week label when the full one exceeds the column width less
			// 6.
			if (s && P.largura(etq) > cw - 6) etq = T.t("natal.menu.evento.s.curto", i + 1);
			P.texto(P.caber(etq, cw - 6), cxx + cw / 2f, gy + 5,
					now ? -1 : past ? -1774093 : -7561812, false, 1);
			P.texto(qual > 0 ? T.data(qual) : "—", cxx + cw / 2f, gy + 16,
					now ? tom : NatalTema.alfa(-7561812, 0.9f), false, 1);
		}

		int[] ir = caixaIr(v);
		// Always enabled, with focus code 10 like the other tabs' action buttons.
		NatalTema.botaoAcao(P, ir[0], ir[1], ir[2], ir[3], T.t("natal.menu.evento.ir"),
				v.hoverAcao, true, -6560513, 0, v.foco == 10);
	}

	public static int[] caixaIr(Vista v) {
		int w = 150, h = 28;
		// Bottom-right, 150 by 28, ending 18 px above the screen bottom.
		return new int[] {v.W - 22 - w, v.H - 46, w, h};
	}

	// ── Bazar ───────────────────────────────────────────────────────────

	private static final int ITENS_W = 196;

	public static int[] caixaItem(Vista v, int i) {
		int L = 22, top = 80, linha = 25;
		// Item width is 30% of the usable width, capped at ITENS_W; bazar uses the same formula
		// for its headers.
		int w = Math.min(ITENS_W, (v.W - L * 2 - 12) * 3 / 10);
		// Crystal items go to the right column; every other currency goes to the left one.
		boolean cr = "cristais".equals(v.d.itens.get(i).moeda);
		int col = cr ? 1 : 0;
		int lin = 0;
		// The row is the number of earlier items in the same column. For [lascas, cristais,
		// lascas], item 2 is column 0, row 1, at y 105. Each call scans from the start.
		for (int k = 0; k < i; k++) {
			if ("cristais".equals(v.d.itens.get(k).moeda) == cr) lin++;
		}
		return new int[] {L + col * (w + 8), top + lin * linha, w, linha - 3};
	}

	public static int[] caixaComprar(Vista v) {
		// Width is whatever remains right of the 392 px list area, capped at 230: W = 600 gives
		// 134.
		int w = Math.min(230, v.W - 44 - 392 - 30);
		return new int[] {v.W - 22 - w, v.H - 52, w, 30};
	}

	public static void bazar(Pincel P, Vista v) {
		NatalDados d = v.d;
		NatalTextos T = v.T;
		int L = 22;
		int w = Math.min(ITENS_W, (v.W - L * 2 - 12) * 3 / 10);
		char c = T.milhar();

		// Column headers sit at y 65–66, above the first item row at 80.
		for (int col = 0; col < 2; col++) {
			int bx = L + col * (w + 8);
			if (col == 0) NatalTema.lasca(P, bx + 2, 65);
			else NatalTema.cristal(P, bx + 2, 65);
			P.texto(T.t(col == 0 ? "natal.bazar.lascas" : "natal.bazar.cristais"),
					bx + 13, 66, col == 0 ? -1325720 : -7024670, true, 0);
		}

		for (int i = 0; i < d.itens.size(); i++) {
			NatalDados.Item it = d.itens.get(i);
			int[] b = caixaItem(v, i);
			boolean sel = v.bazarSel == i;
			// Matches caixaItem: anything not "cristais" counts as shards.
			boolean lascas = !"cristais".equals(it.moeda);
			int cor = lascas ? -1325720 : -7024670;
			// Locked items (not aberto) are drawn disabled.
			NatalTema.botao(P, b[0], b[1], b[2], b[3],
					i < v.hoverItem.length ? v.hoverItem[i] : 0,
					sel, it.aberto, cor);

			// Name lookup tries the item's own key, then "natal.item." + id, then the raw id.
			String nome = T.tem(it.nome) ? T.t(it.nome)
					: T.tem("natal.item." + it.id) ? T.t("natal.item." + it.id) : it.id;
			// coluna da direita cresce para a esquerda a partir da borda menos 8
			int xr = b[0] + b[2] - 8;
			// Owned items show a tick (12 px), locked ones a padlock, week and unlock date (34
			// px), and open ones a price that is faded when the balance is short.
			if (it.tem) {
				P.tique(xr - 7, b[1] + 8, -8396662);
				xr -= 12;
			} else if (!it.aberto) {
				P.cadeado(xr - 5, b[1] + 4, -7561812);
				P.texto("S" + it.semana, xr - 9, b[1] + 4, -7561812, false, 2);
				P.texto(T.data(it.libera), xr, b[1] + 12,
						NatalTema.alfa(-7561812, 0.8f), false, 2);
				xr -= 34;
			} else {
				String preco = NatalTema.numero(it.preco, c);
				boolean pode = (lascas ? d.lascas : d.cristais) >= it.preco;
				P.texto(preco, xr, b[1] + 7, pode ? cor : NatalTema.alfa(cor, 0.55f), false, 2);
				xr -= P.largura(preco) + 6;		// +6 de gap antes do nome
			}
			// The name is clipped to whatever remains left of the right-hand column.
			P.texto(P.caber(nome, xr - b[0] - 10), b[0] + 8, b[1] + 7,
					!it.aberto ? NatalTema.alfa(-7561812, 0.75f)
					: sel ? -1 : -1774093, false, 0);
		}
		// The detail panel needs a valid selection; an index left stale after the list shrinks
		// simply hides it.
		if (v.bazarSel < 0 || v.bazarSel >= d.itens.size()) return;

		NatalDados.Item it = d.itens.get(v.bazarSel);
		boolean lascas = !"cristais".equals(it.moeda);
		int cor = lascas ? -1325720 : -7024670;
		int[] cp = caixaComprar(v);
		// The panel sits 66 px above the buy button's top, from H - 118 to H - 58.
		int cx = cp[0], cw = cp[2], cy = v.H - 52 - 66, ch = 60;
		NatalTema.painel(P, cx, cy, cw, ch, cor, 1.0f);

		String nome = T.tem(it.nome) ? T.t(it.nome)
				: T.tem("natal.item." + it.id) ? T.t("natal.item." + it.id) : it.id;
		P.texto(P.caber(nome, cw - 20), cx + 10, cy + 9, -1, true, 0);
		P.fill(cx + 10, cy + 20,
				cx + 10 + Math.min(cw - 20, P.largura(nome)), cy + 21,
				NatalTema.alfa(cor, 0.8f));
		// The description key comes first, then the type key, then an empty text that gives no
		// lines; at most two lines are drawn.
		List<String> linhas = NatalTema.quebrar(P, T.tem("natal.item." + it.id + ".desc")
				? T.t("natal.item." + it.id + ".desc")
				: T.tem("natal.bazar.tipo." + it.tipo) ? T.t("natal.bazar.tipo." + it.tipo) : "", cw - 20);
		for (int i = 0; i < Math.min(2, linhas.size()); i++) {
			P.texto(linhas.get(i), cx + 10, cy + 26 + i * 10, -7561812, false, 0);
		}

		if (lascas) NatalTema.lasca(P, cx + 10, cy + 47);
		else NatalTema.cristal(P, cx + 10, cy + 47);
		P.texto(NatalTema.numero(it.preco, c), cx + 21, cy + 48, cor, true, 0);

		// Precedence: owned, then locked, then short of funds (price 500 with 320 in balance shows
		// 180 missing), and only then an active buy.
		long saldo = lascas ? d.lascas : d.cristais;
		String texto;
		boolean on = false;
		if (it.tem) {
			texto = T.t("natal.bazar.tem");
		} else if (!it.aberto) {
			texto = T.t("natal.bazar.trava", it.semana, T.data(it.libera));
		} else if (saldo < it.preco) {
			texto = T.t("natal.bazar.falta", NatalTema.numero(it.preco - saldo, c));
		} else {
			texto = T.t(v.esperando ? "natal.menu.aguarde" : "natal.bazar.comprar");
			on = true;
		}
		if (v.erro != null) {
			// Errors are right-aligned on the price row.
			P.texto(T.t("natal.bazar.erro." + v.erro), cx + cw - 10, cy + 48,
					-1481636, false, 2);
		}
		NatalTema.botaoAcao(P, cp[0], cp[1], cp[2], cp[3], P.caber(texto, cp[2] - 12), v.hoverAcao,
				on && !v.esperando, cor, v.carga, v.foco == 10);
		if (on && !v.esperando) {
			P.texto(T.t("natal.bazar.segure"),
					cp[0] + cp[2] / 2F, cp[1] + cp[3] + 3, -7561812, false, 1);
		}
	}

	// ── Ranking ─────────────────────────────────────────────────────────

	public static void ranking(Pincel P, Vista v) {
		NatalDados d = v.d;
		NatalTextos T = v.T;
		int W = v.W;
		// Centered panel up to 430 wide.
		int w = Math.min(430, W - 22 * 2);
		int L = (W - w) / 2, y0 = 64;
		char c = T.milhar();

		// Fixed height of 228 holds the header, ten 17 px rows and the "you" strip.
		NatalTema.painel(P, L, y0, w, 56 + 8 * 20 + 12, -1325720, 1.0f);
		P.texto(T.t("natal.ranking.titulo"), L + 12, y0 + 8, -1325720, true, 0);
		P.texto(T.t("natal.ranking.colunas"), L + w - 12, y0 + 8,
				-7561812, false, 2);

		int y = y0 + 24;
		// Always ten rows; positions beyond d.top show a dash.
		for (int i = 0; i < 10; i++) {
			boolean tem = i < d.top.size();
			// Your row is highlighted only when minhaPos matches a row that has data.
			boolean voce = tem && d.minhaPos == i + 1;
			// First place, places 2 and 3, and the rest each get their own color; the top three
			// also get a side bar.
			int cor = i == 0 ? -1325720 : i < 3 ? -2300178 : i < 10 ? -7024670 : -7561812;
			P.plate(L + 8, y, w - 16, 15, 3,
					voce ? NatalTema.alfa(NatalTema.mix(-1325720, -16777216, 0.7f), 0.95f)
					: i % 2 == 0 ? 1880697143 : 1075390775);
			if (i < 3) P.fill(L + 8, y + 3, L + 9, y + 12, cor);
			P.texto(String.valueOf(i + 1), L + 26, y + 4, cor, false, 2);
			if (tem) {
				// Each entry is [name String, points Long, then two more Long columns]; the casts
				// throw if the types differ.
				Object[] r = d.top.get(i);
				P.texto(P.caber((String) r[0], w - 220), L + 34, y + 4,
						voce ? -1 : -1774093, false, 0);
				P.texto(NatalTema.numero((Long) r[1], c), L + w - 16, y + 4, cor, false, 2);
				NatalTema.cristal(P, L + w - 130, y + 3);
				P.texto(NatalTema.numero((Long) r[2], c), L + w - 120, y + 4, -7561812, false, 0);
				P.texto(NatalTema.numero((Long) r[3], c), L + w - 70, y + 4, -7561812, false, 0);
			} else {
				P.texto("—", L + 34, y + 4, NatalTema.alfa(-7561812, 0.5f), false, 0);
			}
			y += 17;
		}

		P.fill(L + 8, y + 3, L + w - 8, y + 4, 810182777);
		P.plate(L + 8, y + 9, w - 16, 17, 3,
				NatalTema.alfa(NatalTema.mix(-1325720, -16777216, 0.72f), 0.95f));
		P.texto(T.t("natal.ranking.voce"), L + 16, y + 14, -1325720, false, 0);
		// A position of 0 or less shows a dash.
		P.texto(d.minhaPos > 0 ? "#" + d.minhaPos : "—",
				L + 16 + P.largura(T.t("natal.ranking.voce")) + 8, y + 14, -1, false, 0);
		P.texto(NatalTema.numero(d.meusPontos, c), L + w - 16, y + 14, -1325720, false, 2);

		// The closing line needs a known Christmas date.
		if (d.natal > 0) {
			P.texto(T.t("natal.ranking.fecha", T.data(d.natal)),
					W / 2f, y + 36, -7561812, true, 1);
		}
	}

	// ── HUD em jogo ─────────────────────────────────────────────────────

	public static int corZona(String tipo) {
		// The String switch throws NullPointerException for a null tipo; unknown types get the
		// default color.
		return switch (tipo) {
			case "vermelha" -> -1481636;
			case "ambar" -> -1007044;
			case "verde" -> -8396662;
			case "segura" -> -6560513;
			default -> -7561812;
		};
	}

	/** HUD em jogo: zona, carga, combate e proteção na primeira linha;
	 *  depósito e coração abaixo, a partir de ({@code x}, {@code y}). */
	public static void hud(Pincel P, NatalDados d, NatalTextos T, long agora,
						   int x, int y, float alfa) {
		// Nothing is drawn without a zone or when nearly transparent; tamanhoHud makes the same
		// zone check.
		if (d.zona.isEmpty() || alfa <= 0.01f) return;
		P.comAlfa(alfa, () -> {
			// linha is the offset of the current row; xh is the running left edge of the first
			// row's pills.
			int linha = 0;
			int xh = x;
			// zona: nome e tipo na cor da zona
			int cor = corZona(d.zonaTipo);
			int h = 26;
			String nome = (T.tem("natal.zona." + d.zona) ? T.t("natal.zona." + d.zona) : d.zona).toUpperCase();
			// The "segura" type reads its subtitle from the santuario key.
			String sub0 = T.t("natal.zona.cor." + ("segura".equals(d.zonaTipo) ? "santuario" : d.zonaTipo));
			int w = Math.max(P.largura(nome), P.largura(sub0)) + 22;
			P.plate(xh, y + linha, w, h, 4, -670296542);
			P.fill(xh, y + linha + 5, xh + 2, y + linha + 21, cor);
			// A "vermelha" zone gets a pulsing underline.
			if ("vermelha".equals(d.zonaTipo)) {
				P.fill(xh + 6, y + linha + 25, xh + w - 6, y + linha + 26,
						NatalTema.alfa(cor,
								(float) (0.5 + 0.4 * Math.sin(P.agoraMs() / 300.0))));
			}
			P.texto(nome, xh + 9, y + linha + 5, -1, true, 0);
			P.texto(sub0, xh + 9, y + linha + 15, cor, false, 0);
			xh += w + 4;

			// carga de cristais, mostrada também em zona vermelha
			if (d.hudCarga > 0 || "vermelha".equals(d.zonaTipo)) {
				String s = NatalTema.numero(d.hudCarga, T.milhar());
				String rot = rotuloCarga ? T.t("natal.hud.carga.rotulo") : null;
				int larRot = larguraRotuloCarga(P, rot);
				// Width is 20 + number + label + (shining tag + 16) + 8: a 24 px number alone
				// gives 52.
				int pill = 20 + P.largura(s) + larRot + (d.brilha ? P.largura(T.t("natal.hud.brilhando")) + 16 : 0) + 8;
				if (d.brilha) {
					P.halo(xh + pill / 2f, y + linha + 13, pill * 0.7f, 22,
							-1007044,
							(float) (0.25 + 0.15 * Math.sin(P.agoraMs() / 180.0)));
				}
				P.plate(xh, y + linha, pill, h, 4, -670296542);
				NatalTema.cristal(P, xh + 7, y + linha + 8);
				P.texto(s, xh + 18, y + linha + 9, d.brilha ? -1007044 : -7024670, true, 0);
				if (rot != null) {
					// The label is drawn at 0.75 scale, the factor larguraRotuloCarga uses when
					// measuring it.
					P.textoEscala(rot, xh + 18 + P.largura(s) + 5, y + linha + 10.5f, 0.75f, -7561812, false, 0);
				}
				if (d.brilha) {
					NatalTema.etiqueta(P, xh + 22 + P.largura(s) + larRot, y + linha + 7,
							T.t("natal.hud.brilhando"), -1007044, true);
				}
				xh += pill + 4;
			}

			// combate: barra proporcional ao contador
			if (d.combate > 0) {
				// The ⚔ symbol is removed from the text before measuring.
				String s = T.t("natal.hud.combate", d.combate).replace("\u2694", "").trim();
				int pill = P.largura(s) + 16;
				P.plate(xh, y + linha, pill, h, 4, -668856556);
				// The bar is full at 30: a count of 15 fills half of pill - 8.
				P.fill(xh + 4, y + linha + 23,
						xh + 4 + (int) ((pill - 8) * Math.min(1.0, d.combate / 30.0)),
						y + linha + 24, -1481636);
				P.texto(s, xh + 8, y + linha + 9, -20312, true, 0);
				xh += pill + 4;
			}

			// proteção restante, em segundos
			if (d.protecao > 0) {
				// The last pill on the row, so xh is not advanced.
				String s = d.protecao + "s";
				int pill = P.largura(s) + 22;
				P.plate(xh, y + linha, pill, h, 4, -670296542);
				P.anel(xh + 6, y + linha + 8, 9, 10, 3, -6560513);
				P.texto(s, xh + 18, y + linha + 9, -6560513, true, 0);
			}

			// segunda linha: depósito e coração
			linha += 30;

			// A negative depositoP hides the row. The zone key is derived from depositoEm with '_'
			// turned into '.', and an unknown zone gives an empty argument.
			if (d.depositoP >= 0) {
				String s = T.t("natal.hud.deposito",
						T.tem("natal.zona." + d.depositoEm.replace('_', '.'))
								? T.t("natal.zona." + d.depositoEm.replace('_', '.')) : "");
				P.plate(x, y + linha, 190, 22, 4, -670296542);
				P.texto(P.caber(s, 176), x + 8, y + linha + 4, -1325720, true, 0);
				NatalTema.barra(P, x + 8, y + linha + 14, 174, 4,
						d.depositoP, -1325720, null);
				linha += 26;
			}

			if (d.coracaoAtivo && !coracaoNoCartao) {
				String s = T.t("natal.zona.coracao") + " \u00b7 "
						+ NatalTema.tempo(d.coracaoFim - agora).substring(3)
						+ (d.coracaoAqui ? " \u00b7 " + d.coracaoN : "");
				P.plate(x, y + linha, P.largura(s) + 26, 16, 3, d.coracaoAqui ? -667938796 : -670296542);
				P.losango(x + 6, y + linha + 4, 7, -1481636);
				P.texto(s, x + 18, y + linha + 4, d.coracaoAqui ? -1 : -1774093, true, 0);
			}
		});
	}

	/** Largura e altura ocupadas pela HUD desenhada por {@link #hud}. */
	public static int[] tamanhoHud(Pincel P, NatalDados d, NatalTextos T, long agora) {
		// Mirrors hud's conditions and widths, so a change to one needs the same change in the
		// other. It does not check alpha.
		if (d.zona.isEmpty()) return new int[] {0, 0};
		String nome = (T.tem("natal.zona." + d.zona) ? T.t("natal.zona." + d.zona) : d.zona).toUpperCase();
		String sub0 = T.t("natal.zona.cor." + ("segura".equals(d.zonaTipo) ? "santuario" : d.zonaTipo));
		int azx = Math.max(P.largura(nome), P.largura(sub0)) + 22;
		// aw is where the next pill starts and w the right edge of the last one. A zone 80 wide
		// gives aw 84; a 52 px charge pill gives w 136 and aw 140; a 15 px "12s" gives w 177.
		int aw = azx + 4, w = azx;
		if (d.hudCarga > 0 || "vermelha".equals(d.zonaTipo)) {
			int pw = 20 + P.largura(NatalTema.numero(d.hudCarga, T.milhar())) + larguraRotuloCarga(P, rotuloCarga ? T.t("natal.hud.carga.rotulo") : null)
					+ (d.brilha ? P.largura(T.t("natal.hud.brilhando")) + 16 : 0) + 8;
			w = aw + pw;
			aw += pw + 4;
		}
		if (d.combate > 0) {
			int pw = P.largura(T.t("natal.hud.combate", d.combate).replace("\u2694", "").trim()) + 16;
			w = aw + pw;
			aw += pw + 4;
		}
		if (d.protecao > 0) {
			w = aw + P.largura(d.protecao + "s") + 22;
		}
		// Height is 26 for one row, 52 with a deposit row, plus 16 for the heart line below
		// whatever came before.
		int h = 26, ah = 30;     // altura da primeira linha; topo da segunda
		if (d.depositoP >= 0) {
			w = Math.max(w, 190);
			h = ah + 22;
			ah += 26;
		}
		if (d.coracaoAtivo && !coracaoNoCartao) {
			w = Math.max(w, P.largura(T.t("natal.zona.coracao") + " \u00b7 "
					+ NatalTema.tempo(d.coracaoFim - agora).substring(3)
					+ (d.coracaoAqui ? " \u00b7 " + d.coracaoN : "")) + 26);
			h = ah + 16;
		}
		return new int[] {w, h};
	}

	/** Largura do rótulo da carga, desenhado a 75%; 0 sem rótulo. */
	static int larguraRotuloCarga(Pincel P, String rot) {
		// A 40 px label measures 30 + 6 = 36; null or empty measures 0.
		return rot == null || rot.isEmpty() ? 0 : Math.round(P.largura(rot) * 0.75f) + 6;
	}
	// ── Abate ────────────────────────────────────────────────────────────

	// Runnables fixos reaproveitados a cada chamada de abate; o estado vai nos campos abaixo.
	private static final Runnable L_ABATE = NatalPintor::abateDentro;
	/**
	 * Scales around (fX, fY), then draws through L_ABATE; both read the static fields set in
	 * abate.
	 */
	private static final Runnable ABATE_ESCALA = () -> NatalPintor.fPintor.escala(NatalPintor.fX, NatalPintor.fY,
			NatalPintor.fEscala, L_ABATE);
	/**
	 * Set only during an abate call and cleared afterwards.
	 */
	private static Pincel fPintor;
	private static float fX, fY, fEscala;
	private static String fTexto;
	private static int fMoeda, fRank;
	private static boolean fZero;

	/** Tamanho do botão do floco. */
	public static final int FLOCO_LARGURA = 58;
	/**
	 * botaoFloco draws with the literal height 18, and hides its text when the width is below
	 * FLOCO_LARGURA.
	 */
	public static final int FLOCO_ALTURA = 18;

	/** Valor ganho num abate, com o ícone da moeda, centrado em ({@code cx}, {@code y}). */
	public static void abate(Pincel P, float cx, float y, String fala, int moeda,
							 int fRank, boolean semGanho, float alfa, float escala) {
		// Skipped when invisible or when there is no text.
		if (alfa <= 0.01f || fala == null) return;
		// The fixed Runnables take no arguments, so the values are parked in static fields just
		// before the draw.
		NatalPintor.fPintor = P; NatalPintor.fX = cx; NatalPintor.fY = y;
		NatalPintor.fEscala = escala; NatalPintor.fTexto = fala; NatalPintor.fMoeda = moeda;
		NatalPintor.fRank = fRank; NatalPintor.fZero = semGanho;
		// Alpha wraps scale, which wraps abateDentro.
		P.comAlfa(alfa, ABATE_ESCALA);
		NatalPintor.fPintor = null;
	}
	/** Corpo de {@link #abate}, já com alfa e escala aplicados. */
	private static void abateDentro() {
		Pincel P = fPintor;
		// Icon (9 px) plus text, centered on fX and raised 4.5 px to center on fY.
		int fw = 9 + P.largura(fTexto);
		int bx = Math.round(fX - fw / 2f), by = Math.round(fY - 4.5f);
		// moeda 1 is crystals; any other value draws shards.
		if (fMoeda == 1) NatalTema.cristal(P, bx, by); else NatalTema.lasca(P, bx, by);
		// Color precedence: no gain, then crystals, then a positive rank, then the default.
		int fc = fZero ? -7561812 : fMoeda == 1 ? -7024670 : fRank > 0 ? -1325720 : -2858;
		P.texto(fTexto, bx + 9, by + 1, fc, true, 0);
	}

	// ── Portão do cofre 3D ──────────────────────────────────────────────

	/** Caixa do aviso do portão, centrada na tela. */
	public static int[] caixaPortao(int W, int H) {
		int w = 300, h = 156;
		// 300 by 156, centered; the buttons below are laid out from this box.
		return new int[] {W / 2 - w / 2, H / 2 - h / 2, w, h};
	}

	public static void portao(Pincel P, NatalTextos T, int W, int H, double pulso, float hoverPleno, float hoverVoltar, int foco, boolean noMostrar, float alfa) {
		P.comAlfa(alfa, () -> {
			// A full-screen dim under the tinted sides and the box.
			P.fill(0, 0, W, H, -1710946289);
			// laterais tingidas de vermelho
			P.gradH(0, 0, W / 3, H, NatalTema.alfa(-1481636, 0.16f), NatalTema.alfa(-1481636, 0));
			P.gradH(W - W / 3, 0, W, H, NatalTema.alfa(-1481636, 0), NatalTema.alfa(-1481636, 0.16f));

			int[] c = caixaPortao(W, H);
			P.plate(c[0] - 1, c[1] - 1, c[2] + 2, c[3] + 2, 9, NatalTema.alfa(-1481636, 0.85f)); // borda
			P.plate(c[0], c[1], c[2], c[3], 8, -166980062);
			P.gradV(c[0] + 1, c[1] + 1, c[0] + c[2] - 1, c[1] + 44,
					NatalTema.alfa(-1481636, 0.28f), NatalTema.alfa(-1481636, 0));

			String tit = T.t("natal.portao.titulo");
			P.titulo(tit, W / 2f - P.larguraTitulo(tit, 2.0f) / 2f, c[1] + 12, 2.0f, -1, 1f, -1481636);

			// Returns the y below the text, where the checkbox row goes.
			int yp = NatalTema.paragrafo(P, T.t("natal.portao.texto"),
					c[0] + 18, c[1] + 42, c[2] - 36, -1774093, 1);
			// caixa de marcar do "não mostrar"
			P.anel(c[0] + 18, yp + 6, 9, 9, 2, -7561812);
			if (noMostrar) P.tique(c[0] + 19, yp + 8, -8396662);
			P.texto(T.t("natal.portao.naomostrar"), c[0] + 32, yp + 7, -7561812, false, 0);

			// Two buttons share the inner width with a 10 px gap: (300 - 46)/2 = 127 each.
			int bw = (c[2] - 36 - 10) / 2;
			int byb = c[1] + c[3] - 40;                              // rodapé: voltar + entrar
			NatalTema.botaoAcao(P, c[0] + 18, byb, bw, 26,
					T.t("natal.portao.voltar"), hoverVoltar, true, -6560513, 0, foco == 1);
			NatalTema.botaoAcao(P, c[0] + 18 + bw + 10, byb, bw, 26,
					T.t("natal.portao.entrar"), hoverPleno, true, -1481636, 0, foco == 0);
		});
	}
	// ── Botão do floco ───────────────────────────────────────────────────

	/** Botão do floco: presentes pendentes ou tempo até a virada, com a barra de progresso do dia. */
	public static void botaoFloco(Pincel P, int x, int y, int w, float hover, boolean off, NatalDados d, long agora) {
		int pend = d.paraAbrir();
		int cor = pend > 0 ? -1325720 : -6560513;
		double t = P.agoraMs() / 1000.0;
		NatalTema.botao(P, x, y, w, 18, hover, true, true, cor);
		if (pend > 0) P.halo(x + 10, y + 8, 12, 11, -1325720, (float) (0.25 + 0.15 * Math.sin(t * 4)));
		// The flake is centered when the button is narrower than FLOCO_LARGURA, otherwise set 5 px
		// from the left.
		NatalTema.floco(P, x + (w < FLOCO_LARGURA ? (w - 9) / 2 : 5), y + 3, pend > 0 ? -5720 : -6560513);
		if (w >= FLOCO_LARGURA) {
			// Shows ×n when gifts are pending, else the first five characters of the countdown if
			// the turnover is ahead, else nothing.
			String info = pend > 0 ? "×" + pend
					: d.proximaVirada > agora ? NatalTema.tempo(d.proximaVirada - agora).substring(0, 5) : "";
			P.texto(info, x + w - 6, y + 4, cor, false, 2);
		}
		// A 2 px bar sits 4 px above the button bottom and spans w - 9.
		int ix = x + 4, iy = y + 18 - 4, iw = w - 9;
		// progresso do dia até a próxima virada (24h)
		double frac = d.proximaVirada > 0 ? Math.max(0, Math.min(1, 1.0 - (d.proximaVirada - agora) / 86_400_000.0)) : 0;
		P.fill(ix, iy, ix + iw, iy + 2, -1073082088);
		P.fill(ix, iy, ix + (int) Math.round(iw * frac), iy + 2, NatalTema.alfa(cor, 0.9f));
		// faísca que percorre a barra
		int fx = ix + (int) (t * 30 % (iw + 20)) - 10;
		for (int i = 0; i < 8; i++) {
			int px = fx - i * 2;
			// An 8-segment fading trail, clipped to the bar's extent.
			if (px >= ix && px < ix + iw) P.fill(px, iy, px + 2, iy + 1, NatalTema.alfa(-1, 0.5f * (1 - i / 8f)));
		}
		// A pulsing status dot in the corner, only while gifts are pending.
		if (pend > 0) P.plate(x + w - 5, y + 2, 4, 4, 1, NatalTema.alfa(-8396662, (float) (0.6 + 0.4 * Math.sin(t * 5))));
	}
}
