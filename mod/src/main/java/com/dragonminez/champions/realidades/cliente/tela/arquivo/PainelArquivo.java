/*
 * Draws the archive screen as two columns and handles its clicks, wheel scrolling and keys: a
 * scrollable list of records grouped by category on the left, and a reading of the selected record
 * on the right. Each frame desenhar rebuilds the state through estado(), picks a fallback
 * selection if needed, then calls esquerda and direita. Those record click targets ("arq:r:<id>",
 * "arq:ant", "arq:prox") and the screen areas areaLista and areaTexto, which clicar and rolar read
 * later. Scrolling keeps a target value set by input and a displayed value eased toward it using
 * each frame's elapsed time. Locked records are drawn as a silhouette plus the unlock hint instead
 * of their text.
 */
package com.dragonminez.champions.realidades.cliente.tela.arquivo;

import com.dragonminez.champions.realidades.cliente.tela.AcoesRl;
import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.arquivo.RegistrosArquivo.Estado;
import com.dragonminez.champions.realidades.cliente.tela.arquivo.RegistrosArquivo.Item;
import com.dragonminez.champions.realidades.cliente.tela.base.ConteudoCliente.Info;
import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.cliente.tela.nexo.PecasNexo;
import com.dragonminez.champions.realidades.cliente.tela.oficina.PecasOficina;
import com.dragonminez.champions.realidades.comum.Aba;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * O Arquivo: a coleção de registros, agrupada por categoria. Registros trancados aparecem apenas
 * como silhueta + como liberar.
 *
 * <p>Duas colunas. À esquerda, a coleção agrupada por categoria (cada grupo traz o seu progresso);
 * à direita, a leitura do item: foto, título, tipo · registro, o “ese”, a ficha do chefe e o
 * rodapé anterior/próximo.
 */
public final class PainelArquivo extends VistaRl {

	/**
	 * Left column width in pixels; the right column starts LW + 6 to its right.
	 */
	private static final int LW = 200;
	/**
	 * Content height of a group header row in the list.
	 */
	private static final int GH = 14;
	/**
	 * Content height of one record row in the list; also the unit for wheel scrolling of the list.
	 */
	private static final int RH = 12;
	/**
	 * Line height of the record text; also the unit for wheel and PageUp/PageDown scrolling of the
	 * text.
	 */
	private static final int LINHA = 10;
	private static final long NADA = Long.MIN_VALUE;

	/**
	 * Id of the selected record; null until the first draw after opening picks one.
	 */
	private String sel;
	/**
	 * Time the panel was opened, the base for the staggered cascade animations.
	 */
	private long abriuMs;
	/**
	 * Time of the last selection change; entry animations start at the later of this and abriuMs,
	 * so they replay on every change.
	 */
	private long selEm;
	private int dirSel = 1;

	/**
	 * Displayed list offset, eased each frame toward alvoLista, which input sets.
	 */
	private float rolLista;
	private float alvoLista;
	/**
	 * Displayed and target offsets of the record text, handled the same way as the list pair.
	 */
	private float rolTexto;
	private float alvoTexto;
	/**
	 * Largest valid offsets, recomputed while drawing from content height minus viewport height,
	 * never below 0.
	 */
	private int maxLista;
	private int maxTexto;
	/**
	 * Time of the previous frame; MIN_VALUE means none, so the first frame uses dt = 1000 ms and
	 * min(1, 1000/70) = 1 snaps scrolling straight to its target.
	 */
	private long ultimo = Long.MIN_VALUE;
	/**
	 * Screen rectangles {x, y, w, h} of the list and text viewports, saved during drawing and
	 * hit-tested by rolar.
	 */
	private int[] areaLista = {0, 0, 0, 0};
	private int[] areaTexto = {0, 0, 0, 0};
	/**
	 * Set when the selection changes; the next list layout scrolls the selected row into view and
	 * then clears it.
	 */
	private boolean focarSel;
	/**
	 * Content y of every list line (headers and records) in layout order, so ascending; these are
	 * the snap stops used by parada.
	 */
	private int[] paradas = {0};

	public PainelArquivo(AcoesRl acoes) { super(acoes); }

	@Override public Id id() { return Id.ARQUIVO; }

	@Override public String titulo(Textos t) { return t.t("realidades.ui.arquivo.titulo"); }

	@Override
	public void abriu(long agoraMs) {
		abriuMs = agoraMs;
		selEm = agoraMs;
		sel = null;
		alvoTexto = 0;
		rolTexto = 0;
		alvoLista = 0;
		rolLista = 0;
		acoes.pedir(Acao.ABRIR, "", Aba.ARQUIVO.id(), 0);
	}

	/**
	 * Rebuilt from RealidadesDados on every call, so drawing, clicks, keys and tooltips all see
	 * the current data.
	 */
	private Estado estado() { return RegistrosArquivo.ler(RealidadesDados.arquivo(), RealidadesDados.ultimoResultado()); }

	/**
	 * Linear search by id; returns null for a null id or no match, and callers rely on
	 * itens.indexOf(null) giving -1.
	 */
	private static Item achar(Estado e, String id) {
		if (id == null) return null;
		for (Item i : e.itens()) if (i.id().equals(id)) return i;
		return null;
	}

	/** Troca a seleção; {@code dir} guarda o sentido da troca. */
	private void escolher(String id, long agora, int dir) {
		// Re-choosing the current record does nothing, so it neither replays the click sound nor
		// resets the text scroll.
		if (id == null || id.equals(sel)) return;
		dirSel = dir;
		sel = id;
		selEm = agora;
		alvoTexto = 0;
		rolTexto = 0;
		focarSel = true;
		acoes.som("clique");
	}

