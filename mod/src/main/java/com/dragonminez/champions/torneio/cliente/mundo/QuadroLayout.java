/*
 * Computes the rectangles, as {x, y, w, h} in face units, for the bracket board and the hall
 * plaque. `quadroPara` picks one of the board types and fills a `Quadro`. Every type shares the
 * header, phase, footer and bracket area from `base`. Group and battery boards lay out a 3-column
 * grid of boxes and, when it overflows, show one page at a time, rotating every `PAGINA_MS` by
 * wall-clock time. The double bracket tries several collapse settings through `ChaveDuplaLayout`.
 */
package com.dragonminez.champions.torneio.cliente.mundo;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.tela.ChaveDuplaLayout;
import com.dragonminez.champions.torneio.cliente.tela.ChaveLayout;
import com.dragonminez.champions.torneio.comum.BateriaVista;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.GrupoVista;

import java.util.ArrayList;
import java.util.List;

public final class QuadroLayout {

    /**
     * Layout units per block; `FaceBloco` multiplies face size by this and scales the pose by its
     * inverse.
     */
    public static final int UNI = 120;

    public static final int PW_MIN = 44;

    public static final int Q_VAZIO = 0;
    public static final int Q_SIMPLES = 1;
    public static final int Q_DUPLA = 2;
    public static final int Q_GRUPOS = 3;
    public static final int Q_BATERIAS = 4;

    /**
     * Time each page stays shown on paginated boards.
     */
    public static final long PAGINA_MS = 6000L;

    /**
     * `LINHA` is a row height, `TITULO` a header height, `GAP` the space between grid boxes.
     */
    public static final int LINHA = 10;
    public static final int TITULO = 11;
    public static final int GAP = 5;

    private QuadroLayout() {}

    /**
     * Number of leading rounds to collapse on the single bracket; for example, 5 rounds gives 2,
     * and 3 or fewer gives 0.
     */
    public static int recolherQuadro(int rodadas) {
        return Math.max(0, rodadas - 3);
    }

    public static final class Quadro {
        public int W, H;

        public int[] titulo;

        public int[] fase;

        public int[] chaveArea;

        public int[] rodape;

        public ChaveLayout.Resultado chave;

        public int tipo = Q_SIMPLES;

        public ChaveDuplaLayout.Resultado dupla;

        /**
         * Indexes into the group or battery list being shown; `caixas` holds the matching
         * rectangle at each position.
         */
        public int[] itens = {};

        public int[][] caixas = {};

        public int pagina;
        public int paginas = 1;

        /**
         * Square beside the decisive battery, set only in that case.
         */
        public int[] cinturao;
    }

    public static final class Placa {
        public int W, H;

        public int[] titulo;

        public int[] lista;

        public int linha;

        public int linhas;
    }

    /**
     * With W=360 the title runs from x=4 to 216 and the phase from 216 to 356. With H=240 the
     * footer starts at y=229 and the bracket area spans y=14 with height 213.
     */
    private static Quadro base(int W, int H) {
        Quadro q = new Quadro();
        q.W = W;
        q.H = H;
        q.titulo = new int[] { 4, 3, W * 60 / 100 - 4, TITULO - 2 };
        q.fase = new int[] { W * 60 / 100, 3, W * 40 / 100 - 4, TITULO - 2 };
        q.rodape = new int[] { 4, H - TITULO, W - 8, TITULO - 2 };

        q.chaveArea = new int[] { 3, TITULO + 3, W - 6, H - (TITULO + 3) - TITULO - 2 };
        return q;
    }

    public static Quadro quadro(int W, int H, int rodadas, ChaveLayout.Medida L) {
        Quadro q = base(W, H);
        ChaveLayout.Entrada e = new ChaveLayout.Entrada();
        e.largura = L;
        e.area = q.chaveArea;
        e.rodadas = rodadas;
        e.recolherAte = recolherQuadro(rodadas);
        e.unica = true;
        e.pwMin = PW_MIN;
        q.chave = ChaveLayout.calcular(e);
        return q;
    }

