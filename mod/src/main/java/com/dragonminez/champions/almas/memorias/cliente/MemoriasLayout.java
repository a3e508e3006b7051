package com.dragonminez.champions.almas.memorias.cliente;

/**
 * Geometria da aba de Memórias, com modo compacto abaixo de {@code MIN_ALTURA_NORMAL}. Calculada uma
 * vez por quadro e reutilizada pelo pintor e pelo controle de clique.
 */
public final class MemoriasLayout {

    public static final int MIN_ALTURA_NORMAL = 200;   // abaixo disto entra no modo compacto
    /** Altura máxima de cada cartão. */
    public static final int CARTAO_MAX = 84;

    public final int x, y, w, h, gap, cartaoH, faixaH;
    public final boolean compacto;
    /** Cartão {@code i} como {@code [x, y, largura, altura]}. */
    public final int[][] cartoes = new int[3][];
    /** Faixa abaixo dos cartões, como {@code [x, y, largura, altura]}. */
    public final int[] faixa;

    // Offsets internos do cartão (relativos ao topo do cartão).
    public final int dyTitulo, dyObjetivo, dyMedidor, medidorH, dyProgresso, dyBase;
    public final int tile, textoX, botaoH, passoFala, passoRelato;

    public MemoriasLayout(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        // Compact mode applies strictly below 200 px of height.
        this.compacto = h < MIN_ALTURA_NORMAL;

        this.gap = compacto ? 3 : 4;
        this.faixaH = compacto ? 30 : 38;
        // 3 cartões iguais no espaço que sobra da faixa, com teto em CARTAO_MAX.
        this.cartaoH = Math.min(CARTAO_MAX, (h - faixaH - 3 * gap) / 3);

        for (int i = 0; i < 3; i++) cartoes[i] = new int[]{x, y + i * (cartaoH + gap), w, cartaoH};
        // The band follows the third card and its gap. For h=240 it starts at y+201 and ends at
        // y+239.
        faixa = new int[]{x, y + 3 * (cartaoH + gap), w, faixaH};

        this.dyTitulo = compacto ? 3 : 6;
        this.dyObjetivo = compacto ? 13 : 18;
        this.dyMedidor = compacto ? 25 : 31;
        this.medidorH = compacto ? 2 : 3;
        // The progress line sits 3 px above the meter in both modes.
        this.dyProgresso = dyMedidor - (compacto ? 3 : 3);
        this.botaoH = compacto ? 11 : 14;
        this.dyBase = cartaoH - (compacto ? 10 : 13);
        this.tile = compacto ? 14 : 18;
        this.textoX = compacto ? 22 : 34;
        this.passoFala = compacto ? 9 : 11;
        this.passoRelato = compacto ? 10 : 11;
    }

    /** Largura do bloco de texto. */
    public int textoW() { return w - textoX - 8; }

    /** Largura do medidor de progresso/linha do tempo. */
    public int medidorW() { return Math.max(40, textoW() - 62); }

    /** Retângulo do botão do cartão {@code i}, dado o rótulo (largura = texto+14). */
    public int[] botao(int i, int larguraRotulo) {
        int bw = larguraRotulo + 14;
        int[] c = cartoes[i];
        // Right-aligned 6 px inside the card and vertically centred on the meter. Normal mode: 31
        // - (14-3)/2 = 26 below the card top.
        return new int[]{c[0] + c[2] - bw - 6, c[1] + dyMedidor - (botaoH - medidorH) / 2, bw, botaoH};
    }

    /** Área de leitura do relato (área da aba menos cabeçalho e margens). */
    public int[] relato() {
        int topo = compacto ? 22 : 30, base = compacto ? 18 : 24;
        return new int[]{x + 12, y + topo, w - 24, h - topo - base};
    }

    /** Botão voltar da vista de uma memória, canto inferior-esquerdo. */
    public int[] voltar(int larguraRotulo) {
        int bw = larguraRotulo + 14, bh = compacto ? 13 : 15;
        // Kept 3 or 5 px above the tab's bottom edge.
        return new int[]{x + 8, y + h - bh - (compacto ? 3 : 5), bw, bh};
    }
}
