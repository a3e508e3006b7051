/*
 * Holds shared layout numbers, text keys and pure helpers for the rewards screen, so that the
 * painter and the screen agree on geometry. Rectangles come back as {x, y, w, h} arrays, except
 * dica, which returns {x, width}. The helpers only do arithmetic on their arguments and keep no
 * state.
 */
package com.dragonminez.champions.rewards.client;

public final class RecompensasUnidas {

    /**
     * contador compares an accent with this value to choose lavender badge colours.
     */
    public static final int LAVANDA = 0xFFB6A4E3;

    /**
     * The tab row starts at y=54 and is 18 px tall; abas puts both tabs on it.
     */
    public static final int FAIXA_Y = 54;

    public static final int FAIXA_H = 18;

    /**
     * topo picks TOPO_UNIDAS when the tab band is shown, moving the content down 12 px.
     */
    public static final int TOPO = 64;

    public static final int TOPO_UNIDAS = 76;

    public static final int X0 = 22;

    public static final int GAP = 4;

    public static final int ABA_MIN = 84;

    /**
     * Rows are 20 px tall and placed 23 px apart, which leaves a 3 px gap. MAIS_H is the height
     * reserved for the "more" line.
     */
    public static final int LINHA_H = 20;

    public static final int LINHA_PASSO = 23;

    public static final int MAIS_H = 12;

    public enum Aba { PERSONAGEM, CONTA }

    public static final String K_ABA_PERSONAGEM = "recompensas.aba.personagem";
    public static final String K_ABA_CONTA = "recompensas.aba.conta";
    public static final String K_DICA_PERSONAGEM = "recompensas.aba.personagem.dica";
    public static final String K_DICA_CONTA = "recompensas.aba.conta.dica";
    public static final String K_CONTA_TITULO = "recompensas.conta.titulo";
    public static final String K_CONTA_INFO1 = "recompensas.conta.info1";
    public static final String K_CONTA_INFO2 = "recompensas.conta.info2";
    public static final String K_CONTA_INFO3 = "recompensas.conta.info3";
    public static final String K_CONTA_ATALHOS = "recompensas.conta.atalhos";
    public static final String K_QTD_UM = "recompensas.conta.qtd.um";
    public static final String K_QTD_VARIOS = "recompensas.conta.qtd.varios";
    public static final String K_CONTA_DESC = "recompensas.conta.desc";
    public static final String K_CONTA_MAIS = "recompensas.conta.mais";
    public static final String K_CONTA_ABRIR = "recompensas.conta.abrir";
    public static final String K_CONTA_PRONTO = "recompensas.conta.pronto";
    public static final String K_CONTA_VAZIA = "recompensas.conta.vazia";
    public static final String K_CONTA_VAZIA_DICA = "recompensas.conta.vazia.dica";
    public static final String K_PERSONAGEM_NADA = "recompensas.personagem.nada";
    public static final String K_PERSONAGEM_NADA_UM = "recompensas.personagem.nada.um";
    public static final String K_PERSONAGEM_NADA_VARIOS = "recompensas.personagem.nada.varios";
    public static final String K_VER_CONTA = "recompensas.ver.conta";
    public static final String K_CONTA_TAMBEM_VAZIA = "recompensas.conta.tambem.vazia";
    public static final String K_PRESENTE_LINHA = "recompensas.presente.linha";
    public static final String K_PRESENTE_DICA = "recompensas.presente.dica";

    private RecompensasUnidas() {}

    /**
     * Lists all 24 keys above in declaration order, so a new key must be added here too.
     */
    public static final String[] CHAVES = {
            K_ABA_PERSONAGEM, K_ABA_CONTA, K_DICA_PERSONAGEM, K_DICA_CONTA,
            K_CONTA_TITULO, K_CONTA_INFO1, K_CONTA_INFO2, K_CONTA_INFO3, K_CONTA_ATALHOS,
            K_QTD_UM, K_QTD_VARIOS, K_CONTA_DESC, K_CONTA_MAIS, K_CONTA_ABRIR,
            K_CONTA_PRONTO, K_CONTA_VAZIA, K_CONTA_VAZIA_DICA,
            K_PERSONAGEM_NADA, K_PERSONAGEM_NADA_UM, K_PERSONAGEM_NADA_VARIOS,
            K_VER_CONTA, K_CONTA_TAMBEM_VAZIA, K_PRESENTE_LINHA, K_PRESENTE_DICA
    };

    public enum Vazio { CARREGANDO, TUDO_EM_DIA, SO_NA_CONTA }