	@Override
	public List<Alvo> desenhar(PincelRl p, Textos textos, int x, int y, int w, int h, Quadro quadro) {
		List<Alvo> alvos = new ArrayList<>();
		long agora = quadro.agora;
		boolean sr = p.reduzido();
		// Clamped at 0 so a clock step backward cannot make the easing run in reverse.
		float dtMs = ultimo == Long.MIN_VALUE ? 1000f : Math.max(0, agora - ultimo);
		ultimo = agora;
		int larE = LW;
		int ix = x + larE + 6;
		int iw = w - larE - 6;

		Vistas.Arquivo arq = RealidadesDados.arquivo();
		Estado e = estado();

		// While data is missing (loading) or empty, draws pulsing skeleton bars and a centred
		// message; no targets are returned, so nothing is clickable.
		if (arq == null || e.itens().isEmpty()) {
			TemaRl.painel(p, x, y, LW, h, 0xFF94CFE2, 1f);
			TemaRl.painel(p, ix, y, iw, h, 0xFFE07CFF, 1f);
			float pulso = 0.45f + 0.35f * TemaRl.pulso(agora, 0.8f, sr);
			for (int k = 0; k < 12; k++) {
				int yy = y + 30 + k * 15;
				// The k * 29 % 60 term varies the bar widths: k = 1 trims 29 px, k = 2 trims 58, k
				// = 3 trims 27.
				p.fill(x + 10, yy, x + LW - 10 - (k * 29 % 60), yy + 9, TemaRl.alfa(0xFF1A2733, pulso * 0.8f));
			}
			TemaRl.rotulo(p, arq == null ? textos.t("realidades.ui.arquivo.carregando") : textos.t("realidades.ui.arquivo.vazio"),
					ix + iw / 2f, y + h / 2f - 3, TemaRl.alfa(0xFF8C9DAC, arq == null ? pulso : 1f), 1);
			return alvos;
		}

		Item selecionado = achar(e, sel);
		// Fallback when nothing is selected or the saved id vanished: the first unlocked record,
		// else the first record; focarSel makes the list scroll to it.
		if (selecionado == null) {
			for (Item i : e.itens()) if (i.liberado()) { selecionado = i; break; }
			if (selecionado == null) selecionado = e.itens().get(0);
			sel = selecionado.id();
			focarSel = true;
		}

		esquerda(p, textos, e, x, y, LW, h, quadro, alvos, agora, sr, dtMs);
		direita(p, textos, e, selecionado, ix, y, iw, h, quadro, alvos, agora, sr, dtMs);
		return alvos;
	}

	/* ------------------------------------------------------------------ coluna esquerda */

