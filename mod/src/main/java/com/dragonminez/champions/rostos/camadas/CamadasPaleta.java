/*
 * Fills two 64-entry ARGB palettes, one for each face side, from RGB float triples in 0..1, and
 * keeps a running hash of their contents. montar writes the base slots and restarts the hash.
 * corpo, cima and esclera then override some slots and fold their values into that hash, so they
 * belong after montar. slotDoOlho sends the eye-shadow slots to the band that cima writes.
 */
package com.dragonminez.champions.rostos.camadas;

/** Paletas de 64 cores, uma para cada lado do rosto. */
public final class CamadasPaleta {

    /**
     * Slots that are never written keep 0, slot 0 included.
     */
    public final int[] esq = new int[64];
    public final int[] dir = new int[64];
    private int hash;

    /** Conjunto com rosto de cima: as sombras dos olhos (slots 12/16/18/22) usam faixas próprias. */
    boolean deCima;
    /** Distância, na paleta, entre as faixas de sombra normal e de cima. */
    static final int CIMA = 28;

    public int hash() { return hash; }

    public CamadasPaleta montar(float[] olho1, float[] olho2, float[] cabelo, float[] pele,
                                float[] ssj4Cor, float ssj4Alfa) {
        // The skin defaults to 0xF0C090 when pele is null or shorter than 3.
        int pl = rgb(pele, 0xF0C090);
        // montar clears deCima, so cima has to be called again after it for the shifted band to be
        // used.
        deCima = false;
        for (int lado = 0; lado < 2; lado++) {
            int[] p = lado == 0 ? esq : dir;
            int iris = rgb(lado == 0 ? olho1 : olho2, 0x303030);
            p[1]  = 0xFF141414;
            p[2]  = 0xFFFAFAFA;
            p[3]  = 0xFFD2D6DE;
            p[4]  = 0xFF000000 | iris;
            // For example, the default iris 0x303030 gives 0xFF1A1A1A, because 48 × 0.55 = 26.4 is
            // truncated to 26.
            p[5]  = mul(iris, 0.55f);
            // The iris is lightened 35% toward white: 48 + 207 × 0.35 = 120.45, truncated to 0x78
            // on each channel.
            p[6]  = mix(iris, 0xFFFFFF, 0.35f);
            p[7]  = ssj4Alfa >= 0.5f ? 0xFF1E0E04 : 0xFF060606;
            p[8]  = 0xFFFFFFFF;
            int cab = rgb(cabelo, 0x141414);
            p[9]   = 0xFF000000 | cab;
            p[10]  = mul(cab, 0.6f);
            int aro = ssj4Cor == null ? 0xB3141B : rgb(ssj4Cor, 0xB3141B);
            // The alpha comes from ssj4Alfa clamped to 0..1, so 0.5 gives round(127.5) = 128, and
            // an alpha of 2 or below leaves the slot fully 0.
            int a = Math.round(Math.max(0f, Math.min(1f, ssj4Alfa)) * 255f);
            p[11]  = a <= 2 ? 0 : (a << 24) | aro;
            p[12]  = mul(pl, 0.62f);
            p[13]  = 0xFF4A0E12;
            p[14]  = 0xFFF6F6F0;
            p[15]  = 0xFFC84850;
            p[16]  = mul(pl, 0.55f);
            p[17]  = 0xFFB8E8FF;
            p[18]  = 0xFF000000 | pl;
            p[19]  = 0xFFB9BCC8;
            p[20]  = 0xFF8E2A34;
            p[21]  = 0xFF22060A;
            p[22]  = mul3(pl, 0.86f, 0.80f, 0.80f);
            // Slots 23 and 24 start as skin until corpo replaces them.
            p[23]  = p[24] = 0xFF000000 | pl;
        }
        int h = 17;
        // The hash covers slots 1..22 of both sides, taken alternately.
        for (int i = 1; i < 23; i++) { h = h * 31 + esq[i]; h = h * 31 + dir[i]; }
        hash = h;
        return this;
    }

