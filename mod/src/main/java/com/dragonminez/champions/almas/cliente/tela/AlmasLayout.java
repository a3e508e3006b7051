/*
 * Computes every fixed rectangle the soul screens use from one screen size, each as a new int
 * array {x, y, w, h} stored in a final field, and builds rail buttons and grid tiles on demand.
 * The constructor first fixes the left rail and the body box x0..x1, y0..y1, then carves the MAPA,
 * CATALOGO, DETALHES, COFRE and vazio areas out of that box. Compact mode swaps in smaller margins
 * and sizes throughout.
 */
package com.dragonminez.champions.almas.cliente.tela;

/**
 * Geometria pura das telas das almas: retangulos no formato [x, y, w, h].
 * Abaixo de 600×340 usa o modo compacto.
 */
public final class AlmasLayout {

    public final int W, H;
    public final boolean compacto;

    // ---------- corpo + rail ----------
    public final int railX, railW, railH, railPasso, railY;
    public final int x0, x1, y0, y1, larg, alt;

    // ---------- MAPA ----------
    public final int[] eloPainel, cardChamado, cardEco1, cardEco2, eloInfo, eloPasso;
    /** Tamanho do retrato nos cards. */
    public final int retratoCard;

    // ---------- CATALOGO ----------
    public final int[] grade; // area das capas
    /** Barra de filtros acima da grade. */
    public final int filtroY, filtroH;
    public final int cols, tileW, tileH, gap;

    // ---------- DETALHES (ficha) ----------
    public final int[] fichaEsq, fichaAbas, fichaConteudo, fichaBotao;
    public final int retratoFicha;

    // ---------- COFRE ----------
    public final int[] guardCab;
    public final int[][] postos;

    // ---------- vazio ----------
    public final int[] vazio;

