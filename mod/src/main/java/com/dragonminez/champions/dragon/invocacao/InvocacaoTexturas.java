package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.colheita.cliente.AmPalcoGl;

/**
 * Texturas da invocação, geradas em código via {@link AmPalcoGl}.
 *
 * Atlas 4×4 de células 128², nesta ordem:
 *   0 POEIRA   1 FAISCA   2 BOKEH  3 CHAMA
 *   4 LASCA    5 BRILHO   6 FUMACA 7 ESTRELA
 *   8–15 (livres)
 */
public final class InvocacaoTexturas {

    /**
     * ATLAS must stay 4 × CELULA, because celula() and atlas() assume a 4×4 grid.
     */
    public static final int RUIDO = 128, ATLAS = 512, CELULA = 128;
    public static final int POEIRA = 0, FAISCA = 1, BOKEH = 2, CHAMA = 3,
            LASCA = 4, BRILHO = 5, FUMACA = 6, ESTRELA = 7;

    private InvocacaoTexturas() {}

    /** Pede as duas texturas. Depois é só {@link #ruido()}/{@link #atlas()}. */
    public static void pedir() {
        // These keys must match the ones in ruido() and atlas() exactly.
        AmPalcoGl.pedir("invocacao_ruido_v3", RUIDO, RUIDO, InvocacaoTexturas::ruido);
        AmPalcoGl.pedir("invocacao_atlas_v3", ATLAS, ATLAS, InvocacaoTexturas::atlas);
    }

    public static AmPalcoGl.Tex ruido() {
        return AmPalcoGl.textura("invocacao_ruido_v3", RUIDO, RUIDO, false, true,
                InvocacaoTexturas::ruido);
    }

    public static AmPalcoGl.Tex atlas() {
        return AmPalcoGl.textura("invocacao_atlas_v3", ATLAS, ATLAS, false, false,
                InvocacaoTexturas::atlas);
    }

    /** Retângulo {@code [u0,v0,u1,v1]} de uma célula do atlas 4×4 — com uma
     *  pequena borda pro bilinear não ler a célula vizinha. */
    public static float[] celula(int c) {
        // The 0.002 UV inset is about one texel of the 512 atlas. For example, cell 5 gives
        // [0.252, 0.252, 0.498, 0.498]. Cells 8–15 resolve to the blank bottom rows.
        final float s = 1f / 4f;
        int x = c % 4, y = c / 4;
        return new float[]{x * s + 0.002f, y * s + 0.002f,
                (x + 1) * s - 0.002f, (y + 1) * s - 0.002f};
    }

    /* ---------------- ruído de valor (FBM tileável, hash inteiro) ---------------- */

    private static double h(int x, int y, int seed) {
        // An integer hash of the lattice point and seed. The low 24 bits map to [0, 1], and the
        // same inputs always give the same value.
        long n = x * 374761393L + y * 668265263L + (long) seed * 2147483647L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        n ^= (n >>> 16);
        return (n & 0xFFFFFFL) / (double) 0xFFFFFF;
    }

    /** Ruído de valor bilinear com período {@code per} (tileável). */
    private static double vn(double x, double y, int per, int seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        // floorMod wraps lattice indices, so x and x + per read the same corners. This is what
        // makes the noise tile.
        int a = Math.floorMod(x0, per), b = Math.floorMod(x0 + 1, per);
        int c = Math.floorMod(y0, per), d = Math.floorMod(y0 + 1, per);
        double v00 = h(a, c, seed), v10 = h(b, c, seed);
        double v01 = h(a, d, seed), v11 = h(b, d, seed);
        return (v00 * (1 - fx) + v10 * fx) * (1 - fy) + (v01 * (1 - fx) + v11 * fx) * fy;
    }

    /** FBM de 4 oitavas, tileável em {@code base}. Amplitude decrescente. */
    private static double fbm(double u, double v, int base, int seed) {
        // The amplitudes are .55, .275, .1375 and .06875 at periods base, 2·base, 4·base and
        // 8·base. Dividing by their sum keeps the result in [0, 1].
        double s = 0, a = 0.55, t = 0;
        int p = base;
        for (int o = 0; o < 4; o++) {
            s += a * vn(u * p, v * p, p, seed + o * 31);
            t += a;
            a *= 0.5;
            p *= 2;
        }
        return s / t;
    }