    /** Cores do traje nos slots 23 e 24. */
    public CamadasPaleta corpo(float[] cor2, float[] cor3) {
        for (int[] p : new int[][] { esq, dir }) {
            if (cor2 != null && cor2.length >= 3) p[23] = mul(rgb(cor2, 0xF0F0F0), 0.957f);
            if (cor3 != null && cor3.length >= 3) p[24] = mul(rgb(cor3, 0xFF7600), 0.92f);
        }
        // Only the left side is folded in, since both sides get the same values here.
        hash = hash * 31 + esq[23];
        hash = hash * 31 + esq[24];
        return this;
    }

    /** Rosto de cima: pele e sombras do olho em faixas deslocadas de CIMA. */
    public CamadasPaleta cima(float[] pele) {
        if (pele == null || pele.length < 3) return this;
        int pl = rgb(pele, 0xF0C090);
        deCima = true;
        for (int[] p : new int[][] { esq, dir }) {
            // These are the same values as montar's slots 12, 16, 18 and 22, placed CIMA = 28
            // slots higher.
            p[40] = mul(pl, 0.62f);
            p[44] = mul(pl, 0.55f);
            p[46] = 0xFF000000 | pl;
            p[50] = mul3(pl, 0.86f, 0.80f, 0.80f);
        }
        hash = hash * 31 + esq[46];
        return this;
    }

    /** Com rosto de cima, os slots de sombra do olho vão para a faixa deslocada. */
    int slotDoOlho(int s) {
        // For example, 16 becomes 44 when deCima is set; any other slot, or any slot without
        // deCima, is returned unchanged.
        return deCima && (s == 12 || s == 16 || s == 18 || s == 22) ? s + CIMA : s;
    }

    /** Esclera colorida; uma cor quase branca mantém a padrão. */
    public CamadasPaleta esclera(float[] cor) {
        if (cor == null || cor.length < 3) return this;
        // A colour with every channel at 0.94 or above counts as near white and leaves slots 2 and
        // 3 as they are.
        if (cor[0] >= 0.94f && cor[1] >= 0.94f && cor[2] >= 0.94f) return this;
        int c = rgb(cor, 0xFAFAFA);
        for (int[] p : new int[][] { esq, dir }) {
            p[2] = 0xFF000000 | c;
            p[3] = mul(c, 0.80f);
        }
        hash = hash * 31 + c;
        return this;
    }

    static int rgb(float[] c, int padrao) {
        if (c == null || c.length < 3) return padrao;
        // Each channel is rounded into 0..255, so 1.2 is capped at 255, and the result has no
        // alpha byte.
        return clamp(c[0]) << 16 | clamp(c[1]) << 8 | clamp(c[2]);
    }
    private static int clamp(float v) { return Math.max(0, Math.min(255, Math.round(v * 255f))); }
    /**
     * Scales each channel, truncates it, caps it at 255 and forces opaque alpha; the default skin
     * × 0.62 gives 148, 119 and 89.
     */
    static int mul(int c, float k) {
        return 0xFF000000
                | Math.min(255, (int) (((c >> 16) & 0xFF) * k)) << 16
                | Math.min(255, (int) (((c >> 8) & 0xFF) * k)) << 8
                | Math.min(255, (int) ((c & 0xFF) * k));
    }
    static int mul3(int c, float kr, float kg, float kb) {
        return 0xFF000000
                | Math.min(255, (int) (((c >> 16) & 0xFF) * kr)) << 16
                | Math.min(255, (int) (((c >> 8) & 0xFF) * kg)) << 8
                | Math.min(255, (int) ((c & 0xFF) * kb));
    }
    /**
     * A linear blend on each channel, where t = 0 gives a and t = 1 gives b; the alpha is forced
     * opaque.
     */
    static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | r << 16 | g << 8 | bb;
    }
}
