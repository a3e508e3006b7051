package com.dragonminez.champions.client.aura;

import java.util.List;

/**
 * Gradientes de cor da aura Champions. Cada tipo de gradiente gera, a partir da cor base, cinco
 * faixas RGBA usadas pelo renderer.
 */
public final class ChampionsAuraRamps {

    private ChampionsAuraRamps() {
    }

    public static final List<String> KINDS = List.of("quente", "selvagem");

    /**
     * Monta as cinco faixas (5 × RGBA = 20 floats) do gradiente {@code kind} a partir da cor base.
     * Tipo desconhecido ou null cai no {@code quente}.
     */
    public static float[] compute(String kind, float r, float g, float b) {
        float[] c = {r, g, b};
        float[] o = new float[20];
        // Switching on a null String throws NullPointerException, so null is mapped to "", which
        // falls into the default gradient like any unknown kind.
        switch (kind == null ? "" : kind) {
            case "selvagem": {
                float[] s = sat(c, 1.35f);
                put(o, 0, mul(s, 1.6f), 1.0f);
                put(o, 1, mul(s, 1.3f), 1.0f);
                put(o, 2, mul(s, 1.0f), 0.9f);
                put(o, 3, mul(s, 0.72f), 0.75f);
                put(o, 4, mul(sat(c, 1.5f), 1.1f), 1.0f);
                break;
            }
            default:
                put(o, 0, mul(c, 1.6f), 1.0f);
                put(o, 1, mul(c, 1.3f), 1.0f);
                put(o, 2, mul(c, 1.0f), 0.85f);
                put(o, 3, mul(c, 0.75f), 0.65f);
                put(o, 4, mul(sat(c, 1.15f), 1.1f), 1.0f);
                break;
        }
        return o;
    }

    /** Grava RGB + alpha na faixa {@code slot} do array de saída. */
    private static void put(float[] o, int slot, float[] rgb, float alpha) {
        // Slot n fills indices 4n..4n+3. Slot 4 ends at index 19, the last one in the 20-float
        // array.
        o[slot * 4] = rgb[0];
        o[slot * 4 + 1] = rgb[1];
        o[slot * 4 + 2] = rgb[2];
        o[slot * 4 + 3] = alpha;
    }

    /** Multiplica um RGB normalizado (0..1) por {@code k}, clampando cada componente pra ≤ 1. */
    static float[] mul(float[] c, float k) {
        // Only the top is clamped, so negative components stay negative. For example, (0.8, 0.5,
        // 0.2) × 1.6 gives (1.0, 0.8, 0.32).
        return new float[]{Math.min(1f, c[0] * k), Math.min(1f, c[1] * k), Math.min(1f, c[2] * k)};
    }

    /** Luminância Rec.709. */
    static float lum(float[] c) {
        return 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2];
    }

    /**
     * Move a cor em relação ao seu tom de cinza (luminância): {@code k<1} dessatura, {@code k>1}
     * satura além do tom.
     */
    static float[] sat(float[] c, float k) {
        float l = lum(c);
        // A grey (r = g = b) is unchanged for any k, because its luminance equals each component
        // since the weights sum to 1.
        return new float[]{clamp01(l + (c[0] - l) * k), clamp01(l + (c[1] - l) * k), clamp01(l + (c[2] - l) * k)};
    }

    private static float clamp01(float v) {
        return Math.min(1f, Math.max(0f, v));
    }

    /** Interpola t (0=a, 1=b) entre duas cores float RGB. */
    static float[] mix(float[] a, float[] b, float t) {
        return new float[]{
                a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t
        };
    }
}
