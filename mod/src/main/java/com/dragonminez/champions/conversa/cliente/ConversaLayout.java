package com.dragonminez.champions.conversa.cliente;

/**
 * Geometria da tela de conversa: uma função pura de (largura, altura) → caixas, separada da tela para poder ser
 * calculada pra qualquer resolução.
 */
public final class ConversaLayout {

    public record Ret(float x, float y, float w, float h) {
        public float direita() { return x + w; }
        public float baixo() { return y + h; }
        /**
         * A zero or negative size counts as empty. An empty box never crosses or contains anything
         * and always counts as inside the screen.
         */
        public boolean vazio() { return w <= 0 || h <= 0; }

        public boolean cruza(Ret outro) {
            return !vazio() && !outro.vazio()
                    && x < outro.direita() && outro.x < direita()
                    && y < outro.baixo() && outro.y < baixo();
        }

        /** Cabe dentro da tela (com uma folga mínima pra erro de arredondamento). */
        public boolean dentro(float larguraTela, float alturaTela) {
            return vazio() || (x >= 0 && y >= 0 && direita() <= larguraTela + 0.001F && baixo() <= alturaTela + 0.001F);
        }

        public boolean contem(double px, double py) {
            // Half-open: the right and bottom edges are excluded, so two touching boxes never both
            // contain a point.
            return !vazio() && px >= x && px < direita() && py >= y && py < baixo();
        }

        static final Ret NADA = new Ret(0, 0, 0, 0);
    }

    /** Altura de uma linha de texto. */
    public static final float LINHA = 10F;

    /** Largura máxima da área útil da conversa. */
    public static final float LARGURA_MAX = 660F;

    public float W, H;
    public float margem;
    public float cardH;
    public float gap;
    public boolean compacto;
    public boolean comRetrato;
    public boolean comDicas;
    /** Quantos cartões cabem de verdade, já descontando a folha quando houver. */
    public int cartoesVisiveis;
    /** Linhas que a caixa mostra de uma vez. */
    public int linhasCaixa;

    public Ret retrato = Ret.NADA;
    public Ret nome = Ret.NADA;
    public Ret caixa = Ret.NADA;
    public Ret texto = Ret.NADA;
    public Ret coluna = Ret.NADA;
    public Ret folha = Ret.NADA;
    public Ret dicas = Ret.NADA;

    private ConversaLayout() {}

