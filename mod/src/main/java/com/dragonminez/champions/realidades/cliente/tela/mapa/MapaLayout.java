package com.dragonminez.champions.realidades.cliente.tela.mapa;

/**
 * Geometria compartilhada do mapa: divide a área em mapa + coluna de detalhes e
 * posiciona o Negro, o Nexo, a faixa, o rótulo e os 15 nós.
 */
public final class MapaLayout {

    /** Folga entre o mapa e a coluna de detalhes (px). */
    public static final int GAP = 8;
    /** Crescimento máximo de um nó. */
    public static final float CRESCE = 1.16f;
    /** Espessura máxima do aro. */
    public static final float ARO = 1.5f;
    /** Altura do rótulo do estado. */
    public static final int ROTULO_H = 10;

    private MapaLayout() {}

    /**
     * Tudo que define a geometria do mapa. Quem chama lê os campos crus
     * ({@link #no}, {@link #raio}, ...) e aplica o estado visual por cima.
     */
    public static final class R {
        public int[] mapa;
        public int[] detalhe;
        public int[] faixa;
        public final float[][][] no = new float[3][5][2];
        public float nexoX, nexoY, nexoR;
        public float negroX, negroY,
                negroR;
        public float raio;
        /** Raio dos nós de chefe. */
        public float raioFinal;
        /** Y do rótulo do estado. */
        public float rotuloY;
        public float coluna;
        public boolean compacto;
        /** Falso no compacto: o Nexo é omitido. */
        public boolean mostraNexo = true;
        /** Compacto: a faixa fica À ESQUERDA do Negro, não embaixo. */
        public boolean faixaAoLado;
    }

    /** Alcance visual de um nó: o raio no crescimento máximo mais o aro. */
    public static float alcance(float r) {
        // E.g. r=10 reaches 10*1.16+1.5 = 13.1 px.
        return r * CRESCE + ARO;
    }

    /** Centro Y do texto do rótulo de um chefe: logo abaixo do alcance do aro. */
    public static float rotuloFinalY(float y, float r) {
        return y + alcance(r) + 2f;
    }

    /** X da seta: logo depois do alcance do nó. */
    public static float setaX(float xo, float r) {
        return xo + alcance(r) + 4f;
    }

    /**
     * Divide a área em mapa + coluna de detalhes e alinha os 15 nós.
     *
     * <p>O raio é refinado em até 8 passadas: o espaço vertical entre o plano dos
     * chefes e o rótulo é repartido entre os nós, e o raio segue esse passo até
     * estabilizar.
     */
    public static R calcular(int x, int y, int w, int h) {
        R g = new R();
        // Below 236 px of height the compact layout is used, with the band beside the Negro and no
        // Nexo.
        g.compacto = h < 236;
        // The map takes 57.5% of the width and the detail column gets the rest minus 8 px; e.g.
        // w=400 gives a map of 230 and a detail column of 162.
        int mapaW = Math.round(w * 0.575f);
        g.mapa = new int[]{x, y, mapaW, h};
        g.detalhe = new int[]{x + mapaW + 8, y, w - mapaW - 8, h};
        float cx = x + mapaW / 2f;
        g.negroX = cx;
        g.nexoX = cx;
        boolean cheio = !g.compacto;
        g.coluna = mapaW * 0.31f;
        if (!cheio) {
            // Compacto: a faixa vai à esquerda do Negro e o Nexo não é mostrado.
            g.negroR = h < 140 ? 9f : 10f;
            g.negroY = y + (h < 140 ? 5 : 8) + g.negroR;
            g.faixaAoLado = true;
            int fy = Math.round(g.negroY - 10f);
            int faixaX = x + 8;
            int faixaRight = Math.round(g.negroX - g.negroR - 12f);
            // Width is clamped at 0, so a Negro close to the left edge yields an empty band rather
            // than a negative one.
            g.faixa = new int[]{faixaX, fy, Math.max(0, faixaRight - faixaX), 22};
            g.mostraNexo = false;
            g.nexoR = 8f;
            g.nexoY = y + h + 6;
            g.rotuloY = y + h - (h < 140 ? 11 : 12);
        } else {
            g.faixa = new int[]{x + 8, y + 6, mapaW - 16, 14};
            g.negroR = 14f;
            g.negroY = y + 26 + g.negroR;
            g.nexoR = 8f;
            g.nexoY = y + h - 6 - g.nexoR - 2f;
            g.rotuloY = g.nexoY - g.nexoR - 3f - 3f - 8f;
        }
        float topo = g.negroY + g.negroR + 7f + 3f;   // abaixo do rótulo do Negro
        float raio = 13f;
        float step = 0f;
        float yF = 0f;
        float yN = 0f;
        float raioFinal = 0f;
        for (int i = 0; i < 8; i++) {
            // Boss nodes are 30% larger; e.g. raio 13 gives raioFinal 16.9.
            raioFinal = raio * 1.3f;
            yF = g.rotuloY - 2f - 3f - alcance(raio);
            yN = topo + alcance(raioFinal);
            // Distância mínima entre o nó de chefe e o primeiro nó acima dele
            float exigido = alcance(raioFinal) + 2f + 10f + 2f + alcance(raio);
            step = (yF - yN) / 4.6f;
            // When 1.6 steps can't hold the boss clearance, that clearance is reserved first and
            // the remaining space is split into 3 steps.
            if (1.6f * step < exigido) step = (yF - yN - exigido) / 3f;
            // The next radius stays within 4..13 px; the loop stops once it moves by less than
            // 0.01.
            float prox = Math.max(4f, Math.min(13f, Math.min(step * 0.36f, (step - 3f) / 2.24f)));
            if (Math.abs(prox - raio) < 0.01f) {
                break;
            }
            raio = prox;
        }
        g.raio = raio;
        g.raioFinal = raioFinal;
        // Columns sit at 19%, 50% and 81% of the map width.
        float[] colunas = {0.19f, 0.5f, 0.81f};
        for (int i = 0; i < 3; i++) {
            float nx = x + mapaW * colunas[i];
            for (int j = 0; j < 5; j++) {
                g.no[i][j][0] = nx;
                // Os 4 primeiros sobem a partir de yF; o último é o chefe em yN
                g.no[i][j][1] = j < 4 ? yF - step * j : yN;
            }
        }
        return g;
    }
}
