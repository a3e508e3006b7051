package com.dragonminez.champions.client.title;

/** Shared easing, hash and cube-opacity helpers. */
public final class ChampionsTitleMath {
    private ChampionsTitleMath() {}

    public static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Smoothstep of x between a and b, clamped to 0..1; a must differ from b.
     */
    public static float ss(float a, float b, float x) {
        float t = clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    public static float cubicOut(float x) {
        float t = 1 - clamp(x, 0, 1);
        return 1 - t * t * t;
    }

    public static float backOut(float x) {
        float c = 1.9f;
        float t = clamp(x, 0, 1) - 1;
        // Overshoots above 1 before settling at exactly 1 when x = 1.
        return 1 + (c + 1) * t * t * t + c * t * t;
    }

    public static float hash(int s) {
        int h = s * 374761393 + 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The mask reads the bits as unsigned, so the result lies in 0..1.
        return (float) (((h ^ (h >>> 16)) & 0xffffffffL) / 4294967295.0);
    }

    // A cube's combined opacity at per-face alpha a: 1-(1-a)(1-a/2)(1-a/3)(1-a/4). Invert it by
    // binary search so the cube's net alpha hits the target opacity.
    public static float cubeAlpha(float opacity) {
        if (opacity >= 1) return 1;
        if (opacity <= 0) return 0;
        float lo = 0, hi = 1;
        // 20 halvings narrow the interval to about one millionth.
        for (int i = 0; i < 20; i++) {
            float mid = (lo + hi) / 2;
            if (cubeOpacity(mid) < opacity) lo = mid; else hi = mid;
        }
        return (lo + hi) / 2;
    }

    public static float cubeOpacity(float a) {
        return 1 - (1 - a) * (1 - a / 2) * (1 - a / 3) * (1 - a / 4);
    }
}
