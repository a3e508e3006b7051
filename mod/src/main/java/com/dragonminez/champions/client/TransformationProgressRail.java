/*
 * Builds a glowing progress bar from quads, sending four corner vertices per quad to the caller's
 * Vertex callback. Layers go from back to front: background plates, optional glow, fill,
 * highlight, optional moving sheen, then a diamond marking the tip.
 */
package com.dragonminez.champions.client;

public final class TransformationProgressRail {
    private TransformationProgressRail() {
    }

    @FunctionalInterface
    public interface Vertex {
        void at(float x, float y, int color);
    }

    public static void paint(Vertex v, float x, float y, float width, float progress,
                             int color, double seconds, float opacity, boolean effects) {
        // One sum catches any NaN or infinite float argument, so such input draws nothing.
        if (!Float.isFinite(x + y + width + progress + opacity) || !Double.isFinite(seconds)
                || width <= 0.0f) {
            return;
        }
        progress = Math.max(0.0f, Math.min(1.0f, progress));
        opacity = Math.max(0.0f, Math.min(1.0f, opacity));
        if (opacity <= 0.0f) return;
        // The dark track and thin rule are drawn even at zero progress.
        plate(v, x, y, width, 2.6f, alpha(0x050C18, 0.75f * opacity));
        plate(v, x, y, width, 0.7f, alpha(0x7792AE, 0.30f * opacity));
        float length = width * progress;
        // Fills shorter than 0.05 are skipped, leaving only the track.
        if (length < 0.05f) return;
        if (effects) {
            // Six glow layers go from widest and faintest (height 5.8) to narrowest. Each grows
            // stronger as it narrows.
            for (int i = 6; i >= 1; i--) {
                plate(v, x, y, length, 1.0f + i * 0.8f, alpha(color, opacity * 0.023f * (7 - i) / 6.0f));
            }
        }
        plate(v, x, y, length, 1.2f, alpha(color, opacity * 0.9f));
        plate(v, x + 0.1f, y - 0.18f, Math.max(0.01f, length - 0.2f), 0.38f,
                alpha(0xF3EDFF, opacity * 0.85f));
        if (effects) {
            // The sheen position loops along the fill every 3.125 s.
            float sweep = (float) ((seconds * 0.32) % 1.0) * length;
            for (int i = 0; i < 8; i++) {
                // Eight slivers sit around the sheen point, clipped to the fill. The middle ones
                // are brightest: i = 3 or 4 gives 0.875 of 0.14.
                float left = Math.max(0.0f, sweep - 5.0f + i);
                float right = Math.min(length, left + 0.8f);
                if (right <= left) continue;
                rect(v, x + left, y - 0.5f, right - left, 1.0f,
                        alpha(0xFFFFFF, opacity * 0.14f * (1.0f - Math.abs(i - 3.5f) / 4.0f)));
            }
        }
        float tip = x + length;
        float r = 0.90f;
        // The tip diamond pulses slightly only when effects are on.
        int light = alpha(0xFFF8EE, opacity * (effects
                ? 0.86f + 0.08f * (float) Math.sin(seconds * 2.0) : 0.90f));
        v.at(tip - r, y, light);
        v.at(tip, y + r, light);
        v.at(tip + r, y, light);
        v.at(tip, y - r, light);
    }

    private static int alpha(int rgb, float a) {
        // Clamped alpha goes into the top byte over the RGB. a = 0.5 rounds to 128.
        return Math.round(Math.max(0.0f, Math.min(1.0f, a)) * 255.0f) << 24 | rgb & 0xFFFFFF;
    }

    private static void rect(Vertex v, float x, float y, float w, float h, int c) {
        v.at(x, y, c);
        v.at(x, y + h, c);
        v.at(x + w, y + h, c);
        v.at(x + w, y, c);
    }

    /** Faixa horizontal chanfrada, desenhada como dois quads. */
    private static void plate(Vertex v, float x, float y, float width, float height, int c) {
        float top = y - height / 2.0f;
        // The chamfer never exceeds half the width, so very short plates keep their corners in
        // order.
        float cut = Math.min(height / 2.0f, width / 2.0f);
        float mid = top + cut;
        float bottom = top + height;
        v.at(x + cut, top, c);
        v.at(x, mid, c);
        v.at(x + width, mid, c);
        v.at(x + width, top, c);
        v.at(x, mid, c);
        v.at(x, bottom, c);
        v.at(x + width - cut, bottom, c);
        v.at(x + width, mid, c);
    }
}
