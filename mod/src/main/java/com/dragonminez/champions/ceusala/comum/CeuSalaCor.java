package com.dragonminez.champions.ceusala.comum;

import java.util.Locale;

/**
 * Conversão entre cores em texto [#rrggbb] e componentes 0..1 em [float].
 */
public final class CeuSalaCor {
    private CeuSalaCor() {
    }

    public static float[] hex(int rgb) {
        return new float[] {
                ((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F
        };
    }

    /** "#9e6ab8" → 0..1; qualquer coisa que não seja 6 dígitos hex dá [null]. */
    public static float[] ler(String hex) {
        if (hex == null) return null;
        String t = hex.trim();
        // Only one leading '#' is removed.
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() != 6) return null;
        for (int k = 0; k < 6; k++) if (Character.digit(t.charAt(k), 16) < 0) return null;
        // Six hex digits always fit in an int: "9e6ab8" gives 0x9e6ab8.
        return hex(Integer.parseInt(t, 16));
    }

    /** 0..1 (limitado nas bordas) → "#rrggbb"; entrada inválida dá "#000000". */
    public static String texto(float[] rgb) {
        if (rgb == null || rgb.length < 3) return "#000000";
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                paraByte(rgb[0]), paraByte(rgb[1]), paraByte(rgb[2]));
    }

    static int paraByte(float v) {
        // NaN and infinities become 0. 0.5 gives round(127.5) = 128.
        float g = Float.isFinite(v) ? v : 0F;
        return Math.round(Math.max(0F, Math.min(1F, g)) * 255F);
    }
}
