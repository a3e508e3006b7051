/*
 * Splits the vertices into batches of consecutive quads that share a group id, with at most
 * maxQuads quads per batch, and gives each batch an axis-aligned box. distanciaMinima measures how
 * far one of those boxes lies from the origin after an offset is applied.
 */
package com.dragonminez.champions.ambiente.comum;

/** Agrupa quads consecutivos do mesmo grupo em lotes com caixa envolvente. */
public final class NatalDecoLotes {
    public static final double EXCESSO = 1.15;
    /**
     * For each batch, quads run from ini up to fim, with fim excluded, and grupo holds the batch's
     * group id. caixa stores six floats per batch: min x, y, z, then max x, y, z.
     */
    public final int[] ini, fim, grupo;
    public final float[] caixa;

    private NatalDecoLotes(int[] ini, int[] fim, int[] grupo, float[] caixa) {
        this.ini = ini; this.fim = fim; this.grupo = grupo; this.caixa = caixa;
    }

    public static boolean grupoDesligado(float[] grupo, int id, double recinto) {
        // The array holds two floats per id, and only the first is tested. An id outside the array
        // always reports the group as on.
        return id >= 0 && id * 2 < grupo.length && grupo[id * 2] >= 1_000_000f && recinto < 1_000_000;
    }

    public int quantos() { return ini.length; }

    public static NatalDecoLotes calcular(float[] vertices, int nVertices, int maxQuads) {
        // A batch closes at maxQuads quads even if the group continues. A maxQuads below 1 acts as
        // 1.
        int quads = nVertices / 4, n = 0, lote = Math.max(1, maxQuads);
        int[] ini = new int[Math.max(1, quads)], fim = new int[ini.length], grupo = new int[ini.length];
        float[] caixa = new float[ini.length * 6];
        for (int q = 0; q < quads;) {
            int g = Math.round(vertices[q * 4 * NatalDecoDados.FLOATS_VERTICE + NatalDecoDados.GRUPO_VERTICE]);
            int s = q;
            double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            while (q < quads && q - s < lote && Math.round(vertices[q * 4 * NatalDecoDados.FLOATS_VERTICE
                    + NatalDecoDados.GRUPO_VERTICE]) == g) {
                for (int k = 0; k < 4; k++) {
                    int o = (q * 4 + k) * NatalDecoDados.FLOATS_VERTICE;
                    for (int c = 0; c < 3; c++) {
                        double p = vertices[o + c], t = vertices[o + 13 + c];
                        // Floats 0–2 of a vertex are its position and 13–15 are a second point. r
                        // extends 15% past the position, away from that point. So position 10 with
                        // a second point at 0 gives 11.5, and the box spans 0 to 11.5 on that
                        // axis.
                        double r = t + EXCESSO * (p - t);
                        double lo = Math.min(p, Math.min(t, r)), hi = Math.max(p, Math.max(t, r));
                        if (lo < b[c]) b[c] = lo;
                        if (hi > b[3 + c]) b[3 + c] = hi;
                    }
                }
                q++;
            }
            ini[n] = s; fim[n] = q; grupo[n] = g;
            for (int c = 0; c < 3; c++) {
                // After the 0.01 padding, a further one-step outward rounding keeps the float cast
                // from shrinking the box.
                caixa[n * 6 + c] = Math.nextDown((float) (b[c] - 0.01));
                caixa[n * 6 + 3 + c] = Math.nextUp((float) (b[3 + c] + 0.01));
            }
            n++;
        }
        // The arrays were sized for one batch per quad, so they are trimmed to the n batches
        // produced. That n is 0 when there are no quads.
        int[] i = new int[n]; int[] f = new int[n]; int[] h = new int[n]; float[] c = new float[n * 6];
        System.arraycopy(ini, 0, i, 0, n); System.arraycopy(fim, 0, f, 0, n);
        System.arraycopy(grupo, 0, h, 0, n); System.arraycopy(caixa, 0, c, 0, n * 6);
        return new NatalDecoLotes(i, f, h, c);
    }

    public static double distanciaMinima(float[] lotes, int lote, double dx, double dy, double dz) {
        double x0 = lotes[lote * 6] + dx, y0 = lotes[lote * 6 + 1] + dy, z0 = lotes[lote * 6 + 2] + dz;
        double x1 = lotes[lote * 6 + 3] + dx, y1 = lotes[lote * 6 + 4] + dy, z1 = lotes[lote * 6 + 5] + dz;
        // For each axis, this is the gap from the origin to the shifted range, or zero if the
        // range contains the origin. A range of 2..5 gives 2, and a range of -5..-3 gives 3.
        double ex = x0 > 0 ? x0 : (x1 < 0 ? -x1 : 0);
        double ey = y0 > 0 ? y0 : (y1 < 0 ? -y1 : 0);
        double ez = z0 > 0 ? z0 : (z1 < 0 ? -z1 : 0);
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }
}