    public AlmasLayout(int W, int H) {
        this.W = W;
        this.H = H;
        // Either dimension alone triggers compact mode; for example, 800×300 is compact because
        // 300 < 340.
        this.compacto = W < 600 || H < 340;

        railX = compacto ? 12 : 22;
        railW = compacto ? 24 : 90;
        railH = compacto ? 26 : 31;
        railPasso = compacto ? 29 : 34;
        railY = compacto ? 54 : 58;
        // The body starts 4 px right of the rail: 22+90+4 = 116 normally, and 12+24+4 = 40 when
        // compact.
        x0 = railX + railW + 4;
        x1 = W - (compacto ? 12 : 22);
        y0 = railY;
        y1 = H - (compacto ? 32 : 42);
        larg = x1 - x0;
        alt = y1 - y0;

        // ---- MAPA ----
        int altoCima = compacto ? Math.max(100, Math.round(alt * 0.58f)) : Math.round(alt * 0.577f);
        int altoBaixo = alt - altoCima - 4;
        eloPainel = r(x0, y0, larg, altoCima);
        int cartaoY = y0 + (compacto ? 15 : 18);
        int cartaoH = altoCima - (compacto ? 18 : 24);
        int mg = 6;
        int chamadoW = compacto ? Math.min(160, larg * 2 / 5) : Math.round((larg - 12) * 0.402f);
        // The two eco cards split what is left after two 6 px margins, the chamado card and two 4
        // px gaps; for example, with larg 500 chamadoW is round(488*0.402) = 196 and ecoW is
        // (500-12-196-8)/2 = 142.
        int ecoW = (larg - 2 * mg - chamadoW - 8) / 2;
        cardChamado = r(x0 + mg, cartaoY, chamadoW, cartaoH);
        cardEco1 = r(x0 + mg + chamadoW + 4, cartaoY, ecoW, cartaoH);
        cardEco2 = r(x0 + mg + chamadoW + 4 + ecoW + 4, cartaoY, ecoW, cartaoH);
        // The portrait is 64 px only when the card is at least 110 px tall.
        retratoCard = cartaoH >= 110 ? 64 : 32;
        int infoW = (larg - 4) * 270 / 498;
        int baixoY = y0 + altoCima + 4;
        eloInfo = r(x0, baixoY, infoW, altoBaixo);
        eloPasso = r(x0 + infoW + 4, baixoY, larg - infoW - 4, altoBaixo);

        // ---- CATALOGO ----
        filtroY = y0;
        filtroH = compacto ? 13 : 15;
        gap = 4;
        // There are at least 3 columns, otherwise one per 84 px of width plus one gap; for
        // example, larg 500 gives 504/84 = 6 columns and tileW = (500-20)/6 = 80.
        cols = Math.max(3, (larg + gap) / 84);
        tileW = (larg - gap * (cols - 1)) / cols;
        tileH = compacto ? 62 : 76;
        // a área de capas começa logo após os filtros
        int gradeY = filtroY + filtroH + (compacto ? 3 : 5);
        grade = r(x0, gradeY, larg, y1 - gradeY);

        // ---- DETALHES ----
        int esqW = compacto ? 112 : Math.max(170, Math.round(larg * 0.339f));
        fichaEsq = r(x0, y0, esqW, alt);
        int dirX = x0 + esqW + (compacto ? 4 : 6);
        int dirW = x1 - dirX;
        int abaH = compacto ? 15 : 18;
        fichaAbas = r(dirX, y0, dirW, abaH);
        int botaoH = compacto ? 20 : 34;
        fichaBotao = r(dirX, y1 - botaoH, dirW, botaoH);
        // The content height is the span from below the tabs to above the button, minus the same
        // gap on each side.
        fichaConteudo = r(dirX, y0 + abaH + (compacto ? 3 : 4), dirW, y1 - botaoH - (compacto ? 3 : 4) - (y0 + abaH + (compacto ? 3 : 4)));
        retratoFicha = compacto ? 32 : 64;

        // ---- COFRE ----
        int cabH = compacto ? 28 : 42;
        guardCab = r(x0, y0, larg, cabH);
        int postoY = y0 + cabH + 4;
        int postoH = y1 - postoY;
        // Three posts share the width with two 8 px gaps; the truncating division can leave up to
        // 2 px unused at the right.
        int postoW = (larg - 16) / 3;
        postos = new int[][]{
            r(x0, postoY, postoW, postoH),
            r(x0 + postoW + 8, postoY, postoW, postoH),
            r(x0 + 2 * (postoW + 8), postoY, postoW, postoH)
        };
        vazio = r(x0, y0, larg, alt);
    }

    /** Retangulo do botao {@code i} do rail. */
    public int[] rail(int i) {
        // Each index steps down by railPasso; i is not bounds-checked.
        return r(railX, railY + i * railPasso, railW, railH);
    }

    /** Altura total da grade com {@code n} capas. */
    public int alturaGrade(int n) {
        // This is ceiling division; n = 0 gives height 0, and n = 7 with 6 columns gives 2*tileH +
        // gap.
        int linhas = (n + cols - 1) / cols;
        return linhas == 0 ? 0 : linhas * tileH + (linhas - 1) * gap;
    }

    public int[] tile(int i, int rolagem) {
       // Tiles are placed row-major and shifted up by rolagem; tiles that scroll out of view still
       // get rectangles outside grade, because nothing here clips them.
       return r(grade[0] + (i % cols) * (tileW + gap),
            grade[1] + (i / cols) * (tileH + gap) - rolagem, tileW, tileH);
    }

    /**
     * The test is half-open, with the right and bottom edges excluded; AlmasCtx.sobre relies on it
     * for the active clip.
     */
    public static boolean em(int[] r, double mx, double my) {
        return mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3];
    }

    /**
     * A new array is allocated on each call, so the results of rail and tile are never shared
     * between calls.
     */
    private static int[] r(int x, int y, int w, int h) { return new int[]{x, y, w, h}; }

}
