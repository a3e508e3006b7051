package com.dragonminez.champions.torneio.cliente.tela;

// Layout das baterias do suico em CARTOES: colunas conforme a largura e o CINTURAO/DECISIVA
// no topo ou ao lado. A altura deriva do conteudo, com rolagem quando passa da area.
public final class BateriasLayout {

    public static final int TITULO = 13;
    public static final int LINHA = 11;
    public static final int GAP = 8;
    public static final int CW_MIN = 124;
    public static final int CW_MAX = 210;
    public static final int CINTO = 30;

    private BateriasLayout() {}

    public static final class Entrada {
        public int[] area = {0, 0, 480, 270};
        public int[] linhas = new int[0];
        /** Indice da bateria DECISIVA, ou -1. */
        public int decisiva = -1;
    }

    public static final class Resultado {
        public int[] viewport;
        public int alturaConteudo;
        public boolean rola;
        public int cw;
        public int cols;
        /** {x,y,w,h} absoluto da bateria i. */
        public int[][] cartoes = new int[0][];
        /** Faixa do CINTO (abs) ou null. */
        public int[] cinturao;
        /** Decisiva ao lado da grade; senao fica no topo. */
        public boolean decisivaAoLado;

        /** Area de uma linha de um cartao: {x,y,w,h}. */
        public int[] linha(int b, int k) {
            int[] c = cartoes[b];
            return new int[]{c[0] + 2, c[1] + TITULO + 2 + k * LINHA, c[2] - 4, LINHA};
        }
    }

    /** Altura de um cartao = titulo + 1 linha por participante + borda. */
    public static int altura(int linhas) {
        // Empty batteries still get one row, which holds the placeholder text. For example, 4
        // lines give 13+2+44+3 = 62.
        return TITULO + 2 + Math.max(1, linhas) * LINHA + 3;
    }

    public static Resultado calcular(Entrada e) {
        Resultado R = new Resultado();
        int ax = e.area[0], ay = e.area[1];
        // The 6px kept off the right edge leave room for the scrollbar drawn at the viewport's
        // right border.
        int aw = e.area[2] - 6;
        int ah = e.area[3];
        R.viewport = new int[]{e.area[0], ay, e.area[2], ah};
        int n = e.linhas.length;
        R.cartoes = new int[n][];
        if (n == 0) {
            return R; // vazio: sem cartoes
        }
        int dec = e.decisiva >= 0 && e.decisiva < n ? e.decisiva : -1;
        int comuns = n - (dec >= 0 ? 1 : 0);
        // A DECISIVA fica AO LADO quando ha baterias comuns e 272px+ de largura.
        boolean lado = dec >= 0 && comuns > 0 && aw >= 272;
        int dw = lado ? Math.min(CW_MAX + 20, Math.max(CW_MIN, aw / 3)) : 0;
        // The 16px taken off here (8 + GAP) is the same spacing used later for usado and xd. For
        // example, aw=474 gives dw=158, resto=300 and two columns of 146.
        int resto = lado ? aw - dw - 8 - GAP : aw;
        int cols = 1;
        // Tries at most 6 columns, counting down, and falls back to 1 when no count reaches
        // CW_MIN.
        for (int c = Math.max(1, Math.min(comuns, 6)); c >= 1; c--) {
            if ((resto - (c - 1) * GAP) / c >= CW_MIN) {
                cols = c;
                break;
            }
        }
        // Estica: a ultima coluna nao fica quase vazia se as outras seguram isso.
        if (comuns > 0) {
            // Rebalances the columns. With 5 cards and 4 columns the rows would be 4+1; 2 rows
            // then give 3 columns, or 3+2. The column count never goes up here.
            int lg = (comuns + cols - 1) / cols;
            cols = (comuns + lg - 1) / lg;
        }
        // Largura do cartao entre CW_MIN e CW_MAX (ou a area toda, se menor); se sobrar ha rolagem.
        int cw = Math.max(Math.min(CW_MIN, resto), Math.min(CW_MAX, (resto - (cols - 1) * GAP) / cols));
        R.cw = cw;
        R.cols = cols;
        R.decisivaAoLado = lado;
        int usado = cols * cw + (cols - 1) * GAP + (lado ? 16 + dw : 0);
        int x0 = ax + Math.max(0, (aw - usado) / 2);

        int y = ay + 2;
        if (dec >= 0 && !lado) {
            // CINTO + DECISIVA no topo, centrados e maiores que uma rodada.
            int w = Math.min(aw, Math.max(cw, Math.min(CW_MAX + 20, aw)));
            int x = ax + (aw - w) / 2;
            R.cinturao = new int[]{x + w / 2 - CINTO / 2, y, CINTO, CINTO};
            y += CINTO + 2;
            R.cartoes[dec] = new int[]{x, y, w, altura(e.linhas[dec])};
            y += R.cartoes[dec][3] + GAP + 4;
        }
        int topo = y;
        int k = 0;
        int alt = 0;
        for (int b = 0; b < n; b++) {
            if (b == dec) {
                continue;
            }
            int col = k % cols;
            if (col == 0 && k > 0) {
                y += alt + GAP;
                alt = 0;
            }
            int h = altura(e.linhas[b]);
            R.cartoes[b] = new int[]{x0 + col * (cw + GAP), y, cw, h};
            alt = Math.max(alt, h);
            k++;
        }
        // With no regular cards only the top decisive card exists, so this undoes the GAP+4 added
        // below it.
        int fim = comuns > 0 ? y + alt : y - GAP - 4;
        if (lado) {
            // Cinto + decisiva a um lado, centrados na altura da grade de rodadas.
            int xd = x0 + cols * cw + (cols - 1) * GAP + 16;
            int hd = altura(e.linhas[dec]);
            int meio = (topo + fim) / 2;
            // Centers the belt-plus-card block on the grid's midpoint, but never lets the belt
            // rise above the grid top. For example, topo=2, fim=200 and hd=62 put the card at 86
            // and the belt at 54.
            y = Math.max(topo + CINTO + 2, meio - (hd - CINTO - 2) / 2);
            R.cinturao = new int[]{xd + dw / 2 - CINTO / 2, y - CINTO - 2, CINTO, CINTO};
            R.cartoes[dec] = new int[]{xd, y, dw, hd};
            fim = Math.max(fim, y + hd);
        }
        R.alturaConteudo = (fim - ay) + 2;
        R.rola = R.alturaConteudo > ah;
        if (!R.rola) {
            int off = (ah - R.alturaConteudo) / 2; // centra quando cabe
            for (int[] c : R.cartoes) {
                if (c != null) {
                    c[1] += off;
                }
            }
            if (R.cinturao != null) {
                R.cinturao[1] += off;
            }
            // After centering, alturaConteudo stays at or under ah, so rolagem still clamps to 0.
            R.alturaConteudo += off;
        }
        return R;
    }

    public static int rolagem(Resultado R, float pedida) {
        // Clamps the request to between 0 and content height minus viewport height. For example,
        // content 400, viewport 270 and a request of 500.4 give 130.
        return Math.max(0, Math.min(Math.max(0, R.alturaConteudo - R.viewport[3]), Math.round(pedida)));
    }
}
