/*
 * Projects triangle batches into flat 2D vertex data. Each triangle from a CofreMalha.Lote goes
 * through the mvp matrix and is clipped against the near plane w = 0.2, which gives zero, one or
 * two triangles. Each surviving vertex is written by emitir into the growing array v: perspective
 * divide, a distance-based horizontal parallax shift, a pull toward the point (ocX, ocY), depth
 * scaled by LONGE, and optional baking of the ninth attribute into the colour. Callers reset the
 * buffer with limpar and then read the first n vertices of v.
 */
package com.dragonminez.champions.natal.cliente.cofre;

import java.util.Arrays;

public final class CofreProjetor {

    /**
     * Descending distance cuts: camada returns the index of the first cut the distance reaches, so
     * 30 gives 0, 12 gives 2, and anything below 5.0 (or NaN) gives 4.
     */
    public static final double[] CORTES = {22.5, 18.5, 10.5, 5.0};
    /**
     * Parallax factor per band, growing as distance shrinks; paralaxe interpolates between
     * consecutive entries.
     */
    public static final double[] PARALAXE = {0.003, 0.006, 0.010, 0.019, 0.031};
    public static final double LONGE = 80.0;

    /**
     * Output vertices, 9 floats each, with initial room for 1536 vertices; emitir doubles it when
     * full.
     */
    public float[] v = new float[9 * 1536];
    /**
     * Count of vertices written, not floats.
     */
    public int n;

    public static int camada(double distUnidades) {
        for (int i = 0; i < CORTES.length; i++) {
            if (distUnidades >= CORTES[i]) {
                return i;
            }
        }
        return 4;
    }

    /**
     * Piecewise-linear over distLimite: for 17.5 the bracket is 20.5..14.5, t = 3/6 = 0.5, giving
     * 0.006 + 0.004 * 0.5 = 0.008. Distances of 27 or more clamp to 0.003, and below 2.5 to 0.031.
     */
    public static double paralaxe(double distUnidades) {
        double[] distLimite = {27.0, 20.5, 14.5, 7.75, 2.5};
        if (distUnidades >= distLimite[0]) {
            return PARALAXE[0];
        }
        for (int i = 0; i + 1 < distLimite.length; i++) {
            if (distUnidades >= distLimite[i + 1]) {
                double t = (distLimite[i] - distUnidades) / (distLimite[i] - distLimite[i + 1]);
                return PARALAXE[i] + (PARALAXE[i + 1] - PARALAXE[i]) * t;
            }
        }
        return PARALAXE[4];
    }

    public void limpar() {
        // Only the count is reset; the array and its grown capacity are reused.
        this.n = 0;
    }

    public void projetar(CofreMalha.Lote lote, double[] mvp, double escala, double mix, double ocX,
                         double ocY, boolean sombreado) {
        // Steps three vertices at a time over lote.v (stride 9); a trailing group of fewer than
        // three vertices is skipped.
        for (int i = 0; i + 2 < lote.n; i += 3) {
            double[][] tri = new double[3][];
            for (int k = 0; k < 3; k++) {
                int b = (i + k) * 9;
                double[] clip = CofreMat.ap4(mvp, lote.v[b], lote.v[b + 1], lote.v[b + 2]);
                // Keeps clip x, y and w (index 3, used as distance) plus the six attributes,
                // dropping clip z, so every per-vertex array has 9 slots.
                tri[k] = new double[]{clip[0], clip[1], clip[3], lote.v[b + 3], lote.v[b + 4],
                        lote.v[b + 5], lote.v[b + 6], lote.v[b + 7], lote.v[b + 8]};
            }
            // recorta o triângulo contra o plano próximo (w >= 0.2)
            double[][] pol = new double[4][];
            // One clipping plane adds at most one vertex, so pol never needs more than 4 slots:
            // one vertex inside gives 3, two inside give 4, none gives 0.
            int pn = 0;
            for (int k = 0; k < 3; k++) {
                double[] a = tri[k];
                double[] b = tri[(k + 1) % 3];
                boolean aIn = a[2] >= 0.2;
                boolean bIn = b[2] >= 0.2;
                if (aIn) {
                    pol[pn++] = a;
                }
                if (aIn != bIn) {
                    // Linear interpolation puts the new vertex exactly on w = 0.2, for example a.w
                    // = 0.1 and b.w = 0.5 give t = 0.25.
                    double t = (0.2 - a[2]) / (b[2] - a[2]);
                    double[] corte = new double[9];
                    for (int c = 0; c < 9; c++) {
                        corte[c] = a[c] + (b[c] - a[c]) * t;
                    }
                    pol[pn++] = corte;
                }
            }
            // Fans the clipped polygon from pol[0]: 3 vertices give one triangle, 4 give two,
            // fewer give nothing.
            for (int k = 1; k + 1 < pn; k++) {
                emitir(pol[0], escala, mix, ocX, ocY, sombreado);
                emitir(pol[k], escala, mix, ocX, ocY, sombreado);
                emitir(pol[k + 1], escala, mix, ocX, ocY, sombreado);
            }
        }
    }

    private void emitir(double[] c, double escala, double mix, double ocX, double ocY,
                        boolean sombreado) {
        // Grows before writing, so index n * 9 + 8 is always in range.
        if ((this.n + 1) * 9 > this.v.length) {
            this.v = Arrays.copyOf(this.v, this.v.length * 2);
        }
        // Clip x/w maps to 0..1 and is then shifted left by escala times the distance parallax; w
        // is at least 0.2 here, so the divide is safe.
        double u = 0.5 + 0.5 * c[0] / c[2] - escala * paralaxe(c[2]);
        double v = 0.5 - 0.5 * c[1] / c[2];
        // mix 1 leaves the point unchanged and mix 0 collapses it onto (ocX, ocY); u = 0.8, ocX =
        // 0.5 and mix 0.5 give 0.65.
        double u2 = ocX + (u - ocX) * mix;
        double v2 = ocY + (v - ocY) * mix;
        double sombra = sombreado ? c[8] : 1.0;
        int b = this.n * 9;
        this.v[b] = (float) u2;
        this.v[b + 1] = (float) v2;
        // Depth is w / 80, clamped at 1 for anything past LONGE.
        this.v[b + 2] = (float) Math.min(1.0, c[2] / LONGE);
        this.v[b + 3] = (float) c[3];
        this.v[b + 4] = (float) c[4];
        this.v[b + 5] = (float) (c[5] * sombra);
        this.v[b + 6] = (float) (c[6] * sombra);
        this.v[b + 7] = (float) (c[7] * sombra);
        // When shaded, the shade factor is already multiplied into slots 5..7, so slot 8 becomes 1
        // to avoid applying it twice.
        this.v[b + 8] = (float) (sombreado ? 1.0 : c[8]);
        this.n++;
    }
}
