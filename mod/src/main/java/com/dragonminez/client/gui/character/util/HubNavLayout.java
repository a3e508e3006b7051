/*
 * Lays out a centred row of capsule buttons above a given baseline and returns one {x, y, width,
 * height} box per capsule. cells picks a total width from the screen and the count, then a gap,
 * then asks widths to divide the inner space. widths splits it evenly or from each label's minimum
 * with shrinking padding, and cells finally centres the row.
 */
package com.dragonminez.client.gui.character.util;

import java.util.Arrays;

public final class HubNavLayout {

    public static final int GAP = 3; // Espaço entre cápsulas.
    public static final int HEIGHT = 24; // Altura de cada cápsula.
    public static final int BOTTOM = 28; // Distância acima da base informada.
    public static final int PAD = 10; // Respiro lateral confortável em cada cápsula.
    public static final int PAD_MIN = 4; // Folga reduzida, tentada depois de PAD.
    public static final int MARGIN = 12; // Margem mínima das bordas.
    public static final int GAP_MIN = 2; // Junta compacta quando nem a folga de último recurso cabe.
    public static final int PAD_TIGHT = 2; // Padding de último recurso sob tela muito estreita.

    private HubNavLayout() {}


    /**
     * 574 for up to seven capsules plus 82 for each one beyond, so nine capsules allow 738.
     */
    public static int maxTotal(int count) {
        return 574 + Math.max(0, count - 7) * 82;
    }

    public static int[][] cells(int screenW, int faixaTop, int count, int[] minWidths) {
        if (count <= 0) {
            return new int[0][];
        }
        // The screen minus both margins, up to the cap, but at least 8 per capsule plus gaps;
        // width 400 with five capsules gives 376.
        int total = Math.max(count * 8 + GAP * (count - 1),
                Math.min(maxTotal(count), screenW - MARGIN * 2));
        // Probes widths at the normal gap without fallback; when no padding tier fits there, the
        // narrower gap frees a few pixels.
        int gap = (minWidths != null && minWidths.length >= count
                && widths(total - GAP * (count - 1), count, minWidths, false) == null)
                ? GAP_MIN : GAP;
        int inner = total - gap * (count - 1);

        int[] widths = widths(inner, count, minWidths, true);
        int soma = gap * (count - 1);
        for (int w : widths) {
            soma += w;
        }

        // floorDiv rounds toward negative infinity, so a row wider than the screen starts at a
        // negative x.
        int x = Math.floorDiv(screenW - soma, 2);
        int y = faixaTop - BOTTOM;
        int[][] out = new int[count][];
        for (int i = 0; i < count; i++) {
            out[i] = new int[]{x, y, widths[i], HEIGHT};
            x += widths[i] + gap;
        }
        return out;
    }

    /**
     * Uses equal shares when no minimums are given or every label plus PAD fits a share. Otherwise
     * it takes the first padding tier whose total fits, spreads the leftover evenly and gives the
     * first entries one extra pixel. With inner 100 and minimums 20, 30, 25, PAD totals 105 and is
     * too wide, so PAD_MIN totals 87 and yields 29, 38, 33. When fallback is false it returns null
     * instead of going on.
     */
    static int[] widths(int inner, int count, int[] minWidths, boolean fallback) {
        int[] widths = new int[count];
        int iguais = Math.max(1, inner / count);

        if (minWidths == null || minWidths.length < count
                || fits(minWidths, count, iguais, PAD)) {
            Arrays.fill(widths, iguais);
            return widths;
        }

        for (int pad : new int[]{PAD, PAD_MIN, PAD_TIGHT}) {
            int soma = 0;
            for (int i = 0; i < count; i++) {
                soma += minWidths[i] + pad;
            }
            if (soma <= inner) {
                int extra = (inner - soma) / count;
                int resto = inner - soma - extra * count;
                for (int i = 0; i < count; i++) {
                    widths[i] = minWidths[i] + pad + extra + (i < resto ? 1 : 0);
                }
                return widths;
            }
        }

        if (!fallback) {
            return null;
        }

        // Each capsule is capped at its minimum plus PAD_TIGHT, never under 8. The largest shared
        // ceiling that fits is then searched, so the widest labels are squeezed first.
        int[] cap = new int[count];
        int teto = 1;
        for (int i = 0; i < count; i++) {
            cap[i] = Math.max(8, minWidths[i] + PAD_TIGHT);
            teto = Math.max(teto, cap[i]);
        }
        // Busca binária do maior limite comum que ainda cabe em inner.
        int lo = 8;
        int hi = teto;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            int soma = 0;
            for (int c : cap) {
                soma += Math.min(c, mid);
            }
            if (soma <= inner) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        int lado = lo;
        int soma = 0;
        for (int i = 0; i < count; i++) {
            widths[i] = Math.min(cap[i], lado);
            soma += widths[i];
        }
        // Even a ceiling of 8 overflows, so equal shares are used.
        if (soma > inner) {
            Arrays.fill(widths, iguais);
            return widths;
        }
        // The leftover is smaller than the number of capsules still under their cap, so one pass
        // hands it all out. If every capsule is already at its cap, the rest stays unused.
        int resto = inner - soma;
        for (int i = 0; i < count && resto > 0; i++) {
            if (cap[i] > widths[i]) {
                widths[i]++;
                resto--;
            }
        }
        return widths;
    }

    private static boolean fits(int[] minWidths, int count, int iguais, int pad) {
        for (int i = 0; i < count; i++) {
            if (minWidths[i] + pad > iguais) {
                return false;
            }
        }
        return true;
    }

    /**
     * Room for the label inside a capsule, never negative.
     */
    public static int labelRoom(int width) {
        return Math.max(0, width - PAD_TIGHT);
    }
}
