/*
 * Computes the pixel rectangles of a match scoreboard from plain inputs, without drawing anything.
 * Two side plates flank a taller clock box, and each plate holds diamonds, a name area and
 * optional face squares; a label row and an optional row of chips sit below them. calcular reads
 * an Entrada, whose Medida function supplies text widths, and returns a Resultado in which each
 * rectangle is an int array of x, y, width and height. The compacto flag shrinks the plate and
 * diamond sizes and leaves out the chip row.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import java.util.ArrayList;
import java.util.List;

public final class PlacarLayout {

    public static final int GAP = 3;
    public static final int CHIP_H = 10;
    public static final int MAX_CHIPS = 3;
    public static final float CHIP_ESCALA = 0.75F;

    private PlacarLayout() {
    }

    public interface Medida {
        int largura(String texto);
    }

    public static final class Entrada {
        /**
         * The default measure counts 6 pixels per character, and null has zero width.
         */
        public Medida largura = s -> s == null ? 0 : s.length() * 6;
        public int W = 480;
        /**
         * A negative x centers the scoreboard within W.
         */
        public int x = -1;
        public int y = 4;

        public String nomeA = "";
        public String nomeB = "";
        public int losangos = 2;

        public int relogioW = 30;
        public String rotulo = "";
        public String[] chips = new String[0];

        public boolean compacto;

        public int membros;
    }

    public static final class Resultado {
        /**
         * Each rectangle here and in the arrays below is {x, y, width, height}.
         */
        public int[] caixa;
        public int[] placaA;
        public int[] placaB;
        public int[] relogio;
        public int[] rotulo;

        public int[] nomeA;
        public int[] nomeB;
        public int[][] losangosA;
        public int[][] losangosB;
        public int[][] chips;

        public int[][] rostosA = new int[0][];
        public int[][] rostosB = new int[0][];

        public int losango;
        public float escalaRelogio;
    }

    public static Resultado calcular(Entrada e) {
        Medida L = e.largura;
        Resultado R = new Resultado();

        boolean c = e.compacto;
        int ph = c ? 16 : 18;
        int d = c ? 7 : 9;
        // The clock box is 6 taller than a plate, so plates placed at y + 3 sit centered beside
        // it.
        int rh = ph + 6;

        R.losango = d;
        R.escalaRelogio = c ? 1.25F : 1.5F;

        // The diamond count is clamped to 1..5, and each diamond takes d plus 2 of spacing, so 2
        // full-size diamonds need 22 pixels.
        int n = Math.max(1, Math.min(5, e.losangos));
        int los = n * (d + 2);

        int rw = Math.max(c ? 34 : 40, e.relogioW + 12);

        int nome = Math.max(L.largura(e.nomeA), L.largura(e.nomeB));
        int m = Math.max(0, Math.min(2, e.membros));
        int rs = ph - 6;
        // Faces are squares 6 smaller than the plate height, each with 2 of spacing and 2 extra at
        // the end; with no members the face area is zero.
        int fw = m == 0 ? 0 : m * (rs + 2) + 2;
        int pw = (nome + 12) + los + 6 + fw;

        // Clamps the plate to 96..156 (64..110 when compact), plus the face area. With the
        // defaults, empty names and 2 diamonds give 0 + 12 + 22 + 6 = 40, which is raised to 96.
        pw = Math.max((c ? 64 : 96) + fw, Math.min((c ? 110 : 156) + fw, pw));

        // This is half of what W leaves after 8-pixel margins, the clock and two gaps, and the
        // plate shrinks to it when it is narrower. With W 480 and a 42-wide clock this is 208, so
        // 96 stands, the total width is 240 and the board starts at x 120.
        int cabe = (e.W - 16 - rw - 2 * GAP) / 2;
        pw = Math.max(Math.min(pw, cabe), Math.min(48, cabe));

        int tw = 2 * pw + rw + 2 * GAP;
        int x0 = e.x >= 0 ? e.x : (e.W - tw) / 2;
        int y = e.y;

        R.placaA = new int[]{x0, y + 3, pw, ph};
        R.relogio = new int[]{x0 + pw + GAP, y, rw, rh};
        R.placaB = new int[]{x0 + pw + GAP + rw + GAP, y + 3, pw, ph};

        int ly = y + 3 + (ph - d) / 2;
        R.losangosA = new int[n][];
        R.losangosB = new int[n][];
        for (int k = 0; k < n; k++) {
            // Side A's diamonds start at its inner edge next to the clock and run outward; side B
            // mirrors them.
            R.losangosA[k] = new int[]{R.placaA[0] + pw - 5 - d - k * (d + 2), ly, d, d};
            R.losangosB[k] = new int[]{R.placaB[0] + 5 + k * (d + 2), ly, d, d};
        }

        // Names get whatever remains after padding, diamonds and faces, but never less than 8;
        // side B's name is right-aligned against its faces.
        int nw = Math.max(8, pw - 12 - los - 4 - fw);
        R.nomeA = new int[]{R.placaA[0] + 6 + fw, y + 3 + (ph - 8) / 2, nw, 8};
        R.nomeB = new int[]{R.placaB[0] + pw - 6 - nw - fw, y + 3 + (ph - 8) / 2, nw, 8};

        R.rostosA = new int[m][];
        R.rostosB = new int[m][];
        for (int k = 0; k < m; k++) {
            R.rostosA[k] = new int[]{R.placaA[0] + 5 + k * (rs + 2), y + 3 + (ph - rs) / 2, rs, rs};
            R.rostosB[k] = new int[]{R.placaB[0] + pw - 5 - rs - k * (rs + 2), y + 3 + (ph - rs) / 2, rs, rs};
        }

        int yy = y + rh + 2;
        // The label row starts 2 below the clock; 11 is its height plus a 2-pixel gap.
        R.rotulo = new int[]{x0, yy, tw, 9};
        yy += 11;

        List<int[]> chips = new ArrayList<>();
        if (!c && e.chips != null && e.chips.length > 0) {
            int k = Math.min(MAX_CHIPS, e.chips.length);
            int[] ws = new int[k];
            int soma;
            // drop chips from the end until the row fits the total width
            while (true) {
                soma = 0;
                for (int i = 0; i < k; i++) {
                    // Each chip is its scaled text width plus 15 of padding, capped at the total
                    // width; for example, 10 characters at 6 pixels give 45 + 15 = 60.
                    ws[i] = Math.min(tw, Math.round(L.largura(e.chips[i]) * CHIP_ESCALA) + 15);
                    soma += ws[i] + (i > 0 ? GAP : 0);
                }
                // One chip is kept even when it alone fills the whole row.
                if (soma <= tw || k == 1) {
                    break;
                }
                k--;
            }
            // Centers the remaining chips within the total width.
            int cx = x0 + Math.max(0, (tw - soma) / 2);
            for (int i = 0; i < k; i++) {
                chips.add(new int[]{cx, yy, Math.min(ws[i], tw), CHIP_H});
                cx += ws[i] + GAP;
            }
            yy += CHIP_H;
        } else {
            // Without chips the trailing gap is taken back, so the box ends right under the label
            // row.
            yy -= 2;
        }
        R.chips = chips.toArray(new int[0][]);

        // The outer box spans from the top of the clock down to the last row.
        R.caixa = new int[]{x0, y, tw, yy - y};
        return R;
    }
}
