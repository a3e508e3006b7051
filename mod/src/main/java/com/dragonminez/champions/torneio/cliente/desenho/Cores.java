/*
 * Fixed ARGB colour palette (0xAARRGGBB) plus pure int helpers that change alpha, blend two
 * colours, lighten, darken or desaturate them. Callers pass the results straight to Pincel. alfa,
 * vezesAlfa and mix clamp their factor to the range 0 to 1. clarear and escurecer use k as given.
 */
package com.dragonminez.champions.torneio.cliente.desenho;

public final class Cores {
    private Cores() {}

    public static final int FUNDO  = 0xFF070D15;
    public static final int FUNDO2 = 0xFF0B1420;
    public static final int PAINEL = 0xFF101B27;
    public static final int PLACA  = 0xFF16283A;
    public static final int PLACA2 = 0xFF1F3547;
    public static final int LINHA  = 0xFF2A3E50;

    public static final int TEXTO      = 0xFFE4EDF3;
    public static final int MUDO       = 0xFF8C9DAC;
    public static final int APAGADO    = 0xFF5C6E7E;

    public static final int OURO      = 0xFFEBC568;
    public static final int CIANO     = 0xFF94CFE2;
    public static final int FOGO      = 0xFFE9845C;

    public static final int OK    = 0xFF92CBA8;
    public static final int MAU   = 0xFFE58A80;
    public static final int AMBAR = 0xFFE9B35C;
    public static final int VOCE  = 0xFF2E2A1C;
    public static final int PERDEU = 0xFF0D151E;

    public static final int VIVO_FUNDO = 0xFF2A1416;
    public static final int CHIP_FUNDO = 0xFF13202C;

    public static final int RELOGIO = 0xFF0A121B;

    public static final int DESTAQUE_A = 0xFF2A1D17;
    public static final int DESTAQUE_B = 0xFF121B26;

    public static final int CINTO_CLARO  = 0xFFF6DE97;
    public static final int CINTO_ESCURO = 0xFFB98F2E;
    public static final int CINTO_MIOLO  = 0xFF1A1508;

    /**
     * The two sides reuse FOGO and CIANO, so changing those changes the sides too.
     */
    public static final int LADO_A = FOGO;
    public static final int LADO_B = CIANO;
    public static final int BORDA  = 0xFFF3B595;

    /**
     * Replaces the alpha outright, ignoring the old one; a=0.5 gives round(127.5) = 128, or 0x80.
     */
    public static int alfa(int c, float a) {
        return (Math.round(Math.max(0f, Math.min(1f, a)) * 255f) << 24) | (c & 0x00FFFFFF);
    }

    /**
     * Scales the existing alpha instead: alpha 0x80 times 0.5 gives 64, or 0x40.
     */
    public static int vezesAlfa(int c, float a) {
        int al = Math.round(((c >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
        return (al << 24) | (c & 0x00FFFFFF);
    }

    /**
     * Linear blend of every channel, alpha included, where t=0 returns a and t=1 returns b. The
     * >>> shift keeps the alpha of 0xFF.. values, which are negative ints, from sign-extending.
     * Halfway between 0 and 255 rounds to 128.
     */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int aa = Math.round(((a >>> 24)) * (1 - t) + ((b >>> 24)) * t);
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (aa << 24) | (r << 16) | (g << 8) | bl;
    }

    /**
     * Moves each RGB channel toward 255 by the fraction k and keeps alpha; r=100 with k=0.5 gives
     * 178.
     */
    public static int clarear(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return (c & 0xFF000000) | (Math.round(r + (255 - r) * k) << 16)
                | (Math.round(g + (255 - g) * k) << 8) | Math.round(b + (255 - b) * k);
    }

    /**
     * Multiplies each RGB channel by k, so k=1 leaves the colour unchanged.
     */
    public static int escurecer(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return (c & 0xFF000000) | (Math.round(r * k) << 16) | (Math.round(g * k) << 8) | Math.round(b * k);
    }

    public static int cinza(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Weighted luminance; cinza then blends toward that grey by k, keeping alpha, so k=1 is
        // fully grey and k=0 is unchanged.
        int l = Math.round(r * 0.30f + g * 0.59f + b * 0.11f);
        return mix(c, (c & 0xFF000000) | (l << 16) | (l << 8) | l, k);
    }
}
