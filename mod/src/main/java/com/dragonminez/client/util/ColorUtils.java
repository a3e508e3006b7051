package com.dragonminez.client.util;

/**
 * Conversões de cor que os menus e os efeitos usam: inteiros 0xRRGGBB, textos "#RRGGBB", trios
 * RGB em float (0..1) e trios HSV (matiz 0..360, saturação e valor 0..100).
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour with each channel multiplied by the factor (0 black, 1 unchanged), alpha kept. */
    public static int darkenColor(int color, float factor) {
        float f = Math.max(0.0F, Math.min(1.0F, factor));
        int a = color & 0xFF000000;
        int r = Math.round(((color >> 16) & 0xFF) * f);
        int g = Math.round(((color >> 8) & 0xFF) * f);
        int b = Math.round((color & 0xFF) * f);
        return a | (r << 16) | (g << 8) | b;
    }

    /** The packed colour of a "#RRGGBB" or "RRGGBB" string; white when it does not parse. */
    private static int hexToInt(String hex) {
        if (hex == null) {
            return 0xFFFFFF;
        }
        String s = hex.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        if (s.length() != 6) {
            return 0xFFFFFF;
        }
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return 0xFFFFFF;
        }
    }

    /** RGB floats (0..1) of a hex string; white when it does not parse. */
    public static float[] hexToRgb(String hex) {
        int c = hexToInt(hex);
        return new float[]{((c >> 16) & 0xFF) / 255.0F, ((c >> 8) & 0xFF) / 255.0F, (c & 0xFF) / 255.0F};
    }

    /** "#RRGGBB" of a packed colour. */
    private static String intToHex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /** Hue (0..360), saturation and value (0..100) of a hex string. */
    public static float[] hexToHsv(String hex) {
        float[] rgb = hexToRgb(hex);
        float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        float min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        float delta = max - min;
        float h;
        if (delta == 0.0F) {
            h = 0.0F;
        } else if (max == rgb[0]) {
            h = 60.0F * (((rgb[1] - rgb[2]) / delta) % 6.0F);
        } else if (max == rgb[1]) {
            h = 60.0F * ((rgb[2] - rgb[0]) / delta + 2.0F);
        } else {
            h = 60.0F * ((rgb[0] - rgb[1]) / delta + 4.0F);
        }
        if (h < 0.0F) {
            h += 360.0F;
        }
        float s = max == 0.0F ? 0.0F : delta / max;
        return new float[]{h, s * 100.0F, max * 100.0F};
    }

    /** "#RRGGBB" of a hue (degrees, wrapped), saturation and value (0..100, clamped). */
    public static String hsvToHex(float hue, float saturation, float value) {
        float h = ((hue % 360.0F) + 360.0F) % 360.0F;
        float s = Math.max(0.0F, Math.min(100.0F, saturation)) / 100.0F;
        float v = Math.max(0.0F, Math.min(100.0F, value)) / 100.0F;
        float c = v * s;
        float x = c * (1.0F - Math.abs((h / 60.0F) % 2.0F - 1.0F));
        float m = v - c;
        float r, g, b;
        if (h < 60) {
            r = c; g = x; b = 0;
        } else if (h < 120) {
            r = x; g = c; b = 0;
        } else if (h < 180) {
            r = 0; g = c; b = x;
        } else if (h < 240) {
            r = 0; g = x; b = c;
        } else if (h < 300) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }
        int ri = Math.round((r + m) * 255.0F);
        int gi = Math.round((g + m) * 255.0F);
        int bi = Math.round((b + m) * 255.0F);
        return intToHex((ri << 16) | (gi << 8) | bi);
    }

    public static String hsvToHex(int hue, int saturation, int value) {
        return hsvToHex((float) hue, (float) saturation, (float) value);
    }
}