	private void esquerda(PincelRl p, Textos t, Estado e, int x, int y, int w, int h, Quadro quadro,
			List<Alvo> alvos, long agora, boolean sr, float dtMs) {
		TemaRl.painel(p, x, y, w, h, 0xFF94CFE2, 1f);

		int ix = x + 8;
		int iw = w - 16;
		int total = e.itens().size();
		int libs = e.liberados();
		float fGrade = TemaRl.cascata(agora, abriuMs, 0, sr);
		// The header counter and progress bar use the value returned by TemaRl.contando for libs,
		// not libs itself; the bar fraction is guarded to 0 when there are no records.
		long blG = TemaRl.contando(libs, agora, abriuMs + 120, 700, sr);
		final long fBl = blG;
		final int sTot = total;
		p.comAlfa(fGrade, () -> {
			TemaRl.rotulo(p, t.t("realidades.ui.arquivo.colecao"), ix, y + 8, 0xFF8C9DAC, 0);
			p.texto(PecasOficina.sp(t.t("realidades.ui.arquivo.contador", fBl, sTot)),
					ix + iw, y + 7, 0xFFE4EDF3, true, 2);
			TemaRl.barra(p, ix, y + 18, iw, 2, sTot <= 0 ? 0f : (float) fBl / sTot, 0xFFE07CFF);
		});

		int gy = y + 25;
		int gh = h - 25 - 6;
		// Stored for rolar; the viewport starts 25 px below the panel top, under the header and
		// bar.
		areaLista = new int[]{x, gy, w, gh};

		// Layout rolável: grupos (cabeçalho) + itens, em coordenadas de conteúdo.
		List<Object[]> linhas = new ArrayList<>();
		// Each entry is {group name or Item, content y}. A header is emitted whenever an item's
		// group differs from the previous one; e.g. groups A, A, B give header A at 0, items at 14
		// and 26, header B at 38, item at 52, total height 64.
		int cy = 0;
		int selCabecalho = -1;
		String gAtual = null;
		for (Item i : e.itens()) {
			if (!i.grupo().equals(gAtual)) {
				gAtual = i.grupo();
				linhas.add(new Object[]{gAtual, cy});
				cy += GH;
			}
			// Holds the content y of the selected record's row, not of a header.
			if (i.id().equals(sel)) selCabecalho = cy;
			linhas.add(new Object[]{i, cy});
			cy += RH;
		}
		int alt = cy;
		// E.g. content 64 tall in a 100 px viewport gives 0, so no scrolling and no scrollbar.
		maxLista = Math.max(0, alt - gh);
		int[] ps = new int[linhas.size()];
		for (int k = 0; k < linhas.size(); k++) ps[k] = (int) linhas.get(k)[1];
		paradas = ps;
		// Only once per selection change: if the row's top minus one header height is above the
		// view, snap up to a stop; if its bottom is below the view, snap down.
		if (focarSel && selCabecalho >= 0) {
			if (selCabecalho - GH < alvoLista) {
				alvoLista = parada(selCabecalho - GH, -1);
			} else if (selCabecalho + RH > alvoLista + gh) {
				alvoLista = parada(selCabecalho + RH - gh, 1);
			}
			focarSel = false;
		}
		alvoLista = Math.max(0, Math.min(maxLista, alvoLista));
		// Each frame closes the fraction dt/70 of the remaining gap, about 23% at 16 ms; reduced
		// motion jumps straight to the target.
		rolLista = sr ? alvoLista : rolLista + (alvoLista - rolLista) * Math.min(1f, dtMs / 70f);
		// Stops the easing once within 0.3 px, so the offset lands exactly on the target and the
		// stop checks below match.
		if (Math.abs(alvoLista - rolLista) < 0.3f) rolLista = alvoLista;
		final float rol = rolLista;

		// Per-group totals and unlocked counts, indexed by the group's position in
		// RegistrosArquivo.GRUPOS, for the "unlocked/total" shown on each header.
		int[] tg = new int[6];
		int[] lg = new int[6];
		for (Item i : e.itens()) {
			int gi = Arrays.asList(RegistrosArquivo.GRUPOS).indexOf(i.grupo());
			tg[gi]++;
			if (i.liberado()) lg[gi]++;
		}

		p.recorte(x + 1, gy, w - 2, gh, () -> {
			int n = 0;
			for (Object[] ln : linhas) {
				int yy = Math.round(gy + (int) ln[1] - rol);
				// n counts lines before culling, so a row's cascade delay depends on its place in
				// the whole list, capped at 14 steps.
				n++;
				// Rows entirely outside the viewport are skipped.
				if (yy + RH < gy || yy > gy + gh) continue; // fora da área visível
				int idx = n;
				float fc = TemaRl.cascata(agora, abriuMs, 1 + Math.min(idx, 14), sr);
				if (fc <= 0.001f) continue;
				float ox = sr ? 0 : (1 - fc) * -8;
				if (ln[0] instanceof String g) {
					int gidx = Arrays.asList(RegistrosArquivo.GRUPOS).indexOf(g);
					int cor = RegistrosArquivo.cor(g);
					p.comAlfa(fc, () -> p.desloca(ox, 0, () -> {
					Formas.losango(p, ix + 2, yy + 7, 2f, 2f, cor);
					TemaRl.rotulo(p, t.t("realidades.ui.arquivo.grupo." + g), ix + 8, yy + 5, TemaRl.clarear(cor, 0.2f), 0);
					String prog = lg[gidx] + "/" + tg[gidx];
					TemaRl.rotulo(p, prog, ix + iw, yy + 5, lg[gidx] == tg[gidx] ? TemaRl.clarear(cor, 0.2f) : 0xFF5E6E7C, 2);
					p.fill(ix, yy + GH - 2, ix + iw, yy + GH - 1, TemaRl.alfa(cor, 0.18f));
					}));
				} else {
					Item i = (Item) ln[0];
					boolean escolhido = i.id().equals(sel);
					// Hover is matched against the same "arq:r:" id as the click target added
					// below.
					boolean sob = ("arq:r:" + i.id()).equals(quadro.hover);
					// Rows are narrowed by 4 px when the scrollbar is shown so text does not run
					// under it.
					p.comAlfa(fc, () -> p.desloca(ox, 0, () -> linha(p, t, e, i, ix, yy, iw - (maxLista > 0 ? 4 : 0),
							escolhido, sob, agora)));
				}
			}
		});

		// Cliques dos itens: áreas em coordenadas de tela, recortadas pelas bordas do scroller.
		for (Object[] ln : linhas) {
			if (!(ln[0] instanceof Item i)) continue;
			int yy = Math.round(gy + (int) ln[1] - rol);
			// Targets are clipped to the viewport, so a half-visible row is clickable only in its
			// visible part and rows fully outside get none.
			int y0 = Math.max(gy, yy);
			int y1 = Math.min(gy + gh, yy + RH);
			if (y1 <= y0) continue;
			alvos.add(new Alvo("arq:r:" + i.id(), new int[]{ix - 2, y0, iw + 4, y1 - y0}));
		}

		// Desvanecido lateral + scrollbar quando há mais conteúdo do que cabe.
		boolean noCompasso = false;
		// The top fade is short (4 px) when the offset rests on a stop and one header tall
		// otherwise.
		for (int pp : paradas) if (Math.abs(pp - rol) < 0.5f) { noCompasso = true; break; }
		if (rol > 0.5f) p.gradV(x + 1, gy, x + w - 1, gy + (noCompasso ? 4 : GH), 0xFF101B27, 0x00101B27);
		if (rol < maxLista - 0.5f) p.gradV(x + 1, gy + gh - RH - 2, x + w - 1, gy + gh, 0x00101B27, 0xFF101B27);
		if (maxLista > 0) {
			int trk = x + w - 5;
			p.fill(trk, gy, trk + 1, gy + gh, TemaRl.alfa(0xFF22323F, 0.9f));
			// Thumb length is gh * gh / alt, at least 12; e.g. gh 200 and alt 400 give 100, and at
			// rol = maxLista it sits at the track bottom.
			int bar = Math.max(12, Math.round((float) gh * gh / alt));
			int by = gy + Math.round((gh - bar) * (rol / maxLista));
			p.fill(trk - 1, by, trk + 2, by + bar, TemaRl.alfa(0xFF94CFE2, 0.7f));
		}
	}

