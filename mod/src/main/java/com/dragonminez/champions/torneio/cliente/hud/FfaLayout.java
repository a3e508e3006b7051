/*
 * Turns measured text widths into pixel boxes, each [x, y, width, height], for the free-for-all
 * HUD: a clock box centered over its label, and a score list sized to its widest name and points.
 * calcular places the top boxes at the requested x, or centered when x is negative, then sizes the
 * list and calls moverLista to anchor it at the origin; calling moverLista again moves the list
 * and rebuilds its row boxes.
 */
package com.dragonminez.champions.torneio.cliente.hud;

/**
 * Layout do HUD de FFA: relogio com rotulo no topo e lista de nomes e pontos, com largura que se
 * adapta aos textos medidos, como o {@link PlacarLayout}.
 */
public final class FfaLayout {

    public static final int LINHA = 11;
    public static final int ROSTO = 8;
    public static final int TITULO = 11;
    public static final int LW_MIN = 96;
    public static final int LW_MAX = 150;

    private FfaLayout() {}

    public static final class Entrada {
        /**
         * The default measure counts six pixels per character and zero for null, so layout works
         * without a real font.
         */
        public PlacarLayout.Medida largura = s -> s == null ? 0 : s.length() * 6;
        public int W = 480;
        public int x = -1;
        public int y = 4;
        public int relogioW = 30;
        public String rotulo = "", titulo = "";
        public String[] nomes = new String[0], pontos = new String[0];
        public boolean compacto;
    }

    public static final class Resultado {
        public int[] caixa, relogio, rotulo, lista, titulo;
        public int[][] linhas = new int[0][];
        public int xRosto, xNome, nomeW, xPontos;
        public float escalaRelogio;
    }

    public static Resultado calcular(Entrada e) {
        Resultado R = new Resultado();
        PlacarLayout.Medida L = e.largura;
        boolean c = e.compacto;
        int rh = c ? 20 : 24;
        R.escalaRelogio = c ? 1.25F : 1.5F;
        int rw = Math.max(c ? 34 : 40, e.relogioW + 12);
        int tw = Math.min(e.W - 16, Math.max(rw, L.largura(e.rotulo) + 8));
        int x0 = e.x >= 0 ? e.x : (e.W - tw) / 2;
        int y = e.y;
        R.relogio = new int[]{x0 + (tw - rw) / 2, y, rw, rh};
        R.rotulo = new int[]{x0, y + rh + 2, tw, 9};
        R.caixa = new int[]{x0, y, tw, rh + 2 + 9};
        int nome = 0, pts = 0;
        for (String s : e.nomes) nome = Math.max(nome, L.largura(s));
        for (String s : e.pontos) pts = Math.max(pts, L.largura(s));
        int lmax = c ? LW_MIN + 30 : LW_MAX;
        // List width is the larger of title width plus 30 and the row contents (16 name offset,
        // name, 8 gap, points, 6 margin), clamped to 96..150, or 96..126 when compact; with name
        // 60 and points 12 that gives 102.
        int lw = Math.max(LW_MIN, Math.min(lmax, Math.max(L.largura(e.titulo) + 30, 16 + nome + 8 + pts + 6)));
        // An empty list still reserves the height of one row.
        int n = Math.max(1, e.nomes.length);
        R.lista = new int[]{0, 0, lw, TITULO + n * LINHA + 4};
        R.xRosto = 4;
        R.xNome = 16;
        R.xPontos = lw - 6;
        R.nomeW = Math.max(16, lw - R.xNome - 6 - pts - 6);
        moverLista(R, 0, 0, e.nomes.length);
        return R;
    }
    public static void moverLista(Resultado R, int x, int y, int n) {
        R.lista = new int[]{x, y, R.lista[2], R.lista[3]};
        R.titulo = new int[]{x, y, R.lista[2], TITULO};
        R.linhas = new int[n][];
        for (int k = 0; k < n; k++) {
            R.linhas[k] = new int[]{x + 2, y + TITULO + 1 + k * LINHA, R.lista[2] - 4, LINHA};
        }
    }
}