    public record Disposicao(int left, int top, int sidebar, int right, int bottom,
                             int detailX, int detailWidth, int cardsY, int cardWidth,
                             int cardHeight, int footer) {}

    /**
     * Example: width 480, height 270, band on gives top 76, right 458, bottom 212, sidebar clamped
     * from 109 up to 144, detailX 176, detailWidth 282, cardsY 138, footer 156 and cardWidth 126.
     * cardHeight is max(64, 11) = 64, since cards are never shorter than 64.
     */
    public static Disposicao disposicao(int width, int height, boolean banda) {
        int left = X0;
        int top = topo(banda);
        int right = width - X0;
        int bottom = height - 58;
        int sidebar = Math.min(192, Math.max(144, (right - left) / 4));
        int detailX = left + sidebar + 10;
        int detailWidth = right - detailX;
        int cardsY = top + 62;
        int footer = bottom - 56;
        int cardWidth = (detailWidth - 30) / 2;
        int cardHeight = Math.max(64, footer - cardsY - 7);
        return new Disposicao(left, top, sidebar, right, bottom, detailX, detailWidth, cardsY,
                cardWidth, cardHeight, footer);
    }

    public static int topo(boolean banda) {
        return banda ? TOPO_UNIDAS : TOPO;
    }

    public static int selo(int personagens, int conta) {
        // Negative counts add nothing.
        return Math.max(0, personagens) + Math.max(0, conta);
    }

    public static Aba inicial(int personagens, int conta) {
        // Opens on the account tab only when the character has nothing and the account has
        // something.
        return personagens <= 0 && conta > 0 ? Aba.CONTA : Aba.PERSONAGEM;
    }

    public static boolean tudoEmDia(int personagens, int conta) {
        return personagens <= 0 && conta <= 0;
    }

    public static Vazio vazio(boolean pendente, int contaTotal) {
        // Pending data wins, whatever the total.
        if (pendente) {
            return Vazio.CARREGANDO;
        }
        return contaTotal > 0 ? Vazio.SO_NA_CONTA : Vazio.TUDO_EM_DIA;
    }

    public static String numero(int n) {
        // Caps the text at "99+" and shows negative values as "0".
        return n > 99 ? "99+" : Integer.toString(Math.max(0, n));
    }

    public static int larguraSelo(int larguraDigitos) {
        return Math.max(11, larguraDigitos + 6);
    }

    public static int larguraAba(int larguraRotulo, int larguraDigitos) {
        // The width is 8 px of left padding, the label, an 8 px gap, the digits and 5 px on the
        // right, with at least ABA_MIN.
        return Math.max(ABA_MIN, 8 + larguraRotulo + 8 + larguraDigitos + 5);
    }

    public static int[][] abas(int wPersonagem, int wConta) {
        return new int[][]{
                {X0, FAIXA_Y, wPersonagem, FAIXA_H},
                {X0 + wPersonagem + GAP, FAIXA_Y, wConta, FAIXA_H}
        };
    }

    /**
     * The hint strip starts 10 px after the second tab and runs to the right margin. Its width can
     * be small or negative, and dicaFaixa skips widths under 40.
     */
    public static int[] dica(int[][] abas, int width) {
        int x = abas[1][0] + abas[1][2] + 10;
        return new int[]{x, width - X0 - x};
    }

    public static int linhasY(int top) {
        return top + 52;
    }

    public static int linhasQueCabem(int top, int ribbonTop, int disponiveis, int total) {
        int y = linhasY(top);
        int floor = ribbonTop - 4;
        // Counts the rows whose bottom, y + i*23 + 20, stays within floor, which equals
        // (floor-y+3)/23. Example: top 76 and ribbonTop 250 give y=128, floor=246 and 5 rows.
        int couberam = Math.min(disponiveis, Math.max(0, (floor - y + LINHA_PASSO - LINHA_H) / LINHA_PASSO));
        // leave room for the "more" line when not every entry fits
        if (total > couberam) {
            // With total 8 in that example, 5 rows would end at 255 with the "more" line, which is
            // past 246, so the count drops to 4, which ends at 232.
            while (couberam > 0 && y + couberam * LINHA_PASSO + MAIS_H > floor) {
                couberam--;
            }
        }
        return couberam;
    }

    public static int[] verConta(int rightX, int rightW, int sideY) {
        int w = 136;
        // The button is 136 by 22, centred in the right column, 140 px below sideY.
        return new int[]{rightX + (rightW - w) / 2, sideY + 140, w, 22};
    }

    public static int[] abrir(int width, int height) {
        // The button is 174 by 22, 10 px from the right edge and ending 3 px above the bottom.
        return new int[]{width - 184, height - 25, 174, 22};
    }
}
