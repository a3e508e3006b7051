package com.dragonminez.champions.sintonia.apresentacao;

/**
 * A paleta da câmara do Sintonia e suas primitivas puras de cor e de curva.
 * Os três selos: sentir={@link #SENTIR}, conter={@link #CONTER},
 * sustentar={@link #SUSTENTAR}.
 */
public final class SintoniaCores {

    private SintoniaCores() {
    }

    // Tintas do painel.
    public static final int PAINEL = 0xFF101B27;
    public static final int PLACA = 0xFF16283A;
    public static final int PLACA2 = 0xFF1F3547;
    public static final int FUNDO = 0xFF0A1118;
    public static final int LINHA = 0xFF2A3E50;
    public static final int TINTA = 0xFF06090D;
    public static final int TEXTO = 0xFFE4EDF3;
    public static final int MUDO = 0xFF8C9DAC;
    public static final int DICA = 0xFF8697A7;
    public static final int APAGADO = 0xFF5C6E7E;
    public static final int OURO = 0xFFEBC568;
    public static final int CIANO = 0xFF94CFE2;
    // Os selos: sentir / conter / sustentar.
    public static final int SENTIR = 0xFFD9DEE6;
    public static final int CONTER = 0xFFFFC857;
    public static final int SUSTENTAR = 0xFFFF6A3D;

    /**
     * Order must match SELOS: indiceSelo's result indexes this array.
     */
    private static final int[] SELO = {SENTIR, CONTER, SUSTENTAR};
    public static final String[] SELOS = {"sentir", "conter", "sustentar"};
    public static final int CERAMICA = 0xFFEDE6D8;
    public static final int CERAMICA_SOMBRA = 0xFFB9AE9A;
    public static final int VAZIO_TOPO = 0xFF1D2733;
    public static final int VAZIO_BASE = 0xFF0C1219;
    public static final int NUCLEO = 0xFFFFF0B0;
    public static final int BRASA = 0xFFFF7C34;
    public static final int RACHA = 0xFFE8344A;
    public static final int RACHA_CLARA = 0xFFFF9AA6;
    public static final int RACHA_TEXTO = 0xFFFF7483;
    public static final int EMENDA = 0xFFFFD46B;
    public static final int EMENDA_LUZ = 0xFFFFF6CF;
    public static final int EMENDA_SOMBRA = 0xFF9A6A1C;
    public static final int OK = 0xFF92CBA8;
    public static final int MAU = 0xFFE58A80;

    /**
     * Out-of-range indices are clamped: -1 (what indiceSelo returns for unknown) gives SENTIR, 7
     * gives SUSTENTAR.
     */
    public static int selo(int indice) {
        return SELO[Math.max(0, Math.min(2, indice))];
    }

    /**
     * Exact, case-sensitive match; -1 when not found.
     */
    public static int indiceSelo(String selo) {
        for (int i = 0; i < SELOS.length; i++) {
            if (SELOS[i].equals(selo)) return i;
        }
        return -1;
    }

    /** A cor de cada raça ({@link #OURO} para nula ou desconhecida). */
    public static int raca(String chave) {
        if (chave == null) return OURO;
        // Keys are matched exactly, lower case.
        return switch (chave) {
            case "human" -> 0xFFF2EEE2;
            case "saiyan" -> 0xFFE0243C;
            case "namekian" -> 0xFF2FBF71;
            case "frostdemon" -> 0xFFB79CFF;
            case "android" -> 0xFFFFB347;
            case "bioandroid" -> 0xFFF2C6E8;
            case "majin" -> 0xFFE0508C;
            case "sphinxian" -> 0xFFB43CF0;
            case "demon" -> 0xFFD9D43A;
            case "grays" -> 0xFFE9E4DC;
            default -> OURO;
        };
    }

    /** Coloca um alfa (0..1) numa cor RGB. */
    public static int alfa(int rgb, float a) {
        // Replaces any existing alpha; a 0.5 gives round(127.5) = 128, i.e. 0x80.
        int al = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        return (al << 24) | (rgb & 0x00FFFFFF);
    }

    /** Multiplica o alfa de uma cor ARGB pelo fator (0..1). */
    public static int vezes(int argb, float fator) {
        // >>> keeps the alpha unsigned; 0xFF with factor 0.5 gives 128.
        int al = argb >>> 24;
        int novo = Math.round(al * Math.max(0f, Math.min(1f, fator)));
        return (novo << 24) | (argb & 0x00FFFFFF);
    }

    /** Mistura linear entre duas cores ARGB (t 0..1). */
    public static int mix(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        // Each channel, alpha included, is interpolated and rounded on its own; t is clamped, so
        // values outside 0..1 do not extrapolate.
        int aa = Math.round(((a >>> 24) * (1 - k)) + ((b >>> 24) * k));
        int ar = Math.round((((a >> 16) & 0xFF) * (1 - k)) + (((b >> 16) & 0xFF) * k));
        int ag = Math.round((((a >> 8) & 0xFF) * (1 - k)) + (((b >> 8) & 0xFF) * k));
        int ab = Math.round(((a & 0xFF) * (1 - k)) + ((b & 0xFF) * k));
        return (aa << 24) | (ar << 16) | (ag << 8) | ab;
    }

    /** Clareia a cor (mistura com o branco, mantendo o alfa). */
    public static int clarear(int cor, float k) {
        // The target carries the same alpha, so only RGB moves.
        return mix(cor, (cor & 0xFF000000) | 0x00FFFFFF, k);
    }

    /** Escurece a cor (mistura com o preto, mantendo o alfa). */
    public static int escurecer(int cor, float k) {
        return mix(cor, cor & 0xFF000000, k);
    }

    /** Dessatura a cor até cinza (k=1 → cinza puro). */
    public static int cinza(int cor, float k) {
        int r = (cor >> 16) & 0xFF, g = (cor >> 8) & 0xFF, b = cor & 0xFF;
        // Weights sum to 1, so lum stays within 0..255; alpha does not enter.
        int lum = Math.round(r * 0.30f + g * 0.59f + b * 0.11f);
        return mix(cor, (cor & 0xFF000000) | (lum << 16) | (lum << 8) | lum, k);
    }

    /** Luminância WCAG de uma cor ARGB (0..1). */
    public static double luminancia(int argb) {
        double r = canal((argb >> 16) & 0xFF);
        double g = canal((argb >> 8) & 0xFF);
        double b = canal(argb & 0xFF);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double canal(int v) {
        double c = v / 255.0;
        // Linearizes an sRGB channel; alpha is ignored throughout.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Razão de contraste WCAG (1..21) entre duas cores ARGB. */
    public static double contraste(int a, int b) {
        double la = luminancia(a), lb = luminancia(b);
        double hi = Math.max(la, lb), lo = Math.min(la, lb);
        // The 0.05 offsets bound the ratio: white on black gives 1.05 / 0.05 = 21, equal colors
        // give 1.
        return (hi + 0.05) / (lo + 0.05);
    }

    /** Curva suave (smoothstep) em 0..1. */
    public static float suave(float p) {
        float t = Math.max(0f, Math.min(1f, p));
        // Zero slope at both ends; p = 0.5 gives 0.5, p = 0.25 gives 0.15625.
        return t * t * (3f - 2f * t);
    }

    /** Ease-out cúbico em 0..1. */
    public static float sai(float p) {
        float t = Math.max(0f, Math.min(1f, p));
        float inv = 1f - t;
        // Fast start, zero slope at 1; p = 0.5 gives 0.875.
        return 1f - inv * inv * inv;
    }

    /** Clampa em 0..1. */
    public static float limita(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