	/**
	 * Draws one list row: highlight for the selection or hover, a gem or padlock, the title or the
	 * unlock hint, and a pulsing marker for new records.
	 */
	private static void linha(PincelRl p, Textos t, Estado e, Item i, int x, int yy, int iw,
			boolean escolhido, boolean sob, long agora) {
		int cor = RegistrosArquivo.cor(i.grupo());
		if (escolhido) {
			p.plate(x - 2, yy, iw + 4, RH - 1, 2, 0xE02A1638);
			p.gradH(x - 1, yy, x + iw / 2, yy + RH - 1, 0x38E07CFF, 0x00E07CFF);
			p.fill(x - 2, yy + 1, x, yy + RH - 2, 0xFFE07CFF);
		} else if (sob) {
			p.fill(x - 2, yy, x + iw + 2, yy + RH - 1, 0x1CFFFFFF);
		}
		float cx = x + 6;
		float cy = yy + RH / 2f - 0.5f;
		if (i.liberado()) Icones.gema(p, cx, cy, 3.2f, cor, escolhido ? 0.4f : 0f);
		else Icones.cadeado(p, cx, cy, 3.4f, escolhido ? 0xFF8C9DAC : 0xFF5E6E7C);
		int tx = x + 13;
		// Text width budget; 12 px more is reserved when the new marker is drawn.
		int lim = iw - 15 - (i.novo() ? 12 : 0);
		if (i.liberado()) {
			String tt = t.ou(i.reg().titulo(), i.id());
			// Titles that fit are drawn at full size; longer ones are drawn at 0.75 scale and cut
			// to lim / 0.75 in unscaled width.
			if (p.largura(tt) <= lim) {
				p.texto(tt, tx, yy + 2, escolhido ? 0xFFE4EDF3 : 0xFFC9D6E0, escolhido, 0);
			} else {
				p.textoEscala(p.caber(tt, Math.round(lim / 0.75f)), tx, yy + 3, 0.75f,
						escolhido ? 0xFFE4EDF3 : 0xFFC9D6E0, escolhido, 0);
			}
		} else {
			// Locked rows show the unlock hint instead of the title.
			String dica = RegistrosArquivo.dica(t, i, e);
			p.textoEscala(p.caber(PecasOficina.sp(dica), Math.round(lim / 0.75f)), tx, yy + 3, 0.75f,
					escolhido ? 0xFF8C9DAC : 0xFF5E6E7C, false, 0);
		}
		if (i.novo()) {
			p.halo(x + iw - 4, cy, 6f, 6f, 0xFFE07CFF, 0.25f + 0.25f * TemaRl.pulso(agora, 0.9f, p.reduzido()));
			Formas.losango(p, x + iw - 4, cy, 2.4f, 2.4f, 0xFFF2C2FF);
		}
	}

	/* ------------------------------------------------------------------ coluna direita */