    /**
     * @param cartoes total de cartões do nó: teto dos cartões visíveis
     * @param comFolha reserva espaço pra folha de objetivo acima da coluna
     */
    public static ConversaLayout calcular(float W, float H, int cartoes, boolean comFolha) {
        ConversaLayout L = new ConversaLayout();
        L.W = W;
        L.H = H;

        // Compact below 440 wide or 280 tall.
        L.compacto = W < 440 || H < 280;
        L.margem = L.compacto ? 6F : 10F;
        float m = L.margem;

        // tela baixa: três linhas na caixa em vez de quatro.
        L.linhasCaixa = H < 250 ? 3 : 4;
        L.cardH = L.compacto ? 21F : 25F;
        L.gap = L.compacto ? 2F : 3F;
        L.comDicas = H >= 250;

        float altDicas = L.comDicas ? 11F : 0F;
        // Four lines, not compact: 4*10+16 = 56. Three lines, compact: 3*10+12 = 42.
        float altCaixa = L.linhasCaixa * LINHA + (L.compacto ? 12 : 16);

        // ── largura útil: centralizada, limitada a LARGURA_MAX ──
        float largUtil = Math.min(W - 2 * m, LARGURA_MAX);
        float uiX = (W - largUtil) / 2;

        // o fundo da caixa (mais as dicas) encosta na margem de baixo
        float yCaixa = H - m - altDicas - altCaixa;

        L.comRetrato = W >= 360;
        float largRetrato = 0, topoRetrato = 0;
        if (L.comRetrato) {
            // Width is 30% of the height clamped to 56..124, and height is 1.3x the width. H=300
            // gives 90 wide by 117 tall.
            largRetrato = clamp(Math.round(H * 0.30F), 56, 124);
            float altRetrato = Math.round(largRetrato * 1.3F);
            // retrato alto demais pra caber acima da margem: encolhe mantendo a proporção
            if (yCaixa + altCaixa - altRetrato < m) {
                altRetrato = yCaixa + altCaixa - m;
                largRetrato = Math.round(altRetrato / 1.3F);
            }
            // The portrait's bottom lines up with the box's bottom.
            topoRetrato = yCaixa + altCaixa - altRetrato;
            L.retrato = new Ret(uiX, topoRetrato, largRetrato, altRetrato);
        }

        // 8px gap between the portrait and the box.
        float xCaixa = uiX + (L.comRetrato ? largRetrato + 8 : 0);
        float largCaixa = uiX + largUtil - xCaixa;
        L.caixa = new Ret(xCaixa, yCaixa, largCaixa, altCaixa);

        float padD = L.compacto ? 7F : 9F;
        L.texto = new Ret(xCaixa + padD + 1, yCaixa + (L.compacto ? 6 : 8), largCaixa - 2 * padD - 10, L.linhasCaixa * LINHA);
        // The name sits 15px above the box, at most 62% of the box width and never over 300.
        L.nome = new Ret(xCaixa, yCaixa - 15F, Math.min(largCaixa * 0.62F, 300F), 13F);
        if (L.comDicas) L.dicas = new Ret(xCaixa, yCaixa + altCaixa + 2, largCaixa, 9F);

        // ── coluna de cartões alinhada à direita da caixa, acima do nome ──
        float largCol = Math.min(comFolha
                ? clamp(Math.round(W * 0.42F), 175, 290)
                : clamp(Math.round(W * (L.compacto ? 0.46F : 0.38F)), 160, 250), largCaixa);
        // Right edge of the column equals the right edge of the box; its width never exceeds the
        // box's.
        float xCol = xCaixa + largCaixa - largCol;
        float topoCol = L.nome.y - 4;
        float fim = m;
        // A node with no cards still reserves one slot.
        int total = Math.max(1, cartoes);

        if (!comFolha) {
            // n cards take n*(cardH+gap)-gap, so n = floor((space+gap)/(cardH+gap)). A space of
            // 200 with 25+3 gives floor(203/28) = 7, using 193px. There is always at least one
            // card, even if it passes the top margin.
            int cards = Math.max(1, (int) Math.floor((topoCol - fim + L.gap) / (L.cardH + L.gap)));
            L.cartoesVisiveis = Math.min(total, cards);
            float altCol = L.cartoesVisiveis * (L.cardH + L.gap) - L.gap;
            L.coluna = new Ret(xCol, topoCol - altCol, largCol, altCol);
        } else {
            // a folha ocupa o espaço acima da coluna, por isso é calculada depois da quantidade de cartões;
            // reserva pelo menos 60px pra ela.
            int cards = Math.max(1, (int) Math.floor((topoCol - fim - 60F + L.gap) / (L.cardH + L.gap)));
            L.cartoesVisiveis = Math.min(total, cards);
            float altCol = L.cartoesVisiveis * (L.cardH + L.gap) - L.gap;
            L.coluna = new Ret(xCol, topoCol - altCol, largCol, altCol);
            // The sheet runs from the top margin down to 5px above the column, and is never
            // negative.
            float altFolha = L.coluna.y - 5 - m;
            L.folha = new Ret(xCol, m, largCol, Math.max(0, altFolha));
        }
        return L;
    }

    /** Encolhe a folha pra altura pretendida (mínimo 70), mantendo o fundo dela no lugar. */
    public void ajustarFolha(float alturaPretendida) {
        if (folha.vazio()) return;
        // Only shrinks, never grows. The 70 minimum can't exceed the current height, so a shorter
        // sheet keeps its height.
        float h = Math.min(folha.h, Math.max(70F, alturaPretendida));
        folha = new Ret(folha.x, folha.baixo() - h, folha.w, h);
    }

    /** Y do cartão pedido descontando a rolagem. */
    public float topoCartao(int indice, float rolagem) {
        // Rolagem can be fractional for smooth scrolling. Index 2 with rolagem 0.5 and 25+3
        // spacing gives coluna.y + 42.
        return coluna.y + (indice - rolagem) * (cardH + gap);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
