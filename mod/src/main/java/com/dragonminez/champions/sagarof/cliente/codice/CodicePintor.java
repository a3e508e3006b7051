package com.dragonminez.champions.sagarof.cliente.codice;

import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Progresso;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoPintor;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;
import com.dragonminez.champions.sintonia.cliente.cajado.NotaIcone;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * The codex body: the "recordes" section (the grade and best time of each staff level) and the
 * "reprise" section (the saga bosses, in cards of up to three columns, with their stars, record
 * and a challenge button). The old layout also draws its own two tabs ("cod_aba").
 */
public final class CodicePintor {

	/** Click zone of a tab in the old layout; the argument is the section id. */
	public static final String ABA = "cod_aba";
	/** Click zone of a boss's challenge button; the argument is the boss index in the list. */
	public static final String DESAFIAR = "cod_desafiar";

	/** Height of one reprise row (card 40 px plus 6 px gap). */
	static final int LINHA = 46;
	/** Card width before columns are counted, and the gap between columns. */
	static final int CARTAO = 320;
	static final int ESPACO = 10;
	/** Height of the reprise header: the star total; a closed reprise adds its notice. */
	static final int CABECALHO = 24;
	static final int AVISO = 30;
	/** Top of the content in the old layout: header 52, tabs 26, gap 10. */
	static final int TOPO_VELHO = 88;
	/** Footer kept free at the bottom (40) plus 2 px. */
	static final int RODAPE = 42;
	/** Width of the whole body: never wider than 1040, with 18 px on each side. */
	static final int MAXIMO = 1040;

	/** What one frame of the codex shows. */
	public record Tela(String aba, CajadoVista cajado, RepriseVista reprise, int cor, int borda, long ms,
					   int rolagem, boolean ocupado, SagaEstado estado, Progresso progresso) {
	}

	private CodicePintor() {
	}

	/** Columns of reprise cards that fit in a screen this wide: 1 to 3. */
	static int colunas(int largura) {
		int util = Math.min(largura - 36, MAXIMO);
		return Math.max(1, Math.min(3, (util + ESPACO) / (CARTAO + ESPACO)));
	}

	/** Rows the reprise list needs for {@code n} bosses on a screen this wide. Example: 7 bosses in 3 columns, 3 rows. */
	public static int linhas(int largura, int n) {
		if (n <= 0) return 0;
		int c = colunas(largura);
		return (n + c - 1) / c;
	}

	/** Rows that fit on a screen this tall in the old layout. */
	public static int linhasVisiveis(int altura, boolean aberta) {
		return linhasVisiveis(TOPO_VELHO, altura - RODAPE, aberta);
	}

	/** Rows that fit between {@code y0} and {@code fim}; a closed reprise loses the notice's height. */
	public static int linhasVisiveis(int y0, int fim, boolean aberta) {
		int livre = fim - y0 - CABECALHO - (aberta ? 0 : AVISO);
		return Math.max(0, livre / LINHA);
	}

	/** Old layout: tabs, then the open section under them. */
	public static void desenhar(Quadro q, Tela tela) {
		abas(q, tela);
		desenhar(q, tela, TOPO_VELHO, q.H - RODAPE, true);
	}

	/** The open section between {@code y0} and {@code fim}; {@code comAbas} is unused by the body itself. */
	public static void desenhar(Quadro q, Tela tela, int y0, int fim, boolean comAbas) {
		int largura = Math.min(q.W - 36, MAXIMO);
		int x0 = (q.W - largura) / 2;
		if ("reprise".equals(tela.aba())) {
			reprise(q, tela, x0, y0, largura, fim);
		} else {
			recordes(q, tela, x0, y0, largura, fim);
		}
	}

	private static void abas(Quadro q, Tela tela) {
		Pincel p = q.p;
		String[] ids = {"recordes", "reprise"};
		String[] nomes = {q.t("sagaui.codice.aba.recordes"), q.t("sagaui.codice.aba.reprise")};
		int w = 150;
		int x = (q.W - (w * 2 + 6)) / 2;
		int y = 54;
		for (int i = 0; i < 2; i++) {
			int bx = x + i * (w + 6);
			boolean sel = ids[i].equals(tela.aba());
			boolean sobre = !sel && q.sobre(bx, y, w, 26);
			p.plate(bx, y, w, 26, 5, sel ? SintoniaCores.mix(0xF0142230, tela.cor(), 0.24F) : sobre ? 0xF02B4253 : 0xE0111C27);
			p.fill(bx + 4, y + 24, bx + w - 4, y + 25, SintoniaCores.alfa(tela.cor(), sel ? 1.0F : 0.3F));
			Kit.encaixa(p, Kit.maiusculas(nomes[i]), bx + w / 2.0F, y + 9, w - 12, sel ? 0xFFFFFFFF : Kit.TEXTO, 1);
			if (!sel) q.zona(bx, y, w, 26, ABA, ids[i]);
		}
	}

