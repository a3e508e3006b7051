/*
 * Draws the Cajado screen in one pass, using only the Tela record and keeping no state of its own.
 * desenhar puts a journey strip at the top, then either an empty-state card or three columns: the
 * form, one row per level, and a right column. Each level row splits into exercise entries and an
 * exam card. The right column stacks a detail card, the weekly capricho card and the request card.
 * Entries register click zones with row ids such as "ex:<id>" or "exame:<n>", and ficha parses the
 * same ids back from Tela.sel to choose what it details.
 */
package com.dragonminez.champions.sintonia.cliente.cajado;

import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.hud.TreinoTextos;
import com.dragonminez.champions.sagarof.cliente.kit.FaltaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.GemaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Numeros;
import com.dragonminez.champions.sagarof.cliente.kit.Progresso;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pinta a tela do Cajado: a jornada no alto, a Forma, os níveis com exercícios e exames e a
 * coluna da direita com ficha, capricho da semana e pedido.
 */
public final class CajadoPintor {

	/**
	 * Action tags passed to q.zona. EXERCICIO carries an exercise id with underscores turned into
	 * dots, and ESCOLHER carries a row id. EXAME carries a level number or "<n>.capricho", and
	 * RODADA carries "<level>.<round>".
	 */
	public static final String EXERCICIO = "cajado_exercicio";
	public static final String ESCOLHER = "cajado_escolher";
	public static final String EXAME = "cajado_exame";
	public static final String RODADA = "cajado_rodada";

	/** Espaço entre colunas e entre cartões. */
	private static final int GAP = 5;
	/**
	 * Roman numerals indexed directly by level number; every caller clamps the index to 0..3
	 * before the lookup.
	 */
	private static final String[] ROMANO = {"", "I", "II", "III"};
	/**
	 * Mastery milestones drawn as ticks on the mastery bar, which fills as maestria / 100, so they
	 * assume a 0..100 scale.
	 */
	private static final int[] MARCOS = {25, 50, 80, 100};

	private CajadoPintor() {}

	/**
	 * sel is the selected row id; when it is null or empty, the suggestion is shown. degrau
	 * indexes the RecorteSaga arrays and DEGRAUS. novos maps row ids to timestamps that animations
	 * measure against q.agora. epochMs drives the capricho countdown, and ocupado disables every
	 * entry button.
	 */
	public record Tela(CajadoVista v, JornadaPintor.Vista jornada, String sel,
					   String nomeForma, int cor, int borda, int degrau,
					   RecorteSaga rec, long epochMs, Map<String, Long> novos,
					   boolean ocupado, SagaEstado dados, Progresso prog) {}

	/**
	 * Centres a content width of at most 1040 with 18 px side padding; for example, W=1200 gives
	 * uw=1040 and ux=80. The grid then starts at yc = 54+22+5 = 81 and stops 42 px above the
	 * bottom.
	 */
	public static void desenhar(Quadro q, Tela tela) {
		final int pad = 18;
		int uw = Math.min(q.W - pad * 2, 1040);
		int ux = (q.W - uw) / 2;
		// A jornada fica no alto; a grade começa logo abaixo dela.
		int jornadaTop = 54;
		int jornadaH = 22;
		int yc = jornadaTop + jornadaH + GAP;
		int hc = q.H - 40 - 2 - yc;

		q.entrar(0, 0, -6, () -> JornadaPintor.desenhar(q, tela.jornada(), ux, jornadaTop, uw));

		// The empty state covers both no access and no levels; returning here also keeps qtd from
		// being zero in the rowH division below.
		if (!tela.v().acesso() || tela.v().niveis().isEmpty()) {
			vazio(q, tela, ux, yc, uw, hc);
			return;
		}

		// Três colunas: Forma, níveis e a coluna da direita.
		int wForma = Math.max(136, Math.min(210, Math.round(uw * 0.225f)));
		// The form column takes 22.5% of uw clamped to 136..210, the right column 27% clamped to
		// 162..270, and the levels column the rest minus two 6 px gaps. For uw=1040 that gives
		// 210, 270 and wNiv = 1040-210-270-12 = 548.
		int wNum = Math.max(162, Math.min(270, Math.round(uw * 0.27f)));
		int wNiv = uw - wForma - wNum - (GAP + 1) * 2;
		int xn = ux + wForma + GAP + 1;
		int xnum = xn + wNiv + GAP + 1;
		// The form panel is registered under index 1, the same index that forma later reads
		// through q.entrada(1).
		q.entrar(1, -10, 0, () -> forma(q, tela, ux, yc, wForma, hc));
		int qtd = tela.v().niveis().size();
		// Os níveis dividem a altura por igual.
		int rowH = (hc - GAP * (qtd - 1)) / qtd;
		// Example: hc=400 with three levels gives rowH = (400-10)/3 = 130, so the rows start at
		// yc, yc+135 and yc+270.
		for (int i = 0; i < qtd; i++) {
			// Copied into final locals so each lambda captures its own level and row top rather
			// than the loop variable.
			final CajadoVista.Nivel nv = tela.v().niveis().get(i);
			final int ry = yc + i * (rowH + GAP);
			q.entrar(2 + i, () -> nivel(q, tela, nv, xn, ry, wNiv, rowH));
		}
		q.entrar(3, 10, 0, () -> direita(q, tela, xnum, yc, wNum, hc));
	}

	// O vazio: sem acesso ou sem níveis.

	private static void vazio(Quadro q, Tela tela, int x, int y, int w, int h) {
		Pincel p = q.p;
		// One card fills the whole grid area, with the gem at 38% of its height and the text
		// starting at 60%.
		Kit.cartao(p, x, y, w, h, 0xFF7FD4FF, false);
		float cx = x + w / 2f, cy = y + h * 0.38f;
		p.halo(cx, cy, 70, 60, 0xFF7FD4FF, 0.22f);
		float ang = q.giro(5200, 0.6f);
		// The ring is drawn twice around the big gem: with the flag false before it and true after
		// it, so the gem is layered between the two passes.
		GemaPintor.aro(p, cx, cy, 44, 13, -0.22f, ang, false, 0xFF7FD4FF);
		GemaPintor.grande(p, cx, cy - 2, 20, 0, tela.cor(), tela.borda(),
				q.giro(9000, 0.4f), q.agora, q.reduzido, 0);
		GemaPintor.aro(p, cx, cy, 44, 13, -0.22f, ang, true, 0xFF7FD4FF);

		// The text width is capped at 380 px and kept 60 px narrower than the card.
		int padT = Math.min(380, w - 60);
		Kit.paragrafoCentro(p, q.t("sagaui.cajado.oque"), cx, y + h * 0.6f,
				padT, 2, 1f, 0xFFE4EDF3);
		// Only the first two entries of the returned list are read, so it must hold at least two.
		// While either of them is not done, the missing items are shown; otherwise the waiting
		// text is shown.
		List<FaltaPintor.Falta> faltas = tela.prog().doCajado(q.t);
		if (!faltas.get(0).feito() || !faltas.get(1).feito()) {
			FaltaPintor.grande(q, Math.round(cx), Math.round(y + h * 0.6f) + 28, padT, faltas);
		} else {
			Kit.paragrafoCentro(p, q.t("sagaui.cajado.esperando"), cx,
					y + h * 0.6f + 30, padT, 2, 0.9f, 0xFF8C9DAC);
		}
	}