    /**
     * A null index gives an empty board sized as a 3-round bracket. Otherwise the checks run in
     * order: double bracket, then groups, then batteries, then the single bracket.
     */
    public static Quadro quadroPara(int W, int H, ChaveIndice c, ChaveLayout.Medida L, long agoraMs) {
        if (c == null || c.vista == null) {
            Quadro q = quadro(W, H, 3, L);
            q.tipo = Q_VAZIO;
            return q;
        }
        byte t = c.vista.tipoChave();
        boolean temDupla = t == 1 || c.temSecao((byte) 1);
        if (temDupla) return dupla(W, H, c, L);
        boolean temGrupos = t == 2 || !c.vista.grupos().isEmpty();
        // Groups win only while `gruposRolando` holds; otherwise the board falls through to
        // batteries or the single bracket.
        if (temGrupos && gruposRolando(c)) return grupos(W, H, c, agoraMs);
        boolean temBaterias = t == 4 || !c.vista.baterias().isEmpty();
        if (temBaterias) return baterias(W, H, c, agoraMs);
        Quadro q = quadro(W, H, c.rodadas, L);
        q.tipo = Q_SIMPLES;
        return q;
    }

    /**
     * True if any section-4 match has no winner and a state other than 3, or if groups exist while
     * section 0 has no matches.
     */
    public static boolean gruposRolando(ChaveIndice c) {
        for (ConfrontoVista x : c.secao((byte) 4)) {
            if (x.vencedor() == 0 && x.estado() != 3) return true;
        }
        return c.vista != null && !c.vista.grupos().isEmpty()
                && !c.temSecao((byte) 0);
    }

    /**
     * `floorMod` keeps the page non-negative; slot 3 with 2 pages gives page 1.
     */
    public static int pagina(long agoraMs, int paginas) {
        if (paginas <= 1) return 0;
        return (int) Math.floorMod(agoraMs / PAGINA_MS, (long) paginas);
    }

    static Quadro dupla(int W, int H, ChaveIndice c, ChaveLayout.Medida L) {
        Quadro q = base(W, H);
        q.tipo = Q_DUPLA;

        // `U` and `I1` are the round counts of sections 0 and 1, taken as the highest
        // `rodadaSecao` plus one.
        int U = 0, I1 = 0;
        for (ConfrontoVista x : c.secao((byte) 0)) {
            U = Math.max(U, x.rodadaSecao() + 1);
        }
        for (ConfrontoVista x : c.secao((byte) 1)) {
            I1 = Math.max(I1, x.rodadaSecao() + 1);
        }
        boolean reinicio = ChaveDuplaLayout.reinicioEmJogo(c);

        // Tries four collapse pairs in order and keeps the latest non-null result. It stops at the
        // first result whose `rola` is false; if every try is null, `dupla` stays null.
        for (int[] rec : new int[][] {
                {U - 2, I1 - 2}, {U - 1, I1 - 2}, {U - 2, I1 - 1}, {U - 1, I1 - 1} }) {
            ChaveDuplaLayout.Entrada e = new ChaveDuplaLayout.Entrada();
            e.largura = L;
            e.area = q.chaveArea;
            e.chave = c;
            e.mundo = true;
            e.recolherSup = rec[0];
            e.recolherInf = rec[1];
            e.semReinicio = !reinicio;
            e.pwMin = PW_MIN;
            ChaveDuplaLayout.Resultado R = ChaveDuplaLayout.calcular(e);
            if (R != null) q.dupla = R;
            if (R != null && !R.rola) break;
        }
        return q;
    }

    static Quadro grupos(int W, int H, ChaveIndice c, long agoraMs) {
        Quadro q = base(W, H);
        q.tipo = Q_GRUPOS;
        List<GrupoVista> gs = c.vista.grupos();
        int maior = 1;
        for (GrupoVista g : gs) maior = Math.max(maior, g.linhas().size());
        int[] a = q.chaveArea;
        // Box height fits the largest group. With 4 rows it is 54, and a 213-high area fits
        // (213+5)/(54+5)=3 rows, so 9 boxes per page.
        int th = TITULO + maior * LINHA + 3;
        int cols = 3;
        int rows = Math.max(1, (a[3] + GAP) / (th + GAP));
        paginar(q, gs.size(), cols, rows, agoraMs);
        int tw = (a[2] - (cols - 1) * GAP) / cols;
        caixas(q, a, cols, tw, th, null);
        return q;
    }