	private void direita(PincelRl p, Textos t, Estado e, Item item, int x, int y, int w, int h,
			Quadro quadro, List<Alvo> alvos, long agora, boolean sr, float dtMs) {
		int cor = RegistrosArquivo.cor(item.grupo());
		boolean lib = item.liberado();
		TemaRl.painel(p, x, y, w, h, lib ? cor : 0xFF8C9DAC, 1f);

		// Entry animations run from the later of opening and the last selection change.
		long inicio = Math.max(abriuMs, selEm);
		float fIn = sr ? TemaRl.suave((agora - inicio) / 160f) : TemaRl.sai((agora - inicio) / 320f);
		int fx = x + 1;
		int fw = w - 2;
		// For documents the picture area takes what the text leaves: h - 28 - (lines * 10 + 16) -
		// 10, kept within 70..160; e.g. h 260 with 10 lines gives 106. Locked documents count 5
		// lines, matching the silhouette. Other records use 112.
		int fh = item.documento() ? Math.max(70, Math.min(160, h - 28 - (
				(lib ? quebrar(p, t.ou(item.reg().texto(), ""), w - 24 - 6).size() : 5) * LINHA + 16) - 10)) : 112;
		String foto = item.foto();
		int fy = y + 1;
		boolean doc = item.documento();
		p.comAlfa(fIn, () -> {
		// The ruled texture replaces the photo for documents, records without a photo path, or
		// photos for which p.existe returns false.
		if (doc || foto.isEmpty() || !p.existe(foto)) {
			prancheta(p, fx, fy, fw, fh, lib ? 0xFF94CFE2 : 0xFF5E6E7C, agora, sr);
		} else {
			p.recorte(fx, fy, fw, fh, () -> {
				// Slow zoom that repeats every 16 seconds; fixed at 1.03 under reduced motion.
				float zoom = sr ? 1.03f : 1.03f + 0.035f * TemaRl.suave((agora - inicio) % 16000 / 16000f);
				p.foto(foto, fx, fy, fw, fh, 0.5f, 0.45f, zoom, lib ? 0xFFFFFFFF : 0x38FFFFFF);
				if (!lib) p.fill(fx, fy, fx + fw, fy + fh, 0x80070B10);
			});
		}
		p.gradV(fx, fy + fh / 3, fx + fw, fy + fh, 0, 0xF00E1823);
		p.gradH(fx, fy, fx + fw / 2, fy + fh, 0x70070B10, 0x00070B10);
		moldura(p, fx + 4, fy + 4, fw - 8, fh - 8, lib ? cor : 0xFF5E6E7C);
		});

		int tx = x + 12;
		int tw = w - 24;
		// Title text fades in 60 ms after the photo and slides up from 6 px.
		float fT = sr ? fIn : TemaRl.sai((agora - inicio - 60) / 300f);
		float abY = sr ? 0 : (1 - fT) * 6;
		String tipo = RegistrosArquivo.tipo(t, item) + " · " + t.t("realidades.ui.arquivo.registro",
				(item.numero() < 10 ? "0" : "") + item.numero());
		String titulo = lib ? t.ou(item.reg().titulo(), item.id()) : t.t("realidades.ui.arquivo.trancado");
		// Uses the scale from PecasNexo.escalaBoa for width tw - 8 among the listed candidates; a
		// result of 0 or less falls back to 1.
		float eBoa = PecasNexo.escalaBoa(p, titulo, tw - 8, 2.0f, 1.75f, 1.5f, 1.25f);
		float eTit = eBoa > 0 ? eBoa : 1f;
		int tituloH = 8;
		// Places the title baseline near the bottom of the picture, so it overlays the photo's
		// darkened lower part.
		int baseTit = y + fh - Math.round(tituloH * PecasNexo.efetiva(p, titulo, eTit)) - 4;

		p.comAlfa(fT, () -> p.desloca(0, abY, () -> {
		// The type line's width is reduced by 40 when the NEW badge is drawn in the corner.
		TemaRl.rotulo(p, p.caber(tipo, Math.round((tw - (item.novo() ? 40 : 0)) / 0.75f)), tx,
				baseTit - 10, lib ? TemaRl.clarear(cor, 0.25f) : 0xFF8C9DAC, 0);
		boolean cabe = p.larguraTitulo(titulo, eTit) <= tw;
		p.titulo(cabe ? titulo : p.caber(titulo, Math.round(tw / eTit)), tx, baseTit,
				eTit, lib
				? (item.grupo().equals("verdadeiro") || (item.info() != null && item.info().fim()) ? 0xFFFFE7A3 : 0xFFF2F6FA)
				: 0xFFAEB9C4,
				1f, lib ? (TemaRl.escurecer(cor, 0.7f) & 0xFFFFFF) : 0x101820);
		if (item.novo()) {
			String novTxt = t.t("realidades.ui.arquivo.novo");
			int nw = TemaRl.larguraRotulo(p, novTxt) + 12;
			p.halo(x + w - 10 - nw / 2f, y + 13, nw * 0.7f, 8, 0xFFE07CFF, 0.15f + 0.15f * TemaRl.pulso(agora, 0.9f, sr));
			p.plate(x + w - 10 - nw, y + 8, nw, 11, 2, 0xF02A1638);
			p.fill(x + w - 10 - nw + 3, y + 18, x + w - 13, y + 19, 0xFFE07CFF);
			TemaRl.rotulo(p, novTxt, x + w - 10 - nw / 2f, y + 11, 0xFFF2C2FF, 1);
		}
		}));

		if (!lib) {
			// Locked records get a padlock badge on the right of the picture.
			float rc = x + w - 34;
			float rcy = y + fh / 2f - 6;
			p.comAlfa(fIn, () -> {
			Formas.losango(p, rc, rcy, 15, 15, 0xE0070B10);
			Formas.losangoAro(p, rc, rcy, 15, 15, Math.max(p.px(), 0.9f), TemaRl.alfa(0xFF8C9DAC, 0.7f));
			Icones.cadeado(p, rc, rcy + 1f, 6f, 0xFFE4EDF3);
			});
		}

		/* ----- “ese” e ficha do chefe ----- */
		int ey = y + fh + 6;
		int rodapeY = y + h - 22;
		if (lib && item.info() != null) {
			String ese = t.ou(item.info().ese(), "");
			if (!ese.isEmpty()) {
				final int eyf = ey;
				p.comAlfa(sr ? fIn : TemaRl.sai((agora - inicio - 120) / 300f), () -> {
					p.fill(tx, eyf, tx + 1, eyf + 9, TemaRl.alfa(cor, 0.7f));
					p.textoEscala(p.caber(ese, Math.round((tw - 6) / 0.75f)), tx + 5, eyf + 1.5f, 0.75f, 0xFF8C9DAC, false, 0);
				});
				// A shown "ese" line pushes the text 14 px down.
				ey += 14;
			}
		}
		if (lib && item.info() != null && !item.info().chefeNome().isEmpty()) {
			int fichaH = 22;
			// The boss card sits just above the footer, and the text area ends 4 px above the
			// card.
			int fy2 = rodapeY - fichaH - 4;
			ficha(p, t, item, cor, tx, fy2, tw, fichaH, sr ? fIn : TemaRl.sai((agora - inicio - 220) / 320f));
			rodapeY = fy2 - 4;
		}

		// Remaining height for the text; it is the text viewport and, via areaTexto, the region
		// rolar scrolls.
		int miolo = rodapeY - ey;
		areaTexto = new int[]{x, ey, w, miolo};
		if (lib) texto(p, t, item, tx, ey, tw, miolo, inicio, agora, sr, dtMs);
		else trancado(p, t, e, item, tx, ey, tw, miolo, inicio, agora, sr);

		rodape(p, t, e, item, x, y + h - 18, w, quadro, alvos, agora, sr);
	}

	/* ------------------------------------------------------------------ textos (registros) */

