/*
 * Places the group-stage tables in a grid. calcular takes the most columns (at most 8 and at most
 * the group count) whose width reaches TW_MIN. layout then prefers a count giving TW_BOM width
 * that fits the height without scrolling, evens out the rows and places each table. colunas sets
 * the column centres inside a table from the right, and rolagem clamps scrolling to the content
 * height.
 */
package com.dragonminez.champions.torneio.cliente.tela;

/** Layout da fase de grupos: tabelas em grade, largura 132..236 por tabela, no máximo 8 colunas. */
public final class GruposLayout {
    private GruposLayout() {}

    /**
     * Heights of a table's title, header row and each participant row, plus the gap between
     * tables.
     */
    public static final int TITULO = 13, CAB = 10, LINHA = 12, GAP = 8;
    public static final int TW_MIN = 132, TW_MAX = 236, NOME_MIN = 48, TW_BOM = 168;

    /** Entrada do layout: a largura de cada texto vem de {@code largura}. */
    public static final class Entrada {
        /**
         * Default measure: 6 per character, and 0 for null.
         */
        public ChaveLayout.Medida largura = s -> s == null ? 0 : s.length() * 6;
        public int[] area = {0, 0, 480, 270};
        public int[] linhas = new int[0];   // linhas (participantes) por grupo
        public String v = "V", d = "D", saldo = "SR", pts = "PTS";   // rótulos das colunas
    }

    public static final class Resultado {
        public int[] viewport;
        /**
         * When the grid fits, this also includes the centring offset.
         */
        public int alturaConteudo;
        public boolean rola;
        public int tw, cols;
        public int[][] tabelas = new int[0][];   // {x,y,w,h} por grupo (conteúdo)
        // Colunas da linha: centros + caixa do nome
        public int cPos, cV, cD, cSaldo, cPts;   // cSaldo = -1 se cortou a coluna SR
        public int xNome, nomeW;

        /**
         * Rects derived from tabelas[g]; row k starts at TITULO + CAB + k·LINHA and is inset 2 on
         * each side.
         */
        public int[] titulo(int g) { int[] t = tabelas[g]; return new int[]{t[0], t[1], t[2], TITULO}; }
        public int[] cabecalho(int g) { int[] t = tabelas[g]; return new int[]{t[0], t[1] + TITULO, t[2], CAB}; }
        public int[] linha(int g, int k) { int[] t = tabelas[g]; return new int[]{t[0] + 2, t[1] + TITULO + CAB + k * LINHA, t[2] - 4, LINHA}; }
    }

    public static Resultado calcular(Entrada e) {
        Resultado R = new Resultado();
        int ax = e.area[0], ay = e.area[1], aw = e.area[2], ah = e.area[3];
        R.viewport = new int[]{ax, ay, aw, ah};
        int G = e.linhas.length;
        // With no groups, only the viewport is set; cols stays 0 and tabelas stays empty.
        if (G == 0) return R;
        int amCols = aw - 6;
        int cols = 1;
        // With aw = 486 and 5 groups: c = 5 gives 89, c = 4 gives 114 and c = 3 gives 154 ≥ 132,
        // so cols = 3; if no count fits, cols stays 1.
        for (int c = Math.min(G, 8); c >= 1; c--) {
            int tw = Math.min(TW_MAX, (amCols - (c - 1) * GAP) / c);
            if (tw >= TW_MIN) { cols = c; break; }
        }
        return layout(R, e, G, cols, aw, ah, ax, ay);
    }