    static Quadro baterias(int W, int H, ChaveIndice c, long agoraMs) {
        Quadro q = base(W, H);
        q.tipo = Q_BATERIAS;
        List<BateriaVista> bs = c.vista.baterias();
        int[] a = q.chaveArea;

        // `d` ends as the last battery marked decisive, or -1.
        int d = -1;
        for (int i = 0; i < bs.size(); i++) if (bs.get(i).decisiva()) d = i;
        // The decisive battery is shown alone when it has rows or no ordinary batteries exist. Its
        // box is centred together with the belt square placed 12 units to its right. For a
        // 354-wide area at x=3, the box is 210 wide at x=45 and the belt sits at x=267.
        if (d >= 0 && (!bs.get(d).linhas().isEmpty() || comuns(bs) == 0)) {
            int n = Math.max(1, bs.get(d).linhas().size());

            int ch = Math.min(a[3], TITULO + n * LINHA + 3);
            int cw = Math.min(210, a[2] - 70);
            int x = a[0] + (a[2] - cw - 60) / 2;
            int y = a[1] + (a[3] - ch) / 2;
            q.itens = new int[] { d };
            q.caixas = new int[][] { { x, y, cw, ch } };
            int s = Math.min(48, ch);
            q.cinturao = new int[] { x + cw + 12, a[1] + (a[3] - s) / 2, s, s };
            return q;
        }

        List<Integer> ordem = new ArrayList<>();
        // Orders ordinary batteries by state: state 2 first, state 3 last, all others in between.
        // The list index order is kept within each group.
        for (int pri = 0; pri < 3; pri++) for (int i = 0; i < bs.size(); i++) {
            if (i == d) continue;
            byte e = bs.get(i).estado();
            int p = e == 2 ? 0 : e == 3 ? 2 : 1;
            if (p == pri) ordem.add(i);
        }
        int maior = 1;
        for (int i : ordem) maior = Math.max(maior, bs.get(i).linhas().size());
        int ch = TITULO + maior * LINHA + 3;
        int cols = 3;
        int rows = Math.max(1, (a[3] + GAP) / (ch + GAP));
        // Paginates over positions in `ordem`; `caixas` then maps each position back to a battery
        // index.
        paginar(q, ordem.size(), cols, rows, agoraMs);
        int cw = (a[2] - (cols - 1) * GAP) / cols;
        caixas(q, a, cols, cw, ch, ordem);
        return q;
    }

    private static int comuns(List<BateriaVista> bs) {
        int n = 0;
        for (BateriaVista b : bs) if (!b.decisiva()) n++;
        return n;
    }

    /**
     * Ceiling division gives the page count. With 10 items and 9 per page there are 2 pages, and
     * page 1 holds only item 9.
     */
    private static void paginar(Quadro q, int n, int cols, int rows, long agoraMs) {
        int porPagina = Math.max(1, cols * rows);
        q.paginas = Math.max(1, (n + porPagina - 1) / porPagina);
        q.pagina = pagina(agoraMs, q.paginas);
        int de = q.pagina * porPagina;
        int k = Math.max(0, Math.min(porPagina, n - de));
        q.itens = new int[k];
        for (int i = 0; i < k; i++) q.itens[i] = de + i;
    }

    /**
     * Centres the grid vertically and each row on its own box count, so a short last row sits in
     * the middle. With 4 items, row 1 holds one centred box.
     */
    private static void caixas(Quadro q, int[] a, int cols, int w, int h, List<Integer> ordem) {
        int n = q.itens.length;
        int linhas = (n + cols - 1) / cols;
        int alt = linhas * h + Math.max(0, linhas - 1) * GAP;
        int y0 = a[1] + Math.max(0, (a[3] - alt) / 2);
        q.caixas = new int[n][];
        for (int k = 0; k < n; k++) {
            int col = k % cols, lin = k / cols;
            int naLinha = Math.min(cols, n - lin * cols);
            int x0 = a[0] + (a[2] - (naLinha * w + (naLinha - 1) * GAP)) / 2;
            q.caixas[k] = new int[] { x0 + col * (w + GAP), y0 + lin * (h + GAP), w, h };
            if (ordem != null) q.itens[k] = ordem.get(q.itens[k]);
        }
    }

    /**
     * The title spans the top and the list fills the rest. With H=240 the list starts at y=14 with
     * height 224, giving 224/11=20 rows, never fewer than 1.
     */
    public static Placa placa(int W, int H) {
        Placa p = new Placa();
        p.W = W;
        p.H = H;
        p.titulo = new int[] { 2, 2, W - 4, TITULO - 2 };
        p.linha = TITULO;
        int y = p.titulo[1] + p.titulo[3] + 3;
        p.lista = new int[] { 3, y, W - 6, H - y - 2 };
        p.linhas = Math.max(1, p.lista[3] / p.linha);
        return p;
    }
}
