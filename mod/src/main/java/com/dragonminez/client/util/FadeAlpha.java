package com.dragonminez.client.util;

/**
 * Conversao do fade animado (0..1) para alpha de cliente, em {@code int} 0..255.
 * <p>
 * Alpha abaixo de {@link #MIN} conta como invisivel; texto nunca desce abaixo de {@link #MIN}.
 */
public final class FadeAlpha {
    /** Menor alpha considerado visivel. */
    public static final int MIN = 4;

    private FadeAlpha() {
    }

    /** Fade de 0..1 arredondado para 0..255; zero ou menos (e NaN) vira 0. */
    public static int of(float fade) {
        // The negated test also sends NaN to 0. Example: 0.5 gives round(127.5) = 128.
        if (!(fade > 0.0F)) return 0;
        if (fade >= 1.0F) return 255;
        return Math.round(fade * 255.0F);
    }

    /** Fade de 0..1 em double. */
    public static int of(double fade) {
        if (!(fade > 0.0D)) return 0;
        if (fade >= 1.0D) return 255;
        return (int) Math.round(fade * 255.0D);
    }

    /** Alpha ja em 0..255, limitado a essa faixa. */
    public static int clamp(int alpha) {
        return alpha <= 0 ? 0 : Math.min(alpha, 255);
    }

    /** Fade limitado a 0..1. */
    public static float unit(float fade) {
        return fade > 0.0F ? Math.min(fade, 1.0F) : 0.0F;
    }

    /** Alpha ja convertido: visivel a partir de {@link #MIN}. */
    public static boolean visible(int alpha) {
        return alpha >= MIN;
    }

    /** Fade de 0..1: visivel se o alpha convertido chega a {@link #MIN}. */
    public static boolean visible(float fade) {
        return of(fade) >= MIN;
    }

    /** Fade de 0..1 em double. */
    public static boolean visible(double fade) {
        return of(fade) >= MIN;
    }

    /** ARGB ja pronto: mesma regra, so olha o byte alto. */
    public static boolean visibleArgb(int argb) {
        // The unsigned shift keeps alphas of 128 and above positive; a signed shift would make
        // them negative and invisible.
        return (argb >>> 24) >= MIN;
    }

    /** Alpha de TEXTO em 0..255, nunca abaixo de {@link #MIN}. */
    public static int clampText(int alpha) {
        // Alpha 0 is raised to MIN, so text stays at the visibility threshold instead of
        // vanishing.
        return alpha <= MIN ? MIN : Math.min(alpha, 255);
    }

    /**
     * RGB + alpha de texto no byte alto, a partir do fade.
     */
    public static int text(int rgb, float fade) {
        // Even a zero or NaN fade yields alpha MIN here, unlike argb, which can yield 0.
        return (clampText(of(fade)) << 24) | (rgb & 0x00FFFFFF);
    }

    /** Mesma conversao, com fade em double. */
    public static int text(int rgb, double fade) {
        return (clampText(of(fade)) << 24) | (rgb & 0x00FFFFFF);
    }

    /** RGB + alpha de texto ja em 0..255, sem recalcular o fade. */
    public static int textAlpha(int rgb, int alpha) {
        return (clampText(alpha) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * ARGB de TEXTO ja pronto: alpha abaixo de {@link #MIN} sobe para {@link #MIN}, o RGB
     * permanece.
     */
    public static int text(int argb) {
        // The unsigned shift reads the alpha as 0..255. At or above MIN the value is returned
        // untouched.
        return (argb >>> 24) < MIN ? (MIN << 24) | (argb & 0x00FFFFFF) : argb;
    }

    /** RGB + alpha convertido do fade. */
    public static int argb(int rgb, float fade) {
        return (of(fade) << 24) | (rgb & 0x00FFFFFF);
    }

    /** Mesma conversao, com fade em double. */
    public static int argb(int rgb, double fade) {
        return (of(fade) << 24) | (rgb & 0x00FFFFFF);
    }

    /** RGB + alpha ja em 0..255, sem recalcular o fade. */
    public static int argbAlpha(int rgb, int alpha) {
        // Alpha is clamped before shifting, so values above 255 cannot spill into other bits.
        return (clamp(alpha) << 24) | (rgb & 0x00FFFFFF);
    }
}