	// A Forma na mão: gema, maestria e números.

	private static void forma(Quadro q, Tela tela, int x, int y, int w, int h) {
		Pincel p = q.p;
		// A readable variant of the form colour is used for the border, mastery bar and subtitle,
		// while the raw colour only tints the top-third gradient and the halo.
		int corLer = Kit.legivel(tela.cor());
		Kit.cartao(p, x, y, w, h, corLer, false);
		p.gradV(x + 1, y + 1, x + w - 1, y + h * 2 / 3, SintoniaCores.alfa(tela.cor(), 0.16f),
				SintoniaCores.alfa(tela.cor(), 0));

		// A gema ocupa do topo até o cabeçalho, acima do bloco de números.
		int statsH = 13 + 5 * 8;
		// The stats block is 53 px (a 13 px header plus five 8 px rows). The gem gets what is left
		// after that, the 51 px header and mastery area, and 10 px of slack, with a floor of 56;
		// for h=400 that is 286.
		int gemaH = Math.max(56, h - statsH - 51 - 10);
		float cx = x + w / 2f, cy = y + gemaH - 6;
		float ang = q.giro(5200, 0.9f);
		// The radius is 36% of the width capped at 58, and the ring thickness is 20% of the
		// radius.
		float raio = Math.min(w * 0.36f, 58);
		float ev = raio * 0.20f;
		p.halo(cx, cy - 2, raio * 1.15f, raio * 0.55f, tela.cor(), 0.34f);
		GemaPintor.aro(p, cx, cy, raio, ev, 0, ang, false, 0xFF7FD4FF);
		GemaPintor.aro(p, cx, cy, raio, ev, 0, ang, true, 0xFF7FD4FF);
		int degrau = tela.degrau();
		// The body is added only once panel 1's entrance passes 0.90, or at once when reduced
		// motion is on, so it does not appear mid-slide.
		if (q.reduzido || q.entrada(1) > 0.90f) q.corpos.add(new Quadro.Corpo("II",
				x + 10, y + 6, w - 20, gemaH - 12, 1f));

		// Cabeçalho embaixo da gema.
		int tx = x + 9, ty = y + gemaH + GAP;
		GemaPintor.icone(p, tx + 8, ty + 9, 8.6f, degrau, tela.cor(), tela.borda(), true);
		Kit.encaixa(p, tela.nomeForma(), tx + 23, ty + 1, w - 18 - 22, 0.90f, 0xFFFFFFFF, 0);
		// DEGRAUS is read one slot past degrau, so the array needs degrau+2 entries.
		Kit.encaixa(p, q.t("sagaui.jornada." + JornadaPintor.DEGRAUS[1 + degrau]),
				tx + 23, ty + 11, w - 18 - 22, 0.85f, SintoniaCores.mix(0xFF8C9DAC, corLer, 0.6f), 0);

		// Maestria: rótulo à esquerda e número ancorado à borda do cartão.
		int by = ty + 23 + 9;
		// The bar sits 9 px below the mastery label row.
		int bx = x + 9, bw = w - 18;
		Kit.encaixa(p, q.t("sagaui.cajado.maestria.rotulo"), bx, ty + 23f,
				bw - 26, 0.75f, 0xFF8C9DAC, 0);
		p.textoEscala(Integer.toString(tela.v().maestria()), bx + bw, ty + 22.4f,
				0.85f, 0xFFFFFFFF, false, 2);
		// Barra da maestria com os marcos; os alcançados ficam destacados.
		Kit.barra(p, bx, by, bw, 6, tela.v().maestria() / 100f, corLer);
		for (int marco : MARCOS) {
			// Each tick sits at its percentage of the bar's inner width; with bw=192, the 50 tick
			// lands at bx + 1 + 190*0.5 = bx+96.
			float mx = bx + 1 + (bw - 2) * marco / 100f;
			boolean ok = tela.v().maestria() >= marco;
			p.fill(Math.round(mx), by - 1, Math.round(mx) + 1, by + 7,
					ok ? 0xFFFFFFFF : SintoniaCores.alfa(0xFF8C9DAC, 0.8f));
			// The 100 label is anchored at the bar's right end with mode 2 so it stays inside the
			// card; the other labels use mode 1 at their tick.
			p.textoEscala(Integer.toString(marco), marco == 100 ? bx + bw : mx + 0.5f,
					by + 8.4f, 0.68f, ok ? 0xFFEBC568 : 0xFF647686, false,
					marco == 100 ? 2 : 1);
		}

		numeros(q, tela, x, y + h - statsH, w, corLer);
	}