	private static void recordes(Quadro q, Tela tela, int x0, int y0, int largura, int fim) {
		Pincel p = q.p;
		CajadoVista c = tela.cajado();
		if (!c.ativo() || c.niveis().isEmpty()) {
			Kit.encaixa(p, q.t("sagaui.codice.recordes.vazio"), x0 + largura / 2.0F, y0 + 20, largura, Kit.MUDO, 1);
			return;
		}
		int y = y0;
		for (CajadoVista.Nivel n : c.niveis()) {
			if (y + 34 > fim) break;
			boolean aberto = n.aberto();
			p.plate(x0, y, largura, 30, 4, aberto ? Kit.PLACA : 0xC0101820);
			p.fill(x0 + 3, y + 4, x0 + 5, y + 26, SintoniaCores.alfa(tela.borda(), aberto ? 1.0F : 0.35F));
			Kit.encaixa(p, q.t("sagaui.codice.recordes.nivel", n.n()), x0 + 14, y + 6, 120, aberto ? Kit.TEXTO : Kit.APAGADO, 0);
			Kit.encaixa(p, q.t("sagaui.codice.recordes.feitos", n.feitos(), n.exercicios().size()), x0 + 14, y + 17, 120, 0.8F, Kit.MUDO, 0);
			CajadoVista.Exame e = n.exame();
			int grau = e == null ? 0 : e.grau();
			NotaIcone.comida(p, x0 + largura - 150, y + 15, 7.0F, Math.max(1, Math.min(4, grau)), grau > 0);
			String recorde = e == null || e.melhorMs() <= 0 ? "—" : Kit.relogio(e.melhorMs());
			Kit.encaixa(p, recorde, x0 + largura - 14, y + 11, 120, grau > 0 ? NotaIcone.cor(grau) : Kit.MUDO, 2);
			y += 34;
		}
	}

	private static void reprise(Quadro q, Tela tela, int x0, int y0, int largura, int fim) {
		Pincel p = q.p;
		RepriseVista r = tela.reprise();
		int y = y0;
		Kit.encaixa(p, q.t("sagaui.codice.reprise.estrelas", r.estrelas(), r.total()), x0, y + 6, largura / 2, Kit.OURO, 0);
		CajadoPintor.estrela(p, x0 + largura - 10, y + 10, 6.0F, r.estrelas() > 0 ? Kit.OURO : Kit.APAGADO);
		y += CABECALHO;
		if (!r.aberta()) {
			p.plate(x0, y, largura, AVISO - 6, 4, 0xC0101820);
			Kit.cadeado(p, x0 + 14, y + 12, 7.0F, 0.0F, Kit.APAGADO);
			Kit.encaixa(p, q.t("rof.lutas.reprise.recusa.reprise_fechada"), x0 + 28, y + 8, largura - 36, Kit.MUDO, 0);
			y += AVISO;
		}
		int colunas = colunas(q.W);
		int w = (largura - ESPACO * (colunas - 1)) / colunas;
		int visiveis = linhasVisiveis(y0, fim, r.aberta());
		for (int i = tela.rolagem() * colunas; i < r.chefes().size(); i++) {
			int linha = i / colunas - tela.rolagem();
			if (linha >= visiveis) break;
			int bx = x0 + (i % colunas) * (w + ESPACO);
			int by = y + linha * LINHA;
			chefe(q, tela, r, r.chefes().get(i), i, bx, by, w);
		}
	}

	private static void chefe(Quadro q, Tela tela, RepriseVista r, RepriseVista.Chefe c, int indice, int x, int y, int w) {
		Pincel p = q.p;
		boolean pode = r.aberta() && r.ativo() && c.vencido();
		p.plate(x, y, w, LINHA - 6, 4, q.sobre(x, y, w, LINHA - 6) ? Kit.PLACA_SOBRE : Kit.PLACA);
		String nome = q.ou("sagaui.codice.reprise.chefe." + c.curto(), c.curto());
		Kit.encaixa(p, nome, x + 10, y + 6, w - 110, c.vencido() ? Kit.TEXTO : Kit.APAGADO, 0);
		String recorde = c.recordeMs() > 0 ? Kit.relogio(c.recordeMs()) : "—";
		Kit.encaixa(p, recorde, x + 10, y + 21, w - 110, 0.8F, Kit.MUDO, 0);
		for (int s = 1; s <= 3; s++) {
			CajadoPintor.estrela(p, x + w - 100 + s * 12, y + 11, 5.0F, c.estrela(s) ? Kit.OURO : Kit.APAGADO);
		}
		int bw = 48, bh = 16, bx = x + w - bw - 6, by = y + LINHA - 6 - bh - 4;
		boolean ativo = pode && !tela.ocupado();
		Kit.botao(p, bx, by, bw, bh, q.t("sagaui.codice.reprise.desafiar"), ativo && q.sobre(bx, by, bw, bh), ativo ? tela.cor() : Kit.APAGADO, ativo);
		if (ativo) q.zona(bx, by, bw, bh, DESAFIAR, Integer.toString(indice));
	}
}