	private void texto(PincelRl p, Textos t, Item item, int x, int y, int w, int h,
			long inicio, long agora, boolean sr, float dtMs) {
		// Wraps at w - 6, the same width direita used for the picture height (tw - 6), so both
		// line counts agree.
		List<String> linhas = quebrar(p, t.ou(item.reg().texto(), ""), w - 6);
		// 16 px beyond the lines leave room for the signature.
		int altTexto = linhas.size() * LINHA + 16;
		maxTexto = Math.max(0, altTexto - h);
		alvoTexto = Math.max(0, Math.min(maxTexto, alvoTexto));
		rolTexto = sr ? alvoTexto : rolTexto + (alvoTexto - rolTexto) * Math.min(1f, dtMs / 70f);
		if (Math.abs(alvoTexto - rolTexto) < 0.3f) rolTexto = alvoTexto;
		final float rol = rolTexto;

		p.recorte(x - 2, y, w + 4, h, () -> {
			for (int i = 0; i < linhas.size(); i++) {
				float ly = y + i * LINHA - rol;
				if (ly + LINHA < y || ly > y + h) continue;
				// Lines fade in one after another, 45 ms apart, starting 160 ms after selection.
				float fl = sr ? TemaRl.suave((agora - inicio) / 160f) : TemaRl.sai((agora - inicio - 160 - 45L * i) / 300f);
				if (fl <= 0.001f) continue;
				float off = sr ? 0 : (1 - fl) * 3;
				String ln = linhas.get(i);
				p.comAlfa(fl, () -> p.texto(ln, x, ly + off, 0xFFD5DFE7, false, 0));
			}
			// The signature follows the last line and scrolls with the text.
			float assY = y + linhas.size() * LINHA + 4 - rol;
			float fAss = sr ? TemaRl.suave((agora - inicio) / 160f) : TemaRl.sai((agora - inicio - 200 - 45L * linhas.size()) / 360f);
			if (fAss > 0.001f) {
				String assin = t.t("realidades.ui.arquivo.assinatura");
				float ax = x + w - 4 - p.largura(assin);
				float aOff = sr ? 1f : TemaRl.sai((agora - inicio - 260 - 45L * linhas.size()) / 420f);
				p.comAlfa(fAss, () -> {
					// The rule left of the signature grows 12 px leftward as aOff goes from 0 to
					// 1.
					p.fill(Math.round(ax - 6 - 12 * aOff), Math.round(assY + 4), Math.round(ax - 6), Math.round(assY + 5), 0xFFE07CFF);
					p.texto(assin, ax, assY, 0xFFF2C2FF, true, 0);
				});
			}
		});

		// desvanecidos de topo e base + dica de scroll
		if (rolTexto > 0.5f) p.gradV(x - 2, y, x + w + 2, y + 6, 0xF0101B27, 0x00101B27);
		if (rolTexto < maxTexto - 0.5f) {
			p.gradV(x - 2, y + h - 8, x + w + 2, y + h, 0x00101B27, 0xF0101B27);
			float pulso = TemaRl.pulso(agora, 0.8f, sr);
			Formas.poligono(p, new float[]{x + w / 2f - 3, x + w / 2f + 3, x + w / 2f},
					new float[]{y + h - 4, y + h - 4, y + h - 1}, TemaRl.alfa(0xFF8C9DAC, 0.5f + 0.4f * pulso));
		}
	}

	/** Ficha do chefe: nome do chefe e, se houver, a regra usada. */
	private static void ficha(PincelRl p, Textos t, Item item, int cor, int x, int y, int w, int h, float fc) {
		// Skips all drawing while fully transparent.
		if (fc <= 0.001f) return;
		Info info = item.info();
		String chefe = t.ou(info.chefeNome(), info.chefe());
		// Empty when the record has no rule or the translation lookup returns empty, which then
		// gives the boss the full width.
		String regra = info.regra().isEmpty() ? "" : t.ou("realidades.regra." + info.regra() + ".nome", "");
		float off = p.reduzido() ? 0 : (1 - fc) * 4;
		p.comAlfa(fc, () -> p.desloca(0, off, () -> {
			p.plate(x, y, w, h, 3, 0xE8141E2A);
			p.gradH(x + 1, y + 1, x + w / 2, y + h - 1, TemaRl.alfa(cor, 0.10f), 0x00000000);
			p.fill(x, y + 3, x + 1, y + h - 3, cor);
			// With a rule the card splits in half: boss on the left, a divider, then the rule icon
			// and name.
			int colW = regra.isEmpty() ? w : w / 2;
			celula(p, t.t("realidades.ui.arquivo.ficha.chefe"), chefe, x + 8, y, colW - 12, h, cor);
			if (!regra.isEmpty()) {
				p.fill(x + colW, y + 5, x + colW + 1, y + h - 5, 0x228C9DAC);
				Icones.regra(p, info.regra(), x + colW + 10, y + h / 2f, 5, cor);
				celula(p, t.t("realidades.ui.arquivo.ficha.regra"), regra, x + colW + 19, y, w - colW - 25, h, cor);
			}
		}));
	}

	private static void celula(PincelRl p, String rotuloTxt, String valor, int x, int y, int w, int h, int cor) {
		// Two-line cell: label at y + 4, value at y + 12 cut to the cell width.
		TemaRl.rotulo(p, p.caber(rotuloTxt, Math.round(w / 0.75f)), x, y + 4, TemaRl.clarear(cor, 0.2f), 0);
		p.texto(p.caber(valor, w), x, y + 12, 0xFFE4EDF3, false, 0);
	}

	/** Registro trancado: NUNCA o conteúdo real --- silhueta + como liberar. */
	private void trancado(PincelRl p, Textos t, Estado e, Item item, int x, int y, int w, int h,
			long inicio, long agora, boolean sr) {
		// Zero so wheel and PageDown clamping keep a locked record's text scroll at 0.
		maxTexto = 0;
		float fc = sr ? TemaRl.suave((agora - inicio) / 160f) : TemaRl.sai((agora - inicio - 140) / 320f);
		final float fc2 = fc;
		String dica = RegistrosArquivo.dica(t, item, e);
		p.comAlfa(fc2, () -> {
		// “linhas” de silhueta --- a ideia do texto sem ler nada.
		int[] pesos = {92, 78, 96, 64, 85};
		for (int i = 0; i < pesos.length; i++) {
			int lw = Math.round(w * pesos[i] / 100f);
			p.plate(x, y + 2 + i * LINHA, lw, 6, 1, 0x501E2B38);
		}
		int by = y + 2 + pesos.length * LINHA + 6;
		// A dica fica num bloco com cadeado.
		List<String> ld = PecasOficina.linhas(p, dica, w - 28, 3, 1.0f);
		// Block height is 17 px plus 9 per hint line, with at least one line counted.
		int bh = 17 + Math.max(1, ld.size()) * 9;
		p.plate(x, by, w, bh, 4, 0xE8141E2A);
		p.fill(x, by + 3, x + 1, by + bh - 3, 0xFFE07CFF);
		Icones.cadeado(p, x + 11, by + bh / 2f, 4f, 0xFFF2C2FF);
		TemaRl.rotulo(p, t.t("realidades.ui.arquivo.como_liberar"), x + 22, by + 5, 0xFFF2C2FF, 0);
		int ly = by + 14;
		for (String l : ld) {
			p.texto(l, x + 22, ly, 0xFFE4EDF3, false, 0);
			ly += 9;
		}
		});
	}