	/** Os cinco números em tabela: rótulo à esquerda, valor à direita. O valor do próximo
	 *  degrau entra depois de uma seta. */
	private static void numeros(Quadro q, Tela tela, int x, int y, int w, int cor) {
		Pincel p = q.p;
		RecorteSaga rec = tela.rec();
		int d = tela.degrau();
		// dp is the next degree capped at 3. At degree 3 both indices match, topo hides the arrow
		// and next value, and the header key changes.
		int dp = Math.min(3, d + 1);
		boolean topo = d == 3;
		Kit.secao(p, q.t(topo ? "sagaui.cajado.numeros.agora" : "sagaui.cajado.numeros"),
				x + 9, y + 1, w - 18, 0xFF7FD4FF);
		// Each row of v is indexed by degree, so every array needs four entries. esc turns the two
		// millisecond fields into seconds.
		double[][] v = {rec.animacaoMs, rec.kiPct, rec.recargaS, rec.perdaPct, rec.resquicioMs};
		double[] esc = {0.001, 1, 1, 1, 0.001};
		String[] k = {"tempo", "ki", "recarga", "perda", "resquicio"};
		// The type picks the format key, for example seconds, percent, or percent with a minus
		// sign for loss.
		String[] tipo = {"seg", "pct", "seg", "pct_menos", "seg"};
		for (int i = 0; i < 5; i++) {
			int ly = y + 11 + i * 8;
			// A hovered row gets a tinted strip and a hint built from the stat's key.
			if (q.sobre(x + 4, ly - 1, w - 8, 8)) {
				p.fill(x + 4, ly - 1, x + w - 4, ly + 7, 0x247FD4FF);
				q.dica(q.t("sagaui.formas.troca." + k[i] + ".dica"), x + w / 2, ly);
			}
			String atual = q.t("sagaui.num." + tipo[i], Numeros.num(q.t, v[i][d] * esc[i]));
			String proximo = q.t("sagaui.num." + tipo[i], Numeros.num(q.t, v[i][dp] * esc[i]));
			float right = x + w - 9;
			// Valores alinhados pela direita: próximo degrau na ponta, atual antes da seta.
			if (!topo) {
				float pw = p.largura(proximo) * 0.75f;
				p.textoEscala(proximo, right, ly, 0.75f, SintoniaCores.clarear(0xFFEBC568, 0.15f), false, 2);
				Kit.seta(p, right - pw - 6, ly + 3, 2.3f, 0, SintoniaCores.alfa(0xFF7FD4FF, 0.9f));
				// Moves the right edge past the next value, the 6 px gap before the arrow and the
				// arrow itself, so the current value ends left of the arrow.
				right -= pw + 12;
			}
			float cw = p.largura(atual) * 0.75f;
			p.textoEscala(atual, right, ly, 0.75f, 0xFFE4EDF3, false, 2);
			// The label gets whatever width remains between the card's left padding and the
			// current value, less 5 px.
			int maxLabel = Math.round(right - cw - 5 - x - 9);
			Kit.encaixa(p, q.t("sagaui.cajado.num." + k[i]), x + 9, ly, maxLabel, 0.75f, 0xFF8C9DAC, 0);
		}
	}

	// Os níveis: exercícios à esquerda, exame à direita.

	private static void nivel(Quadro q, Tela tela, CajadoVista.Nivel nv, int x, int y, int w, int h) {
		Pincel p = q.p;
		// Any exam grade above zero marks the level as approved and gives it a gold border.
		// Otherwise an open level is blue and a locked one grey.
		boolean aprovado = nv.exame().grau() > 0;
		int borda = aprovado ? 0xFFEBC568 : nv.aberto() ? 0xFF7FD4FF : 0xFF55636F;
		Kit.cartao(p, x, y, w, h, borda, false);
		if (nv.aberto()) Kit.banho(p, x, y, w, h, borda, 0.08f);

		// Cabeçalho
		GemaPintor.icone(p, x + 13, y + 10, 5.6f, nv.n(), tela.cor(), tela.borda(), aprovado);
		float titw = Kit.encaixa(p, Kit.maiusculas(q.t("sagaui.cajado.nivel", ROMANO[
						Math.max(0, Math.min(3, nv.n()))])), x + 23, y + 6, w / 3, 1f,
				nv.aberto() ? 0xFFFFFFFF : 0xFF8C9DAC, 0);
		// The requirement turns green, with a check mark, once mastery reaches the level's pede
		// value.
		boolean pronto = tela.v().maestria() >= nv.pede();
		String txt = q.t("sagaui.cajado.pede", nv.pede());
		int pw = Math.max(44, Math.min(74, w / 5));
		int by = y + 7;
		int pbx = x + w - pw - 9;
		// The fill is maestria / pede; a pede of zero or less shows a full bar instead of dividing
		// by zero.
		Kit.barra(p, pbx, by, pw, 5, nv.pede() <= 0 ? 1f
				: tela.v().maestria() / (float) nv.pede(), pronto ? 0xFFEBC568 : 0xFF7FD4FF);
		if (pronto) Kit.visto(p, pbx - 7, y + 9.5f, 6, 0xFF92CBA8);
		// The requirement text is right-aligned before the bar. Its width is the gap between the
		// title's end and the bar, minus the check mark space.
		Kit.encaixa(p, txt, pbx - (pronto ? 14 : 6), y + 6.6f,
				Math.round(pbx - 14 - (x + 23 + titw) - 10), 0.8f,
				pronto ? 0xFF92CBA8 : 0xFFE4EDF3, 2);
		// The key "nivel:<n>" in novos marks a recently opened level.
		Long novoNv = tela.novos().get("nivel:" + nv.n());
		if (!nv.aberto()) {
			Kit.cadeado(p, x + 23 + titw + 9, y + 9.5f, 10, 0, 0xFF647686);
		} else if (novoNv != null && !q.reduzido) {
			// Nível recém-aberto: o cadeado se abre e some.
			float t = Kit.limita((q.agora - novoNv) / 900f);
			// Over 900 ms the open padlock fades with alpha 1-t while its animation runs at 1.6
			// times that pace.
			if (t < 1f) p.comAlfa(1f - t, () -> Kit.cadeado(p,
					x + 23 + titw + 9, y + 9.5f, 10, Kit.sai(t * 1.6f), 0xFFEBC568));
		}

		// Corpo: exercícios à esquerda, o exame à direita.
		int ey = y + 18, eh = h - 18 - 5;
		// Exercises take 52% of the inner width. Each gets a third of the body height with 2 px
		// gaps; for example, eh=107 gives itemH = 103/3 = 34.
		int leftW = Math.round((w - 18) * 0.52f);
		int itemH = (eh - 4) / 3;
		for (int i = 0; i < nv.exercicios().size(); i++)
			exercicio(q, tela, nv, nv.exercicios().get(i), x + 7,
					ey + i * (itemH + 2), leftW, itemH);
		exame(q, tela, nv, x + 7 + leftW + GAP, ey,
				w - 14 - leftW - GAP, eh);
	}

