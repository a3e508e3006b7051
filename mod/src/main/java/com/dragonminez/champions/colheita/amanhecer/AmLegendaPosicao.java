package com.dragonminez.champions.colheita.amanhecer;

/**
 * Posição da legenda inferior na GUI, desviando da hotbar e do chat.
 */
public final class AmLegendaPosicao {

    // Folga entre a legenda e o que ela evita.
    public static final float MARGEM = 4f;
    public static final float BORDA = 4f;
    // Distância padrão da base da legenda acima da barra inferior.
    public static final float BASE_ANTIGA = 12f;
    // Altura lateral a partir da qual o topo da hotbar sobe, e o desconto aplicado a essa altura.
    public static final int STATUS_INICIO = 39, STATUS_LINHA = 10;

    private AmLegendaPosicao() {
    }

    /** Área de colisão; a interseção é estrita nas bordas. */
    public record Area(float x0, float y0, float x1, float y1) {
        boolean cruzaX(float a, float b) {
            // Edges that only touch do not count as crossing.
            return a < x1 && b > x0;
        }

        boolean cruzaY(float a, float b) {
            return a < y1 && b > y0;
        }
    }

    /**
     * @param base    base da pilha de legendas.
     * @param centroX centro horizontal da legenda.
     */
    public record Pos(float base, float centroX) {
    }

    /**
     * Topo efetivo da hotbar: o menor entre o topo dos ladrilhos, o topo do nível (ignorado se NaN) e, quando a
     * maior altura lateral passa de STATUS_INICIO, GH - (altura - STATUS_LINHA) - 1.
     */
    public static float topoHotbar(float GH, float topoLadrilhos, float topoNivel,
                                   int alturaEsq, int alturaDir) {
        var topo = topoLadrilhos;
        if (!Float.isNaN(topoNivel)) topo = Math.min(topo, topoNivel);
        var m = Math.max(alturaEsq, alturaDir);
        // For example, GH=240 with a side height of 49 gives 240-39-1=200; heights of 39 or less
        // are ignored.
        if (m > STATUS_INICIO) topo = Math.min(topo, GH - (m - STATUS_LINHA) - 1f);
        return topo;
    }

    /** Converte pixels em unidades da GUI dividindo pela escala (mínimo 1), arredondando pra cima. */
    public static int emGui(int pixels, int escala) {
        var e = Math.max(1, escala);
        // This rounds up: 7 pixels at scale 2 gives 4.
        return pixels / e + (pixels % e != 0 ? 1 : 0);
    }

    /**
     * Base e centro x da legenda: sobe acima da hotbar se ela cruza a faixa central; se o chat colide, desloca a
     * legenda pra direita do chat quando cabe, senão sobe acima dele.
     */
    public static Pos calcula(float GW, float GH, float barra, float larguraMax, float alturaPilha,
                              Area hotbar, Area chat) {
        // A negative width counts as 0.
        var meia = Math.max(0f, larguraMax) / 2f;
        var cx = GW / 2f;
        var base = GH - barra - BASE_ANTIGA;
        // The hotbar can only raise the base, never lower it.
        if (hotbar != null && hotbar.cruzaX(cx - meia, cx + meia))
            base = Math.min(base, hotbar.y0() - MARGEM);
        if (chat != null && chat.cruzaX(cx - meia, cx + meia)
                && chat.cruzaY(base - Math.max(0f, alturaPilha), base)) {
            var cxDir = chat.x1() + MARGEM + meia;
            // The legend moves right only if it fits whole with margin; otherwise it rises above
            // the chat instead, never both.
            if (cxDir + meia <= GW - MARGEM) cx = cxDir;
            else base = Math.min(base, chat.y0() - MARGEM);
        }
        return new Pos(base, cx);
    }
}