	/* ------------------------------------------------------------------ rodapé anterior/próximo */

	private void rodape(PincelRl p, Textos t, Estado e, Item item, int x, int y, int w,
			Quadro quadro, List<Alvo> alvos, long agora, boolean sr) {
		List<Item> itens = e.itens();
		// Position of the record in the full list; the label shows it 1-based.
		int idx = itens.indexOf(item);
		boolean temAnt = idx > 0;
		boolean temProx = idx < itens.size() - 1;
		int sw = 16;
		int sh = 13;
		int pxProx = x + w - 10 - sw;
		int pxAnt = pxProx - 4 - sw;
		p.comAlfa(TemaRl.cascata(agora, abriuMs, 2, sr), () -> {
		TemaRl.divisor(p, x + 10, x + w - 10, y - 3);
		TemaRl.rotulo(p, t.t("realidades.ui.arquivo.posicao", idx + 1, itens.size()), x + 12, y + 4, 0xFF5E6E7C, 0);
		seta(p, pxAnt, y, sw, sh, false, temAnt, "arq:ant".equals(quadro.hover));
		seta(p, pxProx, y, sw, sh, true, temProx, "arq:prox".equals(quadro.hover));
		});
		// Both targets are added even when disabled; clicar plays the error sound at either end.
		alvos.add(new Alvo("arq:ant", new int[]{pxAnt, y, sw, sh}));
		alvos.add(new Alvo("arq:prox", new int[]{pxProx, y, sw, sh}));
	}

	/**
	 * Draws a prev/next button; when off it is greyed and ignores hover, and dir picks a right- or
	 * left-pointing triangle.
	 */
	private static void seta(PincelRl p, int x, int y, int w, int h, boolean dir, boolean on, boolean hover) {
		TemaRl.botao(p, x, y, w, h, "", on && hover ? 1f : 0f, false, on, 0xFFE07CFF);
		float cx = x + w / 2f + 0.5f;
		float cy = y + h / 2f;
		int cor = !on ? 0xFF3A4856 : (hover ? 0xFFF2C2FF : 0xFFE4EDF3);
		float r = 2.6f;
		if (dir) {
			Formas.poligono(p, new float[]{cx - r * 0.6f, cx + r * 0.8f, cx - r * 0.6f},
					new float[]{cy - r, cy, cy + r}, cor);
		} else {
			Formas.poligono(p, new float[]{cx + r * 0.6f, cx + r * 0.6f, cx - r * 0.8f},
					new float[]{cy - r, cy + r, cy}, cor);
		}
	}

	/* ------------------------------------------------------------------ fotos & texturas */

	/** Textura de prancheta para registros sem foto: pauta quadriculada e um mostrador. */
	private static void prancheta(PincelRl p, int x, int y, int w, int h, int cor, long agora, boolean sr) {
		// Draws a faint grid every 10 px, offset 6 px, with every fifth line brighter, plus a dial
		// scaled by h / 80 (1 to 1.8) whose arcs turn once every 24 seconds.
		p.fill(x, y, x + w, y + h, 0xF00C1824);
		p.recorte(x, y, w, h, () -> {
			// pauta quadriculada
			for (int gx = x + 6; gx < x + w; gx += 10) {
				p.fill(gx, y, gx + 1, y + h, TemaRl.alfa(cor, ((gx - x) % 50 == 6) ? 0.10f : 0.045f));
			}
			for (int gy = y + 6; gy < y + h; gy += 10) {
				p.fill(x, gy, x + w, gy + 1, TemaRl.alfa(cor, ((gy - y) % 50 == 6) ? 0.10f : 0.045f));
			}
			float esc = Math.max(1, Math.min(1.8f, h / 80f));
			float cx = x + w - 28 - 34f * esc;
			float cy = y + h / 2f + 4;
			float rot = sr ? 0 : (agora % 24000) / 24000f * (float) Math.PI * 2;
			float sp = Math.max(p.px(), 0.8f);
			// o mostrador: anéis, marcações e dois arcos que giram bem devagar
			Formas.anel(p, cx, cy, 30f * esc, sp, TemaRl.alfa(cor, 0.35f));
			Formas.anel(p, cx, cy, 22f * esc, sp, TemaRl.alfa(cor, 0.22f));
			Formas.arco(p, cx, cy, 26f * esc, sp * 2, rot, rot + 1.4f, TemaRl.alfa(cor, 0.45f));
			Formas.arco(p, cx, cy, 26f * esc, sp * 2, rot + 3.14f, rot + 4.2f, TemaRl.alfa(cor, 0.30f));
			for (int i = 0; i < 12; i++) {
				double ang = i * Math.PI / 6;
				float r0 = 31f * esc;
				float r1 = 35f * esc;
				Formas.linha(p, cx + (float) Math.cos(ang) * r0, cy + (float) Math.sin(ang) * r0,
						cx + (float) Math.cos(ang) * r1, cy + (float) Math.sin(ang) * r1,
						sp, TemaRl.alfa(cor, 0.30f));
			}
			Formas.losangoAro(p, cx, cy, 6f * esc, 6f * esc, sp, TemaRl.alfa(cor, 0.5f));
			Formas.linha(p, cx - 44f * esc, cy, cx + 44f * esc, cy, sp, TemaRl.alfa(cor, 0.14f));
			Formas.linha(p, cx, cy - 40f * esc, cx, cy + 40f * esc, sp, TemaRl.alfa(cor, 0.14f));
		});
	}