	private static void exercicio(Quadro q, Tela tela, CajadoVista.Nivel nv,
								  CajadoVista.Exercicio ex, int x, int y, int w, int h) {
		Pincel p = q.p;
		// The "ex:" prefix is what ficha strips to find the exercise, and it is also the novos key
		// for its completion animation.
		String id = "ex:" + ex.id();
		boolean sel = id.equals(tela.sel());
		boolean hov = q.sobre(x, y, w, h);
		Kit.fundo(p, x, y, w, h, hov || sel);
		if (sel) p.anel(x, y, w, h, 3, SintoniaCores.alfa(0xFF7FD4FF, 0.9f));
		float num = x + 9, numy = y + h / 2f;
		// Exercício recém-feito anima o círculo; os demais aparecem prontos.
		Long novo = tela.novos().get(id);
		// With no timestamp or with reduced motion, t is 1 and the finished state is drawn static.
		// Otherwise t runs from 0 to 1 over 700 ms.
		float t = novo == null || q.reduzido ? 1f : Kit.limita((q.agora - novo) / 700f);
		if (!nv.aberto()) Kit.cadeado(p, num, numy - 0.5f, 8, 0, 0xFF647686);
		else if (ex.feito()) {
			// The spring scale is applied only while animating, so a settled check mark is drawn
			// at scale 1.
			float pop = t < 1f ? Kit.mola(t) : 1f;
			Kit.disco(p, num, numy, 5, 0xFF12301F);
			if (t < 1f) Kit.progresso(p, num, numy, 5, 1.3f,
					Kit.sai(t * 1.5f), 0xFF92CBA8);
			else Kit.anel(p, num, numy, 5, 1.2f, 0xFF92CBA8);
			p.escala(num, numy, pop, () -> Kit.visto(p, num, numy, 6.2f, 0xFF92CBA8));
			// As faíscas saem do centro do círculo.
			Kit.faiscas(p, num, numy, 16, 9, t, 0xFF92CBA8);
		} else {
			Kit.anel(p, num, numy, 5, 1.1f, SintoniaCores.alfa(0xFF7FD4FF, 0.75f));
			p.textoEscala(Integer.toString(ex.n()), num + 0.2f, numy - 2.7f, 0.72f, 0xFFE4EDF3, false, 1);
		}
		// Com altura suficiente, nome e descrição ficam centrados juntos; sem ela, só o nome.
		boolean temNota = !ex.nota().isEmpty();
		// The description is shown only when the entry is at least 28 px tall; shorter entries
		// show the name alone, centred on the circle.
		boolean comDesc = h >= 28;
		int pad = 18;
		// 18 px on the left is reserved for the circle, and on the right 14 px when a note letter
		// is drawn, 4 px otherwise.
		int textW = w - pad - 2 - (temNota ? 14 : 4);
		String desc = comDesc ? q.t("cajado.ex." + tela.v().raca()
				+ "." + ex.id() + ".desc") : "";
		// Example: h=34 gives (34-13)/7.4 = 2.8, so two description lines.
		int descLinhas = Math.max(1, (int) ((h - 13) / 7.4f));
		int descH = comDesc ? Kit.alturaParagrafo(p, desc, textW, descLinhas,
				0.75f) : 0;
		// With a description, the 10 px name line plus descH is centred vertically, with at least
		// 3 px of top margin.
		float topo = comDesc
				? y + Math.max(3, (h - 10 - descH) / 2f)
				: numy - 3.4f;
		Kit.encaixa(p, q.t("cajado.ex." + tela.v().raca()
						+ "." + ex.id() + ".nome"), x + pad, topo + 0, textW,
				comDesc ? 0.92f : 0.85f,
				!nv.aberto() ? 0xFF647686 : hov || sel ? 0xFFFFFFFF
						: ex.feito() ? 0xFFE4EDF3 : 0xFFCAD6E0, 0);
		if (comDesc) Kit.paragrafo(p, desc, x + pad, topo + 9.6f, textW,
				descLinhas, 0.75f, nv.aberto() ? 0xFF8C9DAC : 0xFF5C6C79, false);
		if (temNota) NotaIcone.letra(p, x + w - 8.5f, numy, Math.min(5.4f, h * 0.4f),
				ex.nota());
		// The whole entry is one click zone carrying its "ex:" id.
		q.zona(x, y, w, h, ESCOLHER, id);
	}

	private static void exame(Quadro q, Tela tela, CajadoVista.Nivel nv,
							  int x, int y, int w, int h) {
		Pincel p = q.p;
		String id = "exame:" + nv.n();
		boolean sel = id.equals(tela.sel());
		boolean hov = q.sobre(x, y, w, h);
		CajadoVista.Exame ex = nv.exame();
		Kit.fundo(p, x, y, w, h, hov || sel);
		if (sel) p.anel(x, y, w, h, 3, SintoniaCores.alfa(0xFF7FD4FF, 0.9f));
		// Retrato do chefe à esquerda, com a faixa dos graus embaixo.
		int gH = Math.max(15, Math.min(24, Math.round(h * 0.36f)));
		int bossS = Math.min(h - gH - 9, Math.max(28, Math.round(w * 0.30f)));
		int bx = x + 4, by = y + 4;
		p.plate(bx, by, bossS, bossS, 3, 0xFF0A131B);
		p.gradV(bx + 1, by + 1, bx + bossS - 1, by + bossS - 1, 0x5A7A4FBF, 0x107A4FBF);
		// The portrait body is dimmed to 0.45 when the level itself is locked.
		q.corpos.add(new Quadro.Corpo("bills:" + ex.bills(), bx + 1, by + 1,
				bossS - 2, bossS - 2, nv.aberto() ? 1f : 0.45f));
		// The dark veil over a locked exam's portrait is queued in q.depois rather than painted
		// immediately.
		if (!ex.aberto()) q.depois.add(() -> p.plate(bx + 1, by + 1,
				bossS - 2, bossS - 2, 3, 0x8007101A));

		// Título e descrição ao lado do retrato.
		int textX = x + bossS + 9, textW = x + w - 5 - textX;
		Kit.encaixa(p, Kit.maiusculas(q.t("sagaui.cajado.exame", ROMANO[
						Math.max(0, Math.min(3, nv.n()))])), textX, y + 5, textW - (ex.aberto() ? 0 : 12), 0.75f,
				ex.aberto() ? 0xFF7FD4FF : 0xFF647686, 0);
		if (!ex.aberto()) Kit.cadeado(p, x + w - 9, y + 8, 8, 0, 0xFF647686);
		int usadoD = Kit.paragrafo(p, q.t("cajado.exame." + nv.n() + ".nome"),
				textX, y + 13, textW, 2, 0.90f, nv.aberto() ? 0xFFFFFFFF : 0xFF8C9DAC, false);
		// The description is shown only when at least 20 px remain beside the portrait under the
		// name, at one line per 7 px.
		int sobra = bossS - 13 - usadoD;
		if (sobra >= 20) Kit.paragrafo(p, q.t("cajado.exame." + nv.n() + ".desc"),
				textX, y + 15 + usadoD, textW, sobra / 7, 0.75f,
				nv.aberto() ? 0xFF8C9DAC : 0xFF5C6C79, false);

		// Os quatro graus recebem o mesmo espaço.
		int ry = y + h - gH - 3;
		// Four equal slots with 3 px gaps: (w - 17) / 4 each.
		int gif = (w - 8 - 9) / 4;
		for (int n = 1; n <= 4; n++) {
			int gx = x + 4 + (n - 1) * (gif + 3);
			// A grade plate is filled when the exam grade reaches n; the last argument marks the
			// plate equal to the current grade.
			boolean p2 = ex.grau() >= n;
			// The key "nota:<level>:<grade>" times a 620 ms reveal for a newly earned grade.
			Long novo = tela.novos().get("nota:" + nv.n() + ":" + n);
			NotaIcone.plaquinha(p, gx, ry, gif, gH, n, p2,
					novo == null || q.reduzido ? 1f : Kit.limita((q.agora - novo) / 620f),
					ex.grau() == n);
			// A dica explica o limite de cada grau.
			if (q.sobre(gx, ry, gif, gH))
				q.dica(LimiteTexto.dica(q.t, tela.dados(), nv.n(), n), gx + gif / 2, ry);
		}
		q.zona(x, y, w, h, ESCOLHER, id);
	}

