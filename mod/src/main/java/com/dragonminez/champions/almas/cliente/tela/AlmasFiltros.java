package com.dragonminez.champions.almas.cliente.tela;

/**
 * Filtros de cor por pixel e reducao pela metade das texturas das almas.
 */
public final class AlmasFiltros {

    private AlmasFiltros() {}

    // ---------- ARGB int ----------

    /** 0 sem filtro · 1 preto e branco · outro: tom escuro azulado. Mantem o alfa. */
    public static int pixel(int argb, int modo) {
        int al = argb >>> 24;
        // Fully transparent pixels and mode 0 are returned untouched.
        if (al == 0 || modo == 0) return argb;
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float l = r * 0.30f + g * 0.59f + b * 0.11f; // luma
        if (modo == 1) {
            // Luma is thresholded at 0.46 into two fixed colours, with no grey levels in between.
            int v = l > 0.46f ? 0xFFFFFF : 0x0A0C18; // sem meios-tons
            return (al << 24) | v;
        }
        // tom escuro azulado a partir da luma
        return (al << 24)
            | (c(l * 0.32f * 0.85f) << 16)   // r
            | (c(l * 0.32f * 0.95f) << 8)    // g
            |  c(l * 0.32f * 1.25f);         // b
    }

    /**
     * Channels are clamped to [0, 1] before scaling to 0..255.
     */
    private static int c(float v) { return Math.round(Math.max(0, Math.min(1, v)) * 255f); }

    /** Reduz pela metade: media 2×2 ponderada pelo alfa. */
    public static int[] meia(int[] px, int w, int h) {
        // An odd width or height drops the last column or row.
        int ow = w / 2, oh = h / 2;
        int[] o = new int[ow * oh];
        for (int y = 0; y < oh; y++) for (int x = 0; x < ow; x++) {
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
                int p = px[(y * 2 + j) * w + (x * 2 + i)];
                int al = p >>> 24;
                sa += al; sr += ((p >> 16) & 0xFF) * al; sg += ((p >> 8) & 0xFF) * al; sb += (p & 0xFF) * al;
            }
            // Colour is weighted by alpha, so transparent texels do not darken the edges. Output
            // alpha is the plain average, and a fully transparent 2×2 block stays 0.
            if (sa > 0) o[y * ow + x] = (sa / 4 << 24) | (sr / sa << 16) | (sg / sa << 8) | (sb / sa);
        }
        return o;
    }
}