	/** Molduras de canto (estética “documento arquivado”). */
	private static void moldura(PincelRl p, int x, int y, int w, int h, int cor) {
		// Draws L-shaped corners only at the top-left and bottom-right, 7 px long.
		int c = TemaRl.alfa(cor, 0.9f);
		int L = 7;
		p.fill(x - 1, y - 1, x + L, y, c);
		p.fill(x - 1, y - 1, x, y + L, c);
		p.fill(x + w - L, y + h, x + w + 1, y + h + 1, c);
		p.fill(x + w, y + h - L, x + w + 1, y + h + 1, c);
	}

	/* ------------------------------------------------------------------ quebra de linha */

	/** Quebra o texto em linhas que cabem em {@code larg}, respeitando as quebras de linha originais. */
	static List<String> quebrar(Pincel p, String texto, int larg) {
		List<String> out = new ArrayList<>();
		if (texto == null) return out;
		for (String raw : texto.split("\n", -1)) {
			String[] palavras = raw.trim().split("\\s+");
			StringBuilder linha = new StringBuilder();
			for (String w : palavras) {
				if (w.isEmpty()) continue;
				String teste = linha.length() == 0 ? w : linha + " " + w;
				if (p.largura(teste) > larg && linha.length() != 0) {
					out.add(linha.toString());
					linha.setLength(0);
					linha.append(w);
				} else {
					linha.setLength(0);
					linha.append(teste);
				}
			}
			out.add(linha.toString());
		}
		while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
		return out;
	}

	/* ------------------------------------------------------------------ navegação */

	/**
	 * Posição de parada mais próxima (no sentido da rolagem) entre os títulos dos grupos e os
	 * topos dos itens.
	 */
	private float parada(float de, int sinal) {
		if (de >= maxLista) return maxLista;
		if (de <= 0) return 0;
		int best = 0;
		float bestD = Float.MAX_VALUE;
		for (int ps : paradas) {
			// Stops are ascending, so the loop ends at the first one past maxLista.
			if (ps > maxLista) break;
			if (sinal < 0 && ps > de) continue;
			if (sinal > 0 && ps < de) continue;
			float d = Math.abs(ps - de);
			if (d < bestD) {
				bestD = d;
				best = ps;
			}
		}
		if (sinal > 0 && bestD == Float.MAX_VALUE) return maxLista;
		return best;
	}

	@Override
	public boolean clicar(String componente, int botao, long agora) {
		// Only left clicks on "arq:" ids are handled, and any such id is consumed even if
		// unmatched.
		if (componente == null || botao != 0 || !componente.startsWith("arq:")) return false;
		Estado e = estado();
		List<Item> itens = e.itens();
		int idx = itens.indexOf(achar(e, sel));
		switch (componente) {
			case "arq:ant" -> {
				if (idx > 0) escolher(itens.get(idx - 1).id(), agora, -1);
				else acoes.som("erro");
			}
			case "arq:prox" -> {
				if (idx >= 0 && idx < itens.size() - 1) escolher(itens.get(idx + 1).id(), agora, 1);
				else acoes.som("erro");
			}
			default -> {
				if (componente.startsWith("arq:r:")) {
					String id = componente.substring("arq:r:".length());
					int novo = itens.indexOf(achar(e, id));
					// The stored direction is forward when the clicked record is at or after the
					// current one.
					escolher(id, agora, novo >= idx ? 1 : -1);
				}
			}
		}
		return true;
	}

	@Override
	public boolean rolar(double mx, double my, double delta) {
		if (delta == 0) return false;
		if (dentro(areaLista, mx, my)) {
			// One wheel notch moves three rows (36 px), then snaps to a stop in the scroll
			// direction; negative delta scrolls down, so it snaps forward.
			alvoLista = parada(Math.max(0, Math.min(maxLista, alvoLista - (float) delta * 3 * RH)),
					delta < 0 ? 1 : -1);
			return true;
		}
		if (dentro(areaTexto, mx, my)) {
			// Text scrolls three lines (30 px) per notch, without snapping.
			alvoTexto = Math.max(0, Math.min(maxTexto, alvoTexto - (float) delta * 3 * LINHA));
			return true;
		}
		return false;
	}

	private static boolean dentro(int[] area, double mx, double my) {
		// Half-open test: the right and bottom edges are outside.
		return mx >= area[0] && mx < area[0] + area[2] && my >= area[1] && my < area[1] + area[3];
	}

	@Override
	public boolean tecla(int keyCode, long agora) {
		Estado e = estado();
		List<Item> itens = e.itens();
		if (itens.isEmpty()) return false;
		// With no valid selection idx is -1, so down/right picks the first record and up/left does
		// nothing.
		int idx = itens.indexOf(achar(e, sel));
		switch (keyCode) {
			case 265, 263 -> { // cima / esquerda
				if (idx > 0) escolher(itens.get(idx - 1).id(), agora, -1);
				return true;
			}
			case 264, 262 -> { // baixo / direita
				if (idx < itens.size() - 1) escolher(itens.get(idx + 1).id(), agora, 1);
				return true;
			}
			// Text scrolls by 4 lines (40 px); the key is consumed even at the limits.
			case 266 -> { // PageUp --- o texto do registro
				alvoTexto = Math.max(0, alvoTexto - 4 * LINHA);
				return true;
			}
			case 267 -> { // PageDown
				alvoTexto = Math.min(maxTexto, alvoTexto + 4 * LINHA);
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	@Override
	public String dica(String componente, Textos t) {
		if (componente == null) return null;
		if (componente.startsWith("arq:r:")) {
			Estado e = estado();
			Item i = achar(e, componente.substring("arq:r:".length()));
			if (i == null) return null;
			if (i.liberado()) return t.ou(i.reg().titulo(), i.id());
			return t.t("realidades.ui.arquivo.como_liberar") + "\n" + RegistrosArquivo.dica(t, i, e);
		}
		return null;
	}
}