	// A terceira coluna: ficha no alto, capricho da semana e pedido embaixo.

	private static void direita(Quadro q, Tela tela, int x, int y, int w, int h) {
		CajadoVista.CaprichoSemana cap = tela.v().capricho();

		// O capricho cresce com as linhas da descrição; a ficha fica com o resto.
		String oQue = cap.id().isEmpty()
				? "" : q.t("cajado.capricho." + cap.id() + ".desc");
		// The capricho text uses 0.85 on columns taller than 300 and wider than 200, otherwise
		// 0.75. Short columns drop to 0.68 when the text would wrap past three lines.
		float capScale = h > 300 && w > 200 ? 0.85f : 0.75f;
		if (h <= 300 && Kit.quebrar(q.p, oQue, (w - 18) / capScale).size() > 3)
			capScale = 0.68f;
		// At most four description lines are counted; no capricho id means zero lines.
		int capN = oQue.isEmpty() ? 0 : Math.min(4, Kit.quebrar(q.p, oQue,
				(w - 18) / capScale).size());
		// The request card is 62 px on tall columns and 50 px otherwise. The capricho card grows
		// with its lines from a floor of 34, and the detail card takes the rest.
		int pedidoH = h > 300 ? 62 : 50;
		int capiH = Math.max(34, 31 + Math.round(capN * Kit.entrelinha(capScale)));
		int mestreH = h - pedidoH - capiH - GAP * 2;

		ficha(q, tela, x, y, w, mestreH);
		capricho(q, tela, x, y + mestreH + GAP, w, capiH, oQue, capN, capScale);
		pedido(q, tela, x, y + mestreH + capiH + GAP * 2, w, pedidoH);
	}

	// Ficha da linha selecionada (ou da sugestão): um exercício ou um exame.
	private static void ficha(Quadro q, Tela tela, int x, int y, int w, int h) {
		Pincel p = q.p;
		// With nothing selected, the view's suggestion decides what is detailed.
		String s = tela.sel() == null || tela.sel().isEmpty() ? tela.v().sugestao() : tela.sel();
		boolean exame = s.startsWith("exame:");
		Kit.cartao(p, x, y, w, h, 0xFF7FD4FF, false);
		Kit.banho(p, x, y, w, h, 0xFF7FD4FF, 0.07f);
		// The id is the text after the first colon. Its first character is read as the level digit
		// and clamped to 1..3; for example, "exame:2" gives level 2.
		String id = s.substring(s.indexOf(':') + 1);
		int nvNum = Math.max(1, Math.min(3, id.isEmpty() ? 1 : id.charAt(0) - '0'));
		CajadoVista.Nivel nv = tela.v().nivelDe(nvNum);
		// When the level or the exercise is not found, only the empty card background is left.
		if (nv == null) return;
		CajadoVista.Exercicio detalhe = null;
		String titulo, nome, desc; boolean aberta;
		if (exame) {
			titulo = q.t("sagaui.cajado.exame", ROMANO[nvNum]);
			nome = q.t("cajado.exame." + nvNum + ".nome");
			desc = q.t("cajado.exame." + nvNum + ".desc");
			aberta = nv.exame().aberto();
		} else {
			for (CajadoVista.Exercicio e : nv.exercicios()) if (e.id().equals(id)) detalhe = e;
			if (detalhe == null) return;
			titulo = q.t("sagaui.cajado.exercicio", detalhe.n(), ROMANO[nvNum]);
			nome = q.t("cajado.ex." + tela.v().raca() + "." + detalhe.id() + ".nome");
			desc = q.t("cajado.ex." + tela.v().raca() + "." + detalhe.id() + ".desc");
			aberta = nv.aberto();
		}
		int tx = x + 9, tw = w - 18, ty = y + 7;
		float h1 = Kit.encaixa(p, Kit.maiusculas(titulo), tx, ty, tw,
				0.75f, 0xFF7FD4FF, 0);
		String marca = marca(q, tela, nv, id, exame);
		// The mark is drawn beside the title only for open exams. When it is too wide and the exam
		// is graded, it shrinks to the note plus the best time.
		if (exame && aberta && !marca.isEmpty()) {
			// Se a marca não couber ao lado do título, fica só a nota e o melhor tempo.
			int maxMarca = Math.round(tw - h1 - 8);
			if (p.largura(marca) * 0.7f > maxMarca && nv.exame().grau() > 0) {
				marca = q.t("cajado.nota." + nv.exame().nota());
				if (nv.exame().melhorMs() > 0)
					marca += " · " + Numeros.tempo(q.t, nv.exame().melhorMs());
			}
			Kit.encaixa(p, marca, tx + tw, ty, maxMarca,
					0.75f, 0xFFEBC568, 2);
		}
		// y2 is the first line below the name, which may use up to two lines.
		int y2 = ty + 9 + (Kit.paragrafo(p, nome, tx, ty + 9, tw, 2,
				1f, 0xFFFFFFFF, false) + 2);
		// Enquanto algo falta para abrir, a lista do que falta ocupa o rodapé da ficha.
		List<FaltaPintor.Falta> faltas = falta(q, tela, nv, exame);
		// While the level or exam is still locked, the missing-items list fills the bottom. The
		// description takes the space above it, and no buttons are drawn.
		if (!faltas.isEmpty()) {
			float usado = FaltaPintor.desenhar(q, tx, y + h - 5, tw, faltas, 3);
			Kit.paragrafo(p, desc, tx, y2, tw,
					Math.max(1, (int) ((usado - 3 - y2) / 8.2f)),
					0.85f, SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.4f), true);
			return;
		}

