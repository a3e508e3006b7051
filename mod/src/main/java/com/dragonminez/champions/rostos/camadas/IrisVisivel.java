/*
 * Measures where the eye artwork actually shows after composition. It composes one eye cell into
 * the scratch buffer, collects horizontal runs of opaque pixels for each row and face side, and
 * takes a bounding box of those runs. A second box comes from the cell's own palette slots 4 to 7,
 * shifted by the pupil offset. Each side's centre and radius come from the run box, merged with
 * the slot box when the two overlap horizontally.
 */
package com.dragonminez.champions.rostos.camadas;

import java.util.Arrays;

/** Trechos visíveis da íris em cada olho, tirados da composição real. */
public final class IrisVisivel {
    /**
     * Runs are stored flat, four ints each; only the first quantas runs count, and the array may
     * be longer.
     */
    public final int[] linhas;
    public final int quantas;
    /**
     * These hold one value per side, index 0 for left and 1 for right, and a side with no runs
     * keeps 0.
     */
    public final float[] cx = new float[2];
    public final float[] cy = new float[2];
    public final float[] raio = new float[2];

    private IrisVisivel(int[] linhas, int quantas) {
        this.linhas = linhas;
        this.quantas = quantas;
    }

    public static IrisVisivel de(CamadasConjunto conjunto, CamadasConjunto.Quadro quadro,
                                 CamadasConjunto.Celula olho, int dx, int dy,
                                 CamadasConjunto.Celula celulaSombra, int sombraOffset,
                                 CamadasConjunto.Celula celulaContorno, CamadasPaleta paleta,
                                 boolean comSombra, boolean comContorno, boolean comSobre,
                                 CamadasCompositor.Rascunho rascunho, CamadasCompositor.Rascunho rascunhoContorno) {
        // Returns null when there is no eye cell or when comporAcesa returns false.
        if (olho == null || !CamadasCompositor.comporAcesa(conjunto, quadro, olho, dx, dy,
                celulaSombra, sombraOffset, celulaContorno, paleta, comSombra, comContorno,
                comSobre, false, rascunho, rascunhoContorno)) return null;

        int cel = conjunto.cel;
        int meio = cel / 2;
        int n = 0;
        // The first output buffer is read as cel × cel pixels in row-major order.
        int[] pixels = rascunho.saida[0];
        // Starts with room for 64 runs and doubles when full.
        int[] fim = new int[256];
        int[] minX = new int[] { cel, cel };
        int[] maxX = new int[] { -1, -1 };
        int[] minY = new int[] { cel, cel };
        int[] maxY = new int[] { -1, -1 };
        // Trechos horizontais opacos, por linha e por lado: [início, fim, y, lado]
        for (int y = 0; y < cel; y++) {
            for (int lado = 0; lado < 2; lado++) {
                // The left side covers x from 0 to meio - 1 and the right from meio to cel - 1.
                // The loop runs one step past the end, where opaco is false, so a run that touches
                // the edge is still closed; with cel 32, x = 16 closes the left runs.
                int ini = lado == 0 ? meio : cel;
                int inicio = -1;
                for (int x = lado == 0 ? 0 : meio; x <= ini; x++) {
                    boolean opaco = x < ini && pixels[y * cel + x] >>> 24 != 0
                            && pixels[y * cel + x] != (lado == 0 ? paleta.esq : paleta.dir)[8];
                    if (opaco && inicio < 0) {
                        inicio = x;
                    }
                    if (!opaco && inicio >= 0) {
                        if (4 * n == fim.length) {
                            fim = Arrays.copyOf(fim, fim.length * 2);
                        }
                        fim[4 * n] = inicio;
                        fim[4 * n + 1] = x;
                        fim[4 * n + 2] = y;
                        fim[4 * n + 3] = lado;
                        n++;
                        minX[lado] = Math.min(minX[lado], inicio);
                        // maxX and maxY are exclusive ends, like the end of a run.
                        maxX[lado] = Math.max(maxX[lado], x);
                        minY[lado] = Math.min(minY[lado], y);
                        maxY[lado] = Math.max(maxY[lado], y + 1);
                        inicio = -1;
                    }
                }
            }
        }
        if (n == 0) return null;
        IrisVisivel visivel = new IrisVisivel(fim, n);
        int[] sx0 = new int[] { cel, cel };
        int[] sx1 = new int[] { -1, -1 };
        int[] sy0 = new int[] { cel, cel };
        int[] sy1 = new int[] { -1, -1 };
        for (int k = 0; k < olho.idx.length; k++) {
            int val = olho.val[k];
            // Only slot entries 4 to 7 count, which montar fills from the iris colour plus slot
            // 7's dark tone.
            if (!CamadasConjunto.ehSlot(val)) continue;
            int slot = val & 0x3f;
            if (slot < 4 || slot > 7) continue;
            int col = olho.idx[k] % cel;
            // The side is chosen from the column before the dx shift is added.
            int lado = col < meio ? 0 : 1;
            int px = col + dx;
            int py = olho.idx[k] / cel + dy;
            sx0[lado] = Math.min(sx0[lado], px);
            sx1[lado] = Math.max(sx1[lado], px + 1);
            sy0[lado] = Math.min(sy0[lado], py);
            sy1[lado] = Math.max(sy1[lado], py + 1);
        }
        for (int lado = 0; lado < 2; lado++) {
            if (maxX[lado] < 0) continue;
            // The slot box is used only when it overlaps the run box horizontally; otherwise the
            // run box alone decides.
            boolean usa = sx1[lado] >= 0 && sx1[lado] > minX[lado] && sx0[lado] < maxX[lado];
            int x0 = usa ? Math.min(sx0[lado], minX[lado]) : minX[lado];
            int x1 = usa ? Math.max(sx1[lado], maxX[lado]) : maxX[lado];
            int y0 = usa ? Math.min(sy0[lado], minY[lado]) : minY[lado];
            int y1 = usa ? Math.max(sy1[lado], maxY[lado]) : maxY[lado];
            visivel.cx[lado] = (x0 + x1) / 2f;
            visivel.cy[lado] = (y0 + y1) / 2f;
            // The radius is half the larger extent and at least 1, so runs spanning x 5..11 and y
            // 8..12 give cx 8, cy 10 and raio 3.
            visivel.raio[lado] = Math.max(1f, Math.max(x1 - x0, y1 - y0) / 2f);
        }
        return visivel;
    }
}
