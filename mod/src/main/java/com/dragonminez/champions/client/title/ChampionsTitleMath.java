/*
 * Float helpers for animation: clamping, smoothstep easing, two ease-out curves, an integer hash
 * mapped to 0..1, and a pair of functions converting between a base alpha and the combined opacity
 * of four layers built from it.
 */
package com.dragonminez.champions.client.title;

public final class ChampionsTitleMath {

    private ChampionsTitleMath() {}

    public static float clamp(float v, float a, float b) {
        return Math.max(a, Math.min(b, v));
    }

    /**
     * Smoothstep gives 0 at or before a and 1 at or after b, easing in between; x at the midpoint
     * gives 0.5. a and b must differ.
     */
    public static float ss(float a, float b, float x) {
        float t = clamp((x - a) / (b - a), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public static float cubicOut(float x) {
        float t = 1.0F - clamp(x, 0.0F, 1.0F);
        return 1.0F - t * t * t;
    }

    /**
     * Overshoots 1 before settling: x 0 gives 0, x 0.5 gives 1.1125 and x 1 gives 1.
     */
    public static float backOut(float x) {
        float t = clamp(x, 0.0F, 1.0F) - 1.0F;
        float c = 1.9F;
        return 1.0F + (c + 1.0F) * t * t * t + c * t * t;
    }

    /**
     * Mixes the index with multiply and xor-shift steps. Masking to an unsigned 32-bit value and
     * dividing by 2^32 - 1 maps the result to 0..1.
     */
    public static float hash(int i) {
        int n = i * 374761393 + 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return (float) (((n ^ (n >>> 16)) & 0xffffffffL) / 4294967295.0);
    }

    public static float cubeAlpha(float opacity) {
        if (opacity >= 1.0F) {
            return 1.0F;
        } else if (opacity <= 0.0F) {
            return 0.0F;
        }
        // Inverts cubeOpacity by bisection.
        float lo = 0, hi = 1;
        // Twenty halvings narrow 0..1 to under 1e-6. This relies on cubeOpacity rising across that
        // range.
        for (int i = 0; i < 20; i++) {
            float a = (lo + hi) / 2.0F;
            if (cubeOpacity(a) < opacity) {
                lo = a;
            } else {
                hi = a;
            }
        }
        return (lo + hi) / 2.0F;
    }

    /**
     * Returns 1 minus the product of (1 - a/k) for k from 1 to 4, which is the combined opacity of
     * layers with alphas a, a/2, a/3 and a/4. Each factor shrinks as a grows, so the curve rises
     * from 0 at a = 0 to 1 at a = 1. For example, a = 0.5 gives about 0.73.
     */
    public static float cubeOpacity(float a) {
        return 1.0F - (1.0F - a) * (1.0F - a / 2.0F) * (1.0F - a / 3.0F) * (1.0F - a / 4.0F);
    }
}