		int botaoH = 15;
		// ys starts at the bottom button row and moves upward as rows and texts are stacked.
		int ys = y + h - botaoH - 6;
		if (exame) {
			// The exam layout puts a full-width enter button above a row with a capricho button on
			// the left half and three round buttons on the right.
			int edw = (tw - 4) / 2;
			boolean pode = aberta && !tela.ocupado();
			Kit.botaoForte(q, tx, ys - botaoH - 4, tw, botaoH, q.t("sagaui.cajado.entrar"),
					0xFF7FD4FF, pode);
			if (pode) q.zona(tx, ys - botaoH - 4, tw, botaoH, EXAME, Integer.toString(nvNum));
			else if (q.sobre(tx, ys - botaoH - 4, tw, botaoH))
				q.dica(q.t("sagaui.aguarde"), tx + tw / 2, ys - botaoH - 4);
			// O capricho só vale com um capricho ativo e o exame já aprovado.
			boolean temCap = !tela.v().capricho().id().isEmpty();
			// The capricho button is enabled only when entry is allowed, a capricho is active and
			// the exam already has a grade. Otherwise its hint names which condition failed.
			boolean podeCap = pode && temCap && nv.exame().grau() > 0;
			Kit.botao(p, tx, ys, edw, botaoH, q.t("sagaui.cajado.com_capricho"),
					q.sobre(tx, ys, edw, botaoH), 0xFFC79BFF, podeCap);
			if (podeCap) q.zona(tx, ys, edw, botaoH, EXAME, nvNum + ".capricho");
			else if (q.sobre(tx, ys, edw, botaoH)) q.dica(q.t(
					!pode ? "sagaui.aguarde" : temCap ? "sagaui.cajado.capricho.trava"
							: "sagaui.cajado.capricho.nenhum_agora"), tx + edw / 2, ys);
			// Example: tw=252 gives edw=124 and three round buttons of (252-124-4-6)/3 = 39 px, 3
			// px apart.
			int rx = tx + edw + 4, rwEach = (tw - edw - 4 - 6) / 3;
			for (int n = 1; n <= 3; n++) {
				int rex = rx + (n - 1) * (rwEach + 3);
				Kit.botao(p, rex, ys, rwEach, botaoH, q.t("sagaui.cajado.r", n),
						q.sobre(rex, ys, rwEach, botaoH), 0xFFEBC568, pode);
				if (pode) q.zona(rex, ys, rwEach, botaoH, RODADA,
						nvNum + "." + n);
				if (q.sobre(rex, ys, rwEach, botaoH)) q.dica(q.t(
						"sagaui.cajado.rodada.dica", n) + "\n" + TreinoTextos.rodada(q.t,
						tela.v().raca(), nvNum, n)
						+ (TreinoTextos.comRaca(q.t, tela.v().raca(), nvNum, n) ? ""
						: estadoAlto(q, tela, "\n")), rex + rwEach / 2, ys);
			}
			// Moves ys above both button rows and an 8 px gap.
			ys -= botaoH + 8;
		} else {
			boolean pode = aberta && !tela.ocupado();
			Kit.botaoForte(q, tx, ys, tw, botaoH, q.t("sagaui.cajado.entrar"),
					0xFF7FD4FF, pode);
			// The exercise action carries the id with underscores replaced by dots.
			if (pode) q.zona(tx, ys, tw, botaoH, EXERCICIO, id.replace('_', '.'));
			else if (q.sobre(tx, ys, tw, botaoH))
				q.dica(q.t("sagaui.aguarde"), tx + tw / 2, ys);
			ys -= 4;
		}
		// A marca do exercício fica logo acima do botão.
		if (!exame && !marca.isEmpty()) {
			ys -= 9;
			Kit.encaixa(p, marca, tx, ys, tw, 0.78f, 0xFFEBC568, 0);
			ys -= 3;
		}
		if (exame) {
			// Acima dos botões: estado alto e limite para o próximo grau; a descrição fica
			// com o espaço que sobra.
			int nota = LimiteTexto.alvo(nv.exame().grau());
			String estado = estadoAlto(q, tela, "");
			// The limit text is shown only with save data and only below the top grade of 4.
			String limite = tela.dados() != null && nv.exame().grau() < 4
					? LimiteTexto.de(q.t, tela.dados().limite(nvNum, nota)) : "";
			if (!limite.isEmpty()) limite = q.t("sagaui.limite.para",
					q.t("cajado.nota." + CajadoVista.NOTAS[nota - 1]), limite);
			int espacoDesc = ys - y2;
			float descScale = 0.68f;
			boolean estadoVisivel = false;
			// Tenta primeiro com o estado alto, reduzindo a fonte; se não couber, ele sai.
			busca:
			for (boolean comEstado : estado.isEmpty() ? new boolean[]{false} : new boolean[]{true, false})
				for (float sc : new float[]{0.85f, 0.78f, 0.72f, 0.68f}) {
					float caixas = bloco(p, desc, tw, sc) + bloco(p, limite, tw, Math.min(sc, 0.78f))
							+ (comEstado ? bloco(p, estado, tw, Math.min(sc, 0.75f)) : 0);
					if (caixas <= espacoDesc) { descScale = sc; estadoVisivel = comEstado; break busca; }
				}
			// Sobre a descrição, o estado alto aparece como dica.
			if (q.sobre(tx, y2, tw, espacoDesc)) q.dica(estado, tx + tw / 2, y2);
			if (estadoVisivel) {
				float st = Math.min(descScale, 0.75f);
				// The high-state and limit blocks are stacked upward from ys, each at most a set
				// size, and the description fills down to the new ys.
				ys -= Math.round(bloco(p, estado, tw, st));
				Kit.paragrafo(p, estado, tx, ys + 1, tw, 3, st,
						SintoniaCores.mix(0xFF8C9DAC, 0xFF7FD4FF, 0.5f), true);
			}
			if (!limite.isEmpty()) {
				float st = Math.min(descScale, 0.78f);
				ys -= Math.round(bloco(p, limite, tw, st));
				Kit.paragrafo(p, limite, tx, ys + 1, tw, 4, st,
						SintoniaCores.mix(0xFFE4EDF3, NotaIcone.cor(nota), 0.45f), true);
			}
			// Description lines are derived from the remaining height divided by the line height
			// at the chosen scale, with at least one line.
			int usadoDesc = Kit.paragrafo(p, desc, tx, y2, tw,
					Math.max(1, Math.round((ys - y2 + 1.6f) / Kit.entrelinha(descScale))),
					descScale, SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.55f), true);
			// As rodadas só entram quando cabem entre a descrição e o limite.
			if (ys - (y2 + usadoDesc) >= 96) rodadas(q, tela.v().raca(), nvNum, aberta,
					tx, y2 + usadoDesc + 9, tw, ys);
		} else {
			Kit.paragrafo(p, desc, tx, y2, tw, Math.max(1, (int) ((ys - y2) / 8.2f)),
					0.85f, SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.55f), true);
		}
	}

	private static float bloco(Pincel p, String s, int w, float sc) {
		// Block height is wrapped lines times line height plus 1.6 px of spacing; an empty text
		// takes no space.
		return s.isEmpty() ? 0 : Kit.quebrar(p, s, w / sc).size()
				* Kit.entrelinha(sc) + 1.6f;
	}

	private static void rodadas(Quadro q, String raca, int n, boolean aberta, int x, int y, int w, int limite) {
		Pincel p = q.p;
		Kit.secao(p, q.t("sagaui.cajado.rodadas"), x, y, w, 0xFFEBC568);
		y += 13;
		// Each round row gets a third of the space below the section header, capped at 44 px, with
		// one text line per 8 px.
		int alto = Math.min(44, (limite - y - 4) / 3);
		for (int r = 1; r <= 3; r++) {
			int yy = y + (r - 1) * alto;
			Kit.disco(p, x + 7, yy + 7, 6, 0xFF1B2D3C);
			Kit.anel(p, x + 7, yy + 7, 6, 1f, SintoniaCores.alfa(0xFFEBC568, 0.8f));
			p.textoEscala(Integer.toString(r), x + 7.2f, yy + 4.2f, 0.78f, 0xFFFFFFFF, false, 1);
			Kit.paragrafo(p, TreinoTextos.rodada(q.t, raca, n, r), x + 18, yy + 2,
					w - 18, (alto - 2) / 8, 0.85f, aberta ? 0xFFE4EDF3 : 0xFF8C9DAC, true);
		}
	}

	// Texto do estado alto da raça, com o prefixo dado; vazio quando a raça não tem um.
	private static String estadoAlto(Quadro q, Tela tela, String prefixo) {
		// The result is blank when the name lookup comes back blank, so callers can test isEmpty
		// to leave the line out.
		String nome = q.ou("patamar2." + tela.v().raca() + ".estado_alto", "");
		return nome.isEmpty() ? "" : prefixo + q.t("sagaui.cajado.estado_alto", nome);
	}

	static List<FaltaPintor.Falta> falta(Quadro q, Tela tela,
										 CajadoVista.Nivel nv, boolean exame) {
		List<FaltaPintor.Falta> fs = new ArrayList<>(3);
		// Returns an empty list once the target (the exam or the level) is open, which ficha uses
		// as its cue to draw buttons.
		if (exame ? nv.exame().aberto() : nv.aberto()) return fs;
		// A locked level first requires the previous level's exam; the numeral is clamped so level
		// 1 still indexes the table.
		if (!nv.aberto()) fs.add(new FaltaPintor.Falta(q.t("sagaui.falta.exame",
				ROMANO[Math.max(1, nv.n() - 1)]), false, Ir.exame(nv.n() - 1)));
		if (exame) {
			String destino = "cajado";
			// The exercises entry links to the first unfinished exercise, or to "cajado" when all
			// are done.
			for (CajadoVista.Exercicio e : nv.exercicios()) if (!e.feito()) {
				destino = Ir.exercicio(e.id());
				break;
			}
			fs.add(new FaltaPintor.Falta(q.t("sagaui.falta.exercicios",
					nv.feitos(), nv.exercicios().size()),
					nv.feitos() >= nv.exercicios().size(), destino));
			// The shown mastery is capped at pede, so the count never reads above its target.
			fs.add(new FaltaPintor.Falta(q.t("sagaui.falta.maestria",
					Math.min(tela.v().maestria(), nv.pede()), nv.pede()),
					tela.v().maestria() >= nv.pede(), "formas:proezas"));
		}
		return fs;
	}

	private static String marca(Quadro q, Tela tela, CajadoVista.Nivel nv, String id, boolean exame) {
		// For exams, a graded one shows its note (with the best time when one exists), a locked
		// one its requirement, and an open ungraded one its failure count. An exercise shows its
		// note and best time, plain done text, or its attempts; an unknown id yields an empty
		// mark.
		if (exame) {
			CajadoVista.Exame ex = nv.exame();
			if (ex.grau() > 0) return ex.melhorMs() > 0
					? q.t("sagaui.cajado.melhor_exame", q.t("cajado.nota." + ex.nota()), Numeros.tempo(q.t, ex.melhorMs()))
					: q.t("cajado.nota." + ex.nota());
			if (!ex.aberto()) return q.t("sagaui.cajado.exame.pede", nv.feitos(), nv.pede());
			return ex.falhas() > 0 ? q.t("sagaui.cajado.tentativas", ex.falhas()) : "";
		}
		for (CajadoVista.Exercicio e : nv.exercicios()) if (e.id().equals(id)) {
			if (e.feito()) return e.nota().isEmpty() ? q.t("sagaui.cajado.feito")
					: q.t("sagaui.cajado.melhor_ex", e.nota(), Numeros.num(q.t, e.melhorS()));
			return e.tentativas() > 0 ? q.t("sagaui.cajado.tentativas", e.tentativas()) : "";
		}
		return "";
	}

	private static void capricho(Quadro q, Tela tela, int x, int y, int w, int h,
								 String desc, int descLinhas, float descScale) {
		Pincel p = q.p;
		CajadoVista.CaprichoSemana cap = tela.v().capricho();
		int cor = 0xFFC79BFF;
		Kit.cartao(p, x, y, w, h, cor, q.sobre(x, y, w, h));
		Kit.banho(p, x, y, w, h, cor, 0.08f);
		Kit.encaixa(p, Kit.maiusculas(q.t("sagaui.cajado.capricho")), x + 9, y + 6,
				w - 60, 0.75f, cor, 0);
		if (cap.id().isEmpty()) {
			Kit.encaixa(p, q.t("sagaui.cajado.capricho.nenhum"), x + 9, y + 17,
					w - 18, 0.9f, 0xFF8C9DAC, 0);
			return;
		}
		// Prazo até a virada do capricho, no canto direito.
		long falta = Math.max(0L, cap.viraEm() - tela.epochMs());
		if (cap.viraEm() > 0) {
			String prazo = prazo(q, falta);
			float pw = p.largura(prazo) * 0.75f;
			p.textoEscala(prazo, x + w - 9, y + 6, 0.75f, 0xFF8C9DAC, false, 2);
			Kit.relogioIcone(p, x + w - 9 - pw - 6, y + 8.6f, 3.2f, 0xFF8C9DAC);
		}
		CaprichoIcone.desenhar(p, cap.id(), x + 15, y + 19, 6.2f, cor);
		Kit.encaixa(p, q.t("cajado.capricho." + cap.id() + ".nome"), x + 26, y + 15,
				w - 35, 1f, 0xFFFFFFFF, 0);
		Kit.paragrafo(p, desc, x + 9, y + 27, w - 18,
				Math.max(1, descLinhas), descScale, 0xFF8C9DAC, true);
	}

	private static void pedido(Quadro q, Tela tela, int x, int y, int w, int h) {
		Pincel p = q.p;
		CajadoVista.Pedido pedido = tela.v().pedido();
		int cor = 0xFFEBC568;
		Kit.cartao(p, x, y, w, h, cor, false);
		Kit.banho(p, x, y, w, h, cor, 0.07f);
		// The star counter is drawn first so its returned width can be kept clear of the title.
		int estrelasW = estrelas(q, tela.dados(), x + w - 9, y + 6);
		Kit.encaixa(p, Kit.maiusculas(q.t("sagaui.cajado.pedido")), x + 9, y + 6,
				w - 24 - estrelasW, 0.75f, cor, 0);
		if (pedido.id().isEmpty()) {
			Kit.encaixa(p, q.t("sagaui.cajado.pedido.nenhum"), x + 9, y + 18,
					w - 18, 0.9f, 0xFF8C9DAC, 0);
			return;
		}
		// The request text gets one line per 8 px of the height left between the title and the
		// footer.
		int descH = h - 15 - 12;
		Kit.paragrafo(p, q.ou("cajado.pedido." + pedido.id(), pedido.id()),
				x + 9, y + 15, w - 18, descH / 8, 0.8f, 0xFFE4EDF3, true);
		// Rodapé da direita para a esquerda: estrelas, andamento e a barra no que sobra.
		float rx = x + w - 9;
		if (pedido.estrelas() > 0) {
			String e = "+" + pedido.estrelas();
			estrela(p, rx - 4, y + h - 7.6f, 4.2f, pedido.feito() ? 0xFF647686 : 0xFFEBC568);
			p.textoEscala(e, rx - 10, y + h - 10.8f, 0.8f, pedido.feito() ? 0xFF8C9DAC
					: 0xFFEBC568, false, 2);
			rx -= 14 + p.largura(e) * 0.8f;
		}
		float right;
		if (pedido.feito()) {
			Kit.visto(p, rx - 5, y + h - 8, 7, 0xFF92CBA8);
			right = rx - 14;
		} else {
			String n = q.t("sagaui.de", pedido.feitos(), pedido.n());
			p.textoEscala(n, rx, y + h - 10.6f, 0.75f, 0xFFE4EDF3, false, 2);
			right = rx - (p.largura(n) * 0.75f + 5);
		}
		// The bar fill is done / n; it stays empty when n is zero or less.
		Kit.barra(p, x + 9, y + h - 10, Math.round(right) - x - 9,
				5, pedido.n() <= 0 ? 0 : pedido.feitos() / (float) pedido.n(),
				pedido.feito() ? 0xFF92CBA8 : 0xFFEBC568);
	}

	/** Total de estrelas alinhado à direita, clicável. Devolve a largura usada, ou 0 sem dados. */
	public static int estrelas(Quadro q, SagaEstado d, int rightX, int y) {
		// Returns 0 and draws nothing without save data or with a negative star count. The total
		// adds the reprise stars.
		if (d == null || d.estrelas() < 0) return 0;
		int total = d.estrelas() + d.reprise().estrelas();
		String s = Integer.toString(total);
		// The card is as wide as the text at scale 0.85 plus 12 px; the returned width adds 4 px
		// of spacing.
		int cardW = Math.round(q.p.largura(s) * 0.85f) + 12;
		estrela(q.p, rightX - cardW + 4, y + 3, 4.4f, 0xFFEBC568);
		q.p.textoEscala(s, rightX, y, 0.85f, 0xFFFFFFFF, false, 2);
		if (q.sobre(rightX - cardW - 3, y - 3, cardW + 6, 13))
			q.dica(q.t("sagaui.cajado.estrelas.dica", total), rightX - cardW / 2, y - 2);
		q.zona(rightX - cardW - 3, y - 3, cardW + 6, 13, "saga_ir", Ir.como("cajado.estrelas"));
		return cardW + 4;
	}

	public static void estrela(Pincel p, float cx, float cy, float raio, int cor) {
		// Ten points alternate between the full radius and 45% of it, starting straight up at
		// -PI/2 and stepping 36 degrees.
		float[] xs = new float[10];
		float[] ys = new float[10];
		for (int i = 0; i < 10; i++) {
			double ang = -Math.PI / 2 + i * Math.PI / 5;
			float r = (i & 1) == 0 ? raio : raio * 0.45f;
			xs[i] = cx + (float) Math.cos(ang) * r;
			ys[i] = cy + (float) Math.sin(ang) * r;
		}
		// Five quads each run from the centre through inner, outer and inner points. The ones at i
		// = 2 and 6 are lightened, so alternate points are shaded.
		for (int i = 0; i < 10; i += 2) {
			int a = (i + 9) % 10;
			int b = (i + 1) % 10;
			p.quad(cx, cy, xs[a], ys[a], xs[i], ys[i], xs[b], ys[b],
					(i & 2) == 0 ? cor : SintoniaCores.clarear(cor, 0.14f));
		}
	}

	public static String prazo(Quadro q, long ms) {
		// Example: 90,061,000 ms is 1501 minutes, which is 25 hours, which is 1 day, and shows as
		// 1 day 1 hour. Anything under a minute shows 1 minute.
		long min = Math.max(0, ms) / 60000L;
		long h = min / 60, d = h / 24;
		if (d > 0) return q.t("sagaui.prazo.dh", d, h % 24);
		if (h > 0) return q.t("sagaui.prazo.hm", h, min % 60);
		return q.t("sagaui.prazo.m", Math.max(1, min));
	}

}