    private static Resultado layout(Resultado R, Entrada e, int G, int cols, int aw, int ah, int ax, int ay) {
        int maior = 1;
        for (int n : e.linhas) maior = Math.max(maior, n);
        // A group with 0 rows still counts as 1 row.
        int altTabela = TITULO + CAB + maior * LINHA + 3;
        int amCols = aw - 6;

        // Prefere colunas com largura confortável cuja grade caiba na altura sem rolar.
        for (int c = Math.min(G, 8); c >= 1; c--) {
            int tw = Math.min(TW_MAX, (amCols - (c - 1) * GAP) / c);
            int linhas = (G + c - 1) / c;
            int need = linhas * (altTabela + GAP) - GAP + 2;
            if (tw >= TW_BOM && need <= ah) { cols = c; break; }
        }
        int linhasGrade = (G + cols - 1) / cols;
        // Keeps the row count with the fewest columns that fill it; 5 groups in 4 columns give 2
        // rows, and therefore 3 columns.
        cols = (G + linhasGrade - 1) / linhasGrade;
        // The capped share, but never below TW_MIN unless the area itself is narrower.
        int tw = Math.max(Math.min(TW_MIN, aw - 6), Math.min(TW_MAX, (amCols - (cols - 1) * GAP) / cols));
        R.cols = cols; R.tw = tw;
        colunas(R, e, tw);

        int usado = cols * tw + (cols - 1) * GAP;
        // Centres the grid within aw − 6; a grid wider than that starts at ax.
        int x0 = ax + Math.max(0, (aw - 6 - usado) / 2);
        R.tabelas = new int[G][];
        int y = ay + 2;
        // Rows go top-down, and each row is as tall as its tallest table.
        for (int linha = 0; linha * cols < G; linha++) {
            int alt = 0;
            for (int k = 0; k < cols && linha * cols + k < G; k++) {
                int g = linha * cols + k;
                int h = TITULO + CAB + Math.max(1, e.linhas[g]) * LINHA + 3;
                R.tabelas[g] = new int[]{x0 + k * (tw + GAP), y, tw, h};
                alt = Math.max(alt, h);
            }
            y += alt + GAP;
        }
        // The 3-row example gives 2 + 3·82 − 8 + 2 = 242.
        R.alturaConteudo = y - GAP - ay + 2;
        R.rola = R.alturaConteudo > ah;
        if (!R.rola) {
            int off = (ah - R.alturaConteudo) / 2;
            for (int[] t : R.tabelas) t[1] += off;
            R.alturaConteudo += off;
        }
        return R;
    }

    private static void colunas(Resultado R, Entrada e, int tw) {
        var L = e.largura;
        // Each column is the wider of its label and a sample value, plus padding; the default
        // measure gives pos 15, V and D 20, balance 26, points 27.
        int pos = Math.max(12, L.largura("8") + 9), wv = Math.max(L.largura(e.v), L.largura("88")) + 8,
                wd = Math.max(L.largura(e.d), L.largura("88")) + 8, ws = Math.max(L.largura(e.saldo), L.largura("-88")) + 8,
                wp = Math.max(L.largura(e.pts), L.largura("888")) + 9;
        int direita = tw - 4;
        R.cPts = direita - wp / 2; direita -= wp;
        // With those defaults, tw = 132 leaves 18 < 48 for the name, so SR is cut; tw = 168 leaves
        // 54, so SR stays.
        boolean saldo = tw - pos - 6 - wp - wv - wd - ws >= NOME_MIN;
        if (saldo) { R.cSaldo = direita - ws / 2; direita -= ws; } else R.cSaldo = -1;
        R.cD = direita - wd / 2; direita -= wd;
        R.cV = direita - wv / 2; direita -= wv;
        R.cPos = 2 + pos / 2;
        // The name runs from after the position column to 3 short of V, and is at least 16 wide.
        R.xNome = 2 + pos; R.nomeW = Math.max(16, direita - R.xNome - 3);
    }

    public static int rolagem(Resultado R, float pedida) {
        // Rounds, then clamps to 0..max(0, content − viewport height); content 242 in a 200-tall
        // viewport allows 0..42.
        return Math.max(0, Math.min(Math.max(0, R.alturaConteudo - R.viewport[3]), Math.round(pedida)));
    }
}
