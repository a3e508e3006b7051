/*
 * Computes pixel rectangles, each as {x, y, width, height}, for a spectator HUD: a one-line strip
 * (calcular) and a bottom control panel (painel). Callers fill an Entrada or PainelEntrada with
 * the screen size, the texts and a Medida width function, then read back a Resultado or Painel
 * that a painter draws from and a hit-test reads. Every text width comes from the supplied Medida,
 * so layout and drawing agree only when both measure with the same function. Nothing is drawn here
 * and no state is kept between calls.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import java.util.ArrayList;
import java.util.List;

public final class PlateiaLayout {

    public static final int ALTURA = 14;
    public static final int GAP = 3;
    public static final int TECLA_H = 10;
    public static final int MARGEM = 8;

    private PlateiaLayout() {
    }

    public static final class Entrada {
        /**
         * The default measure charges 6 px per character and 0 for null; set the real font measure
         * before calling calcular.
         */
        public PlacarLayout.Medida largura = s -> s == null ? 0 : s.length() * 6;

        public int W = 480;

        /**
         * A negative value centres the strip in W; zero or more is the left edge in pixels.
         */
        public int x = -1;

        public int y = 40;

        public String titulo = "";

        public String plano = "";

        /**
         * Each row is {key text, label}; calcular reads indexes 0 and 1 of every row, so each row
         * needs at least two entries.
         */
        public String[][] teclas = new String[0][];
    }

    public static final class Resultado {
        public int[] caixa;
        public int[] selo;
        public int[] plano;
        public int[][] teclas = new int[0][];
        public int[] rotuloX = new int[0];
        public int planoW;
    }

    public static String[] partes(String tecla) {
        // Whitespace-separated key names become separate keycaps; null or blank gives no parts.
        return tecla == null || tecla.isBlank() ? new String[0] : tecla.trim().split("\\s+");
    }

    public static int larguraUma(PlacarLayout.Medida medida, String texto) {
        // A single code point is measured at full size and longer names at 75%, then 6 px of
        // padding is added with a floor of 10; with the default measure "Q" gives 6+6=12 and
        // "CTRL" gives round(24*0.75)+6=24.
        int largura = texto.codePointCount(0, texto.length()) == 1
                ? medida.largura(texto) : Math.round(medida.largura(texto) * 0.75f);
        return Math.max(10, largura + 6);
    }

    public static int larguraTecla(PlacarLayout.Medida medida, String tecla) {
        String[] ps = partes(tecla);
        int w = 0;
        // Parts are joined by 2 px gaps, and a key with no parts still reserves 10 px.
        for (int i = 0; i < ps.length; i++) w += larguraUma(medida, ps[i]) + (i > 0 ? 2 : 0);
        return Math.max(10, w);
    }

    public static Resultado calcular(Entrada e) {
        PlacarLayout.Medida medida = e.largura;
        Resultado r = new Resultado();
        // The seal holds a 12 px left inset for the diamond plus 6 px of padding after the title.
        int seloW = 12 + medida.largura(e.titulo) + 6;
        int planoW = medida.largura(e.plano);
        int n = e.teclas == null ? 0 : e.teclas.length;
        int[] tw = new int[n];
        for (int i = 0; i < n; i++)
            tw[i] = larguraTecla(medida, e.teclas[i][0]) + GAP + medida.largura(e.teclas[i][1]);

        int max = e.W - 2 * MARGEM;
        int k = n;
        int largura;
        // Drops trailing keys one at a time until the strip fits W minus both margins, so only a
        // leading run of keys survives; with W=480 the limit is 464.
        while (true) {
            largura = 4 + seloW + 6 + planoW + 4;
            int teclas = 0;
            for (int i = 0; i < k; i++) teclas += tw[i] + (i > 0 ? 6 : 0);
            if (k > 0) largura += 6 + teclas + 4;
            if (largura <= max || k == 0) break;
            k--;
        }
        // When no keys are left and the strip is still too wide, the plan text absorbs the
        // overflow, floored at 0, and the box takes the full allowed width.
        if (largura > max) {
            planoW = Math.max(0, planoW - (largura - max));
            largura = max;
        }

        int x0 = e.x >= 0 ? e.x : (e.W - largura) / 2;
        r.caixa = new int[]{x0, e.y, largura, ALTURA};
        r.selo = new int[]{x0 + 2, e.y + 2, seloW, TECLA_H};
        int px = r.selo[0] + seloW + 6;
        r.plano = new int[]{px, e.y, planoW, ALTURA};
        r.planoW = planoW;
        r.teclas = new int[k][];
        r.rotuloX = new int[k];
        // Keys start after the plan text, its 4 px padding and a 6 px separator; each advance of
        // tw[i]+6 matches the sum used in the fitting loop.
        int tx = px + planoW + 4 + 6;
        for (int i = 0; i < k; i++) {
            int w = larguraTecla(medida, e.teclas[i][0]);
            r.teclas[i] = new int[]{tx, e.y + 2, w, TECLA_H};
            r.rotuloX[i] = tx + w + GAP;
            tx += tw[i] + 6;
        }
        return r;
    }

    public static final class PainelEntrada {
        public PlacarLayout.Medida largura = s -> s == null ? 0 : s.length() * 6;

        public int W = 480;

        public int H = 270;

        public String titulo = "";

        public String rotuloCamera = "";

        public String rotuloLutador = "";

        public String[] modos = {"", "", ""};

        public String lutadorMaior = "";

        public String verChave = "";

        public String sair = "";

        public String voltar = "";
    }

    public static final class Painel {
        public int[] caixa;
        public int[] titulo;
        public int[] rotuloCamera;
        public int[] rotuloLutador;
        public int[] anterior;
        public int[] nomeLutador;
        public int[] proximo;
        public int[] verChave;
        public int[] sair;
        public int[] voltar;
        public int[][] modos = new int[3][];
        public boolean compacto;
    }

    public static Painel painel(PainelEntrada e) {
        PlacarLayout.Medida medida = e.largura;
        Painel p = new Painel();
        // Screens under 300 px high get smaller buttons, line spacing and padding.
        p.compacto = e.H < 300;
        int bh = p.compacto ? 14 : 16;
        int lh = bh + (p.compacto ? 4 : 6);
        int pad = p.compacto ? 6 : 8;

        int rot = Math.max(medida.largura(e.rotuloCamera), medida.largura(e.rotuloLutador)) + 10;
        int mw = 0;
        for (String m : e.modos) mw = Math.max(mw, medida.largura(m) + 16);
        int linhaCamera = rot + 3 * mw + 6;
        // The name slot wants the longest fighter name plus 12, kept between 80 and 150 px.
        int nome = Math.max(80, Math.min(150, medida.largura(e.lutadorMaior) + 12));
        int linhaLutador = rot + bh + GAP + nome + GAP + bh;
        int b1 = medida.largura(e.verChave) + 16, b2 = medida.largura(e.sair) + 16,
                b3 = medida.largura(e.voltar) + 16;
        int linhaBotoes = b1 + 12 + b2 + GAP + b3;

        int tituloW = medida.largura(e.titulo) + 16;
        // Panel width is the widest row (camera modes, fighter picker, buttons, title) plus
        // padding, raised to 240 and then capped at the screen width minus margins; on a narrow
        // screen the cap wins.
        int w = Math.max(Math.max(linhaCamera, linhaLutador), Math.max(linhaBotoes, tituloW)) + 2 * pad;
        w = Math.min(e.W - 2 * MARGEM, Math.max(240, w));

        int iw = w - 2 * pad;
        // After the cap, mode buttons and the name slot shrink to fit the inner width, each to no
        // less than 24 px.
        if (rot + 3 * mw + 6 > iw) mw = Math.max(24, (iw - rot - 6) / 3);
        nome = Math.max(24, Math.min(nome, iw - rot - 2 * bh - 6));

        // Height is the 11+4 title row, two control lines, a 4 px gap and the button row; compact
        // gives 6+15+18+18+4+14+6=81.
        int h = pad + 11 + 4 + lh + lh + 4 + bh + pad;
        int x = (e.W - w) / 2;
        // The panel is centred horizontally and lifted 30 or 44 px above the bottom edge.
        int y = e.H - h - (p.compacto ? 30 : 44);
        p.caixa = new int[]{x, y, w, h};

        int ix = x + pad, yy = y + pad;
        p.titulo = new int[]{ix, yy, iw, 11};
        yy += 11 + 4;
        p.rotuloCamera = new int[]{ix, yy, rot, bh};
        for (int i = 0; i < 3; i++)
            p.modos[i] = new int[]{ix + rot + i * (mw + GAP), yy, mw, bh};
        yy += lh;
        p.rotuloLutador = new int[]{ix, yy, rot, bh};
        p.anterior = new int[]{ix + rot, yy, bh, bh};
        p.nomeLutador = new int[]{ix + rot + bh + GAP, yy, nome, bh};
        p.proximo = new int[]{p.nomeLutador[0] + nome + GAP, yy, bh, bh};
        yy += lh + 4;
        int sobra = iw - (b1 + b2 + b3 + 12 + GAP);
        // If the three buttons overflow, each takes a third of the inner width less 6, at least 30
        // px.
        if (sobra < 0) {
            int k = Math.max(30, (iw - 6) / 3);
            b1 = b2 = b3 = k;
        }
        p.verChave = new int[]{ix, yy, b1, bh};
        // Back is right-aligned and exit sits GAP to its left, while the key-view button stays at
        // the left edge.
        p.voltar = new int[]{ix + iw - b3, yy, b3, bh};
        p.sair = new int[]{p.voltar[0] - GAP - b2, yy, b2, bh};
        return p;
    }

    public static List<int[]> pecas(Painel p) {
        // List.of rejects null elements, so p must come from painel, which fills every rectangle;
        // the result holds 12 rectangles with the modes last.
        List<int[]> l = new ArrayList<>(List.of(p.titulo, p.rotuloCamera, p.rotuloLutador,
                p.anterior, p.nomeLutador, p.proximo, p.verChave, p.sair, p.voltar));
        for (int[] m : p.modos) l.add(m);
        return l;
    }
}
