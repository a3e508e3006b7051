package com.dragonminez.champions.divino.visual.logica;

import java.util.Locale;

/** Cores 0xRRGGBB, conversões e contraste. Sem AWT, sem Minecraft. */
public final class Cor {

    private Cor() {}


    /** "#cc8800" ou "cc8800" para 0xcc8800. Lança IllegalArgumentException se inválido. */
    public static int hex(String s) {
        if (s == null) throw new IllegalArgumentException("cor nula");
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() != 6) throw new IllegalArgumentException("cor inválida: " + s);
        try {
            // Six hex digits always fit in an int. The mask keeps the result to 24 bits.
            return Integer.parseInt(t, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("cor inválida: " + s);
        }
    }

    /** Como {@link #hex(String)} mas devolve o padrão em vez de lançar. */
    public static int hex(String s, int padrao) {
        try {
            return hex(s);
        } catch (IllegalArgumentException e) {
            // The fallback is masked too, so any alpha bits in padrao are dropped.
            return padrao & 0xFFFFFF;
        }
    }

    /** "#RRGGBB" (maiúsculo). */
    public static String hex(int cor) {
        // For example, 0xcc8800 gives "#CC8800". Bits above 24 are ignored.
        return String.format(Locale.ROOT, "#%06X", cor & 0xFFFFFF);
    }

    public static int r(int cor) { return (cor >> 16) & 0xFF; }
    public static int g(int cor) { return (cor >> 8) & 0xFF; }
    public static int b(int cor) { return cor & 0xFF; }

    public static int rgb(int r, int g, int b) {
        // Each channel is clamped to 0..255, so rgb(300, -5, 10) gives 0xFF000A.
        return (c255(r) << 16) | (c255(g) << 8) | c255(b);
    }

    private static int c255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** RGB em [0..1]. */
    public static float[] rgb01(int cor) {
        return new float[]{r(cor) / 255f, g(cor) / 255f, b(cor) / 255f};
    }

    /** RGBA em [0..1] com alpha explícito. */
    public static float[] rgba01(int cor, float a) {
        return new float[]{r(cor) / 255f, g(cor) / 255f, b(cor) / 255f, a};
    }

    /** Empacota floats [0..1] num 0xRRGGBB. */
    public static int de01(float r, float g, float b) {
        return rgb(Math.round(r * 255f), Math.round(g * 255f), Math.round(b * 255f));
    }


    /** Interpola linearmente no sRGB (t em [0..1]). */
    public static int mix(int a, int b, double t) {
        // t is clamped to 0..1. For example, mix(0x000000, 0xFFFFFF, 0.5) rounds 127.5 up to
        // 0x808080.
        double k = Math.max(0, Math.min(1, t));
        return rgb(
                (int) Math.round(r(a) + (r(b) - r(a)) * k),
                (int) Math.round(g(a) + (g(b) - g(a)) * k),
                (int) Math.round(b(a) + (b(b) - b(a)) * k));
    }


    private static double linear(int canal) {
        double c = canal / 255.0;
        // sRGB-to-linear conversion, using the 0.03928 threshold that WCAG uses.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Luminância relativa WCAG [0..1]. */
    public static double luminancia(int cor) {
        return 0.2126 * linear(r(cor)) + 0.7152 * linear(g(cor)) + 0.0722 * linear(b(cor));
    }

    /** Razão de contraste WCAG entre duas cores [1..21]. */
    public static double contraste(int c1, int c2) {
        double l1 = luminancia(c1), l2 = luminancia(c2);
        // The +0.05 keeps black from dividing by zero. Black against white gives (1.05 / 0.05) =
        // 21.
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }


    /** [H em graus 0..360, S [0..1], V [0..1]]. */
    public static double[] hsv(int cor) {
        double rf = r(cor) / 255.0, gf = g(cor) / 255.0, bf = b(cor) / 255.0;
        double max = Math.max(rf, Math.max(gf, bf));
        double min = Math.min(rf, Math.min(gf, bf));
        double d = max - min;
        double h = 0;
        if (d > 1e-9) {
            // Red-max hues can come out negative here. The +360 below brings them into 0..360.
            if (max == rf) h = ((gf - bf) / d) % 6;
            else if (max == gf) h = ((bf - rf) / d) + 2;
            else h = ((rf - gf) / d) + 4;
            h *= 60;
            if (h < 0) h += 360;
        }
        // Black has S 0, and every grey has H 0.
        double s = max <= 0 ? 0 : d / max;
        return new double[]{h, s, max};
    }


    /** Cinza pela luma da cor, comprimido para a faixa 40..198. */
    public static int cinza(int cor) {
        int y = (int) Math.round(0.299 * r(cor) + 0.587 * g(cor) + 0.114 * b(cor));
        // The luma is mapped to 40 + y × 0.62, so black gives 40 and white gives 198.
        int c = (int) Math.round(40 + y * 0.62);
        return rgb(c, c, c);
    }

    /** A cor está na faixa ciano/azul? matiz 165..225, S>=0.3, V>=0.45. */
    public static boolean azulCiano(int cor) {
        double[] hsv = hsv(cor);
        return hsv[0] >= 165 && hsv[0] <= 225 && hsv[1] >= 0.3 && hsv[2] >= 0.45;
    }

    /** A cor é dourada? matiz 35..60, S>=0.45, V>=0.7. */
    public static boolean dourado(int cor) {
        double[] hsv = hsv(cor);
        return hsv[0] >= 35 && hsv[0] <= 60 && hsv[1] >= 0.45 && hsv[2] >= 0.7;
    }
}
