package com.dragonminez.champions.mundo.cliente;

/**
 * Geometria em coordenada de tela (pura, sem Minecraft): onde cabe o AGORA dentro da caixa padrão.
 * No topo fica a faixa "você" com os cartões, embaixo a lista do que fazer e, se pedida, a coluna
 * de hoje à direita.
 */
public final class AgoraLayout {

    public static final int X0 = 116;
    public static final int Y0 = 58;

    /** Folga livre sobre a borda DIREITA do quadro de referência. */
    public static final int MARGEM_D = 22;

    /** Espaço reservado ao rodapé dos botões. */
    public static final int RODAPE = 44;
    public static final int GAP = 6;

    /** Altura da faixa "você": baixa em telas curtas, alta a partir de 300px úteis. */
    public static final int VOCE_BAIXO = 60;
    public static final int VOCE_ALTO = 88;
    public static final int CARTAO_MAX = 190;

    /** Altura da linha comum, altura da linha de destaque e o vão entre linhas. */
    public static final int LINHA = 26;
    public static final int LINHA_PASSO = 46;
    public static final int ENTRE = 2;
    public static final int TITULO = 18;

    /** Coluna de hoje: largura (40% da cena, com clamp) e altura de linha. */
    public static final int HOJE_MIN = 196;
    public static final int HOJE_MAX = 264;
    public static final int HOJE_LINHAS = 14;
    public static final int HOJE_LINHA_MIN = 11;
    public static final int HOJE_LINHA_MAX = 14;

    private AgoraLayout() {}

    /** A página inteira: área, faixa "você" com seus cartões, lista do que fazer e a coluna de hoje (ou null). */
    public record Pagina(HojeLayout.Ret area, HojeLayout.Ret voce, HojeLayout.Ret[] cartoes, boolean voceAlto,
            HojeLayout.Ret fazer, HojeLayout.Ret hoje, int hojeLinha) {}

    /**
     * Sizes follow the screen. With 480x300, w is 480-22-116 = 342 and base is 256. That leaves
     * the area 198 high, under 300, so the short "you" strip of 60 is used.
     */
    public static Pagina pagina(int largura, int altura, int qtd, boolean comHoje) {
        int x = X0;
        int y = Y0;
        int w = largura - MARGEM_D - x;
        int base = altura - RODAPE;
        HojeLayout.Ret area = new HojeLayout.Ret(x, y, w, base - y);
        boolean voceAlto = base - y >= 300;
        int voceH = voceAlto ? VOCE_ALTO : VOCE_BAIXO;
        HojeLayout.Ret voce = new HojeLayout.Ret(x, y, w, voceH);

        // Até 4 cartões lado a lado e centrados; quando sobra espaço a largura trava e o vão cresce.
        int n = Math.max(1, Math.min(4, qtd));
        int vao = GAP;
        // The 16 is the 8px inset on each side. With w 342 and 3 cards, each is (342-16-12)/3 =
        // 104. A single card would get 326, which is over 190, so it is capped and the gap becomes
        // 10.
        int cartaoW = (w - 16 - (n - 1) * vao) / n;
        if (cartaoW > CARTAO_MAX) {
            cartaoW = CARTAO_MAX;
            vao = 10;
        }
        // Centres whatever the cap or integer division left over. A single 190-wide card in w 342
        // starts 68px further right.
        int cartaoX = x + 8 + Math.max(0, (w - 16 - (n * cartaoW + (n - 1) * vao)) / 2);
        int cartaoY = y + TITULO;
        // Cards fill the strip below its title with 5px to spare: 37 high in the short strip, 65
        // in the tall one.
        int cartaoH = voceH - TITULO - 5;
        HojeLayout.Ret[] cartoes = new HojeLayout.Ret[n];
        for (int i = 0; i < n; i++) {
            cartoes[i] = new HojeLayout.Ret(cartaoX + i * (cartaoW + vao), cartaoY, cartaoW, cartaoH);
        }

        int fazerY = y + voceH + GAP;
        int fazerH = base - fazerY;
        if (!comHoje) {
            return new Pagina(area, voce, cartoes, voceAlto, new HojeLayout.Ret(x, fazerY, w, fazerH), null, 0);
        }
        // The column is 40% of the width, clamped to 196..264. At w 342 that is 137, raised to
        // 196, which leaves the to-do list 140 wide.
        int hojeW = Math.max(HOJE_MIN, Math.min(HOJE_MAX, Math.round(w * 0.4F)));
        // Row height splits the column into 14 rows, clamped to 11..14. fazerH 250 gives
        // (250-22)/14 = 16, cut to 14.
        int hojeLinha = Math.max(HOJE_LINHA_MIN, Math.min(HOJE_LINHA_MAX, (fazerH - TITULO - 4) / HOJE_LINHAS));
        return new Pagina(area, voce, cartoes, voceAlto, new HojeLayout.Ret(x, fazerY, w - hojeW - GAP, fazerH),
                new HojeLayout.Ret(x + w - hojeW, fazerY, hojeW, fazerH), hojeLinha);
    }

    /** Quantas linhas cabem na caixa; com destaque, a primeira é a linha alta (ou nenhuma, se ela não couber). */
    public static int linhasQueCabem(HojeLayout.Ret caixa, boolean destaque) {
        // ENTRE is added back in the division because the last row has no gap after it. Height 120
        // leaves 99, giving (99+2)/28 = 3 rows. With the highlight, 99-48 = 51 leaves room for one
        // more row.
        int resta = caixa.h() - TITULO - 3;
        int linhas = 0;
        if (destaque) {
            if (resta < LINHA_PASSO) {
                return 0;
            }
            resta -= LINHA_PASSO + ENTRE;
            linhas = 1;
        }
        return linhas + Math.max(0, (resta + ENTRE) / (LINHA + ENTRE));
    }

    /** Retângulo da linha {@code indice}; com destaque, a linha 0 é a alta. */
    public static HojeLayout.Ret linha(HojeLayout.Ret caixa, int indice, boolean destaque) {
        int y = caixa.y() + TITULO;
        if (destaque && indice == 0) {
            return new HojeLayout.Ret(caixa.x() + 6, y, caixa.w() - 12, LINHA_PASSO);
        }
        if (destaque) {
            y += LINHA_PASSO + ENTRE;
        }
        // Ordinary rows after the highlight count from index 1, so index 1 sits right below it.
        int comuns = destaque ? indice - 1 : indice;
        return new HojeLayout.Ret(caixa.x() + 6, y + comuns * (LINHA + ENTRE), caixa.w() - 12, LINHA);
    }

    /** Retângulo da linha {@code indice} da coluna de hoje, com altura {@code passo}. */
    public static HojeLayout.Ret linhaHoje(HojeLayout.Ret caixa, int passo, int indice) {
        return new HojeLayout.Ret(caixa.x() + 6, caixa.y() + TITULO + indice * passo, caixa.w() - 12, passo);
    }
}