    private static double smooth(double a, double b, double x) {
        // a may exceed b to get a falling edge, for example smooth(1, .25, x) is 1 for x ≤ .25. a
        // must not equal b.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** RUIDO 128²: 3 canais de FBM em frequências diferentes; alpha cheio. */
    private static void ruido(int x, int y, double u, double v, double[] o) {
        // Samples at texel centers in [0, 1), so the base-4 and base-8 FBM wraps at the texture
        // edge.
        double bu = (x + .5) / RUIDO, bv = (y + .5) / RUIDO;
        o[0] = smooth(.30, .75, fbm(bu, bv, 4, 11));
        o[1] = smooth(.45, .85, fbm(bu, bv, 8, 57));
        o[2] = smooth(.25, .80, fbm(bu, bv * 4, 2, 93));
        o[3] = 1;
    }

    /** ATLAS 4×4: cada célula desenha uma forma; o alpha é a cobertura da forma
     *  e a luminância vai nos três canais de cor. */
    private static void atlas(int x, int y, double u, double v, double[] o) {
        int c = (x / CELULA) + (y / CELULA) * 4;
        // Cell-local coordinates run over (-1, 1), sampled at texel centers.
        double px = ((x % CELULA) + .5) / CELULA * 2 - 1;
        double py = ((y % CELULA) + .5) / CELULA * 2 - 1;
        double r = Math.sqrt(px * px + py * py);
        // aa is 1.25 texels in cell units, because 2 units span 128 texels. l defaults to white.
        double l = 1, aa = 0.01953125, a = 0;
        switch (c) {
            case POEIRA -> { // elipse achatada com borda corroída por ruído
                double n = fbm((px + 1) * .5, (py + 1) * .5, 4, 5);
                double el = Math.sqrt(px * px / .90 + py * py / .14) + (n - .5) * .70;
                a = smooth(1.0, .25, el) * .80;
                l = .82 + .18 * smooth(.80, .20, el);
            }
            case FAISCA -> { // cruz fina com miolo brilhante
                double cruz = Math.max(smooth(.14, 0, Math.abs(px)) * smooth(1, .10, Math.abs(py)),
                        smooth(.14, 0, Math.abs(py)) * smooth(1, .10, Math.abs(px)));
                a = Math.max(cruz * .9, Math.pow(Math.max(0, 1 - r / .55), 2.2));
            }
            case BOKEH -> { // disco com anel mais forte na borda
                double disco = smooth(1, 1 - 4 * aa, r);
                a = disco * (.55 + .45 * smooth(.55, .96, r));
            }
            case CHAMA -> { // gota esticada pra cima
                double cx = px + .18 * py * py;
                double k = smooth(.95, -.20, Math.abs(cx) * (1.6 - py * .55) + (py + 1) * .12);
                a = k * smooth(-1.0, -.55, py);
                l = .75 + .25 * (1 - Math.abs(cx));
            }
            case LASCA -> { // interseção de dois discos deslocados, com nervura no meio
                double qx = px + .12 * py * py, qy = py * .95;
                double r1 = Math.sqrt((qx + .46) * (qx + .46) + qy * qy);
                double r2 = Math.sqrt((qx - .46) * (qx - .46) + qy * qy);
                double dentro = smooth(.98, .98 - 5 * aa, r1) * smooth(.98, .98 - 5 * aa, r2);
                double nervura = smooth(.16, 0, Math.abs(qx)) * smooth(.95, .30, Math.abs(qy));
                a = dentro;
                l = .72 + .18 * smooth(.98, .70, Math.max(r1, r2)) + .10 * nervura;
            }
            case BRILHO -> { // clarão radial
                a = Math.pow(Math.max(0, 1 - r), 2.1);
            }
            case FUMACA -> { // nuvem moldada por ruído
                double n = fbm((px + 1) * .5, (py + 1) * .5, 4, 19);
                a = smooth(.95, .20, r) * smooth(.25, .70, n) * .80;
                l = .90;
            }
            case ESTRELA -> { // quatro raios, diagonais curtas e miolo
                double cruz = Math.max(smooth(.06, 0, Math.abs(px)) * smooth(1, .08, Math.abs(py)),
                        smooth(.06, 0, Math.abs(py)) * smooth(1, .08, Math.abs(px)));
                double diag = smooth(.05, 0, Math.abs(Math.abs(px) - Math.abs(py))) * smooth(.5, .04, r);
                a = Math.max(Math.max(cruz, diag * .75), Math.pow(Math.max(0, 1 - r / .22), 1.6));
            }
            default -> a = 0; // célula livre: alpha zero
        }
        // Color is grey luminance only; the shape lives in alpha, clamped to [0, 1].
        o[0] = l; o[1] = l; o[2] = l; o[3] = Math.max(0, Math.min(1, a));
    }
}
