/*
 * Computes panel rectangles and draws panel frames for the community screens; every rectangle is
 * an int[] {x, y, width, height}. painel splits a box into a header strip and a content area below
 * it. duas and tres divide TorneiosLayout.bloco horizontally with 8 px gaps and build a painel for
 * each column. desenhar paints the frame and title using the header rectangle, and aviso centres a
 * short wrapped message inside an area.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.client.gui.character.util.CantoCabecalho;

import java.util.List;

public final class Molduras {

    private Molduras() { }

    /**
     * Header and content rectangles are derived from caixa by painel.
     */
    public static final class Painel {
        public int[] caixa;
        public int[] cab;
        public int[] area;
    }

    public static boolean compacto(int H) { return TorneiosLayout.compacto(H); }

    /**
     * Compact screens use a 16 px header; others use 22 px.
     */
    public static int alturaCab(int H) { return compacto(H) ? 16 : 22; }

    public static Painel painel(int[] caixa, int H) {
        Painel p = new Painel();
        p.caixa = caixa;
        int hh = alturaCab(H), g = compacto(H) ? 4 : 6;
        // The header is inset 8 px on each side and 6 px from the top.
        p.cab = new int[]{caixa[0] + 8, caixa[1] + 6, caixa[2] - 16, hh};
        int top = caixa[1] + 6 + hh + g;
        // Example: box {0,0,200,300} not compact gives hh 22, gap 6, top 34 and area
        // {8,34,184,260}; the height never drops below 10.
        p.area = new int[]{caixa[0] + 8, top, caixa[2] - 16, Math.max(10, (caixa[1] + caixa[3] - 6) - top)};
        return p;
    }

    public static Painel[] duas(int W, int H, int pctEsq, int minEsq, int maxEsq) {
        int[] b = TorneiosLayout.bloco(W, H);
        // One 8 px gap separates the two columns.
        int usable = b[2] - 8;
        int lw = Math.max(minEsq, Math.min(maxEsq, usable * pctEsq / 100));
        // Applied after the clamp, so the 120 px minimum for the right panel overrides minEsq.
        // Example: usable 400 gives 40% = 160, kept within 140..290, leaving 240.
        lw = Math.min(lw, usable - 120);
        return new Painel[]{painel(new int[]{b[0], b[1], lw, b[3]}, H),
                painel(new int[]{b[0] + lw + 8, b[1], usable - lw, b[3]}, H)};
    }

    public static Painel[] tres(int W, int H) {
        int[] b = TorneiosLayout.bloco(W, H);
        int usable = b[2] - 16;
        // Two gaps are taken out; the right column also absorbs the rounding remainder.
        int lw = usable * 31 / 100, cw = usable * 38 / 100;
        int rw = usable - lw - cw;
        return new Painel[]{painel(new int[]{b[0], b[1], lw, b[3]}, H),
                painel(new int[]{b[0] + lw + 8, b[1], cw, b[3]}, H),
                painel(new int[]{b[0] + lw + 8 + cw + 8, b[1], rw, b[3]}, H)};
    }

    public static Painel[] tres(int W, int H, int pctEsq, int pctMeio) {
        int[] b = TorneiosLayout.bloco(W, H);
        int usable = b[2] - 16;
        int lw = usable * pctEsq / 100, cw = usable * pctMeio / 100;
        int rw = usable - lw - cw;
        return new Painel[]{painel(new int[]{b[0], b[1], lw, b[3]}, H),
                painel(new int[]{b[0] + lw + 8, b[1], cw, b[3]}, H),
                painel(new int[]{b[0] + lw + 8 + cw + 8, b[1], rw, b[3]}, H)};
    }

    /** Paineis do anfitriao: esquerda com 30%, centro com 32% e a direita com o resto. */
    public static Painel[] painelAnfitriao(int W, int H) {
        return tres(W, H, 30, 32);
    }

    /** Caixa do botao "voltar", ancorada pela faixa de botoes da margem direita
     *  ({@link CantoCabecalho#livreAte}). */
    public static int[] voltar(int W, int larguraTexto) {
        int vw = larguraTexto + 22;
        // Ends at the free edge reported by livreAte, fixed at y 26 with height 14; 22 px of
        // padding surrounds the text.
        return new int[]{CantoCabecalho.livreAte(W) - vw, 26, vw, 14};
    }

    public static void desenhar(Pincel p, Painel q, String titulo, int acento, int corTitulo) {
        int[] c = q.caixa;
        // A translucent plate, then accent lines along the top and left edges at different
        // opacities.
        p.plate(c[0], c[1], c[2], c[3], 4, Cores.alfa(1055527, 0.94f));
        p.fill(c[0] + 8, c[1], c[0] + c[2] - 4, c[1] + 1, Cores.alfa(acento, 0.24f));
        p.fill(c[0], c[1] + 6, c[0] + 1, c[1] + Math.min(c[3] - 4, 24), Cores.alfa(acento, 0.60f));
        p.fill(c[0] + 5, c[1], c[0] + Math.min(c[2] - 5, 31), c[1] + 1, Cores.alfa(acento, 0.72f));
        int[] h = q.cab;
        p.plate(h[0], h[1], h[2], h[3], 3, 1159673159);
        p.fill(h[0] + 6, h[1] + h[3] - 1, h[0] + Math.min(h[2] - 6, 27), h[1] + h[3], Cores.alfa(acento, 0.48f));
        if (titulo != null && !titulo.isEmpty())
            p.texto(p.caber(titulo, h[2] - 8), h[0] + 4, h[1] + (h[3] >= 20 ? 7 : 4), corTitulo, true, 0);
    }

    public static void desenhar(Pincel p, Painel q, String titulo, int acento, int corTitulo,
                                String direita, int corDireita) {
        if (direita == null || direita.isEmpty()) { desenhar(p, q, titulo, acento, corTitulo); return; }
        // The right-side text plus 12 px is reserved so the title is trimmed before it reaches it.
        int dw = p.largura(direita) + 12;
        // The frame is drawn with an empty title so the title is not drawn twice when it is
        // painted below with the narrower limit.
        desenhar(p, q, "", acento, corTitulo);
        int[] h = q.cab;
        if (titulo != null && !titulo.isEmpty())
            p.texto(p.caber(titulo, h[2] - 8 - dw), h[0] + 4, h[1] + (h[3] >= 20 ? 7 : 4), corTitulo, true, 0);
        direitaCab(p, q, direita, corDireita);
    }

    public static void direitaCab(Pincel p, Painel q, String s, int cor) {
        if (s == null || s.isEmpty()) return;
        int[] h = q.cab;
        // Anchored 5 px inside the header's right edge, on the same line as the title.
        p.texto(s, h[0] + h[2] - 5, h[1] + (h[3] >= 20 ? 7 : 4), cor, false, 2);
    }

    public static void botaoVoltar(Pincel p, int[] r, String texto, boolean hover) {
        ArteTorneio.botao(p, r, "", hover ? 1f : 0f, 1);
        ArteTorneio.seta(p, r[0] + 6, r[1] + r[3] / 2, -1473444);
        p.texto(texto, r[0] + 13, ArteTorneio.ty(r[1], r[3]), -1774093, false, 0);
    }

    public static void aviso(Pincel p, int[] area, String texto, int cor, boolean cinturao) {
        // The icon is a third of the area height, capped at 56, and drawn only if at least 24,
        // which needs an area height of 72 or more.
        int s = Math.min(56, area[3] / 3);
        float cx = area[0] + area[2] / 2f, cy = area[1] + area[3] / 2f;
        if (cinturao && s >= 24) ArteTorneio.cinturao(p, cx - s / 2f, cy - s - 4, s, 0.5f);
        List<String> ls = TorneiosLayout.quebrar(p::largura, texto, area[2] - 16);
        // At most four wrapped lines are drawn, 10 px apart, starting just below the centre.
        for (int i = 0; i < ls.size() && i < 4; i++)
            p.texto(ls.get(i), cx, cy + 4 + i * 10, cor, false, 1);
    }
}
