/*
 * Draws a horizontal charge meter through a caller-supplied Quad callback, so the drawing backend
 * stays outside this class. paint drops non-finite input, clamps power to 0..1 and draws nothing
 * at zero charge. It then lays down a fixed frame, a fill whose width is 40 pixels times the
 * charge, and tick marks, plus a glow and a moving shine when effects are on.
 */
package com.dragonminez.client.gui.hud;

public final class TransformationChargeBar {

    private TransformationChargeBar() {}

    public static void paint(Quad q, float power, double time, boolean colorfulEffects, boolean cooling) {
        if (!Float.isFinite(power) || !Double.isFinite(time)) return;
        final float value = Math.max(0f, Math.min(1f, power));
        if (value <= 0f) return;
        final int accent = cooling ? 0xFF72D5E6 : value > 0.9f ? 0xFFFFD27E : 0xFFC4A0FF;

        q.draw(7f, 77f, 42f, 7f, 0xE907101C);
        q.draw(8f, 78f, 40f, 1f, 0xFF344355);
        q.draw(8f, 79f, 40f, 4f, 0xFF182332);

        final float pixels = 40f * value;
        if (colorfulEffects) q.draw(8f, 77f, pixels, 7f, (accent & 0x00FFFFFF) | 0x26000000);
        q.draw(8f, 79f, pixels, 3f, accent);
        q.draw(8f, 79f, pixels, 1f, 0xFFF2E7FF);
        q.draw(8f, 82f, pixels, 1f, (accent & 0x00FFFFFF) | 0x90000000);

        // Ticks sit at x 16, 24, 32 and 40, splitting the 40-pixel track into five equal segments.
        for (int x = 1; x < 5; x++) q.draw(8 + x * 8f, 80f, 0.5f, 3f, 0x70202B3B);

        if (colorfulEffects && !cooling) {
            // The shine travels through the fill once every 1/0.65 seconds of time. For example,
            // time 2.0 gives 1.3 % 1 = 0.3, so on a 20-pixel fill it starts 6 pixels in, and its
            // width is capped at what remains of the fill.
            final float fill = (float) ((time * 0.65) % 1.0) * pixels;
            q.draw(8f + fill, 79f, Math.min(2f, pixels - fill), 3f, 0x90FFFFFF);
            q.draw(8f + Math.max(0f, pixels - 1f), 78f, Math.min(1f, pixels), 5f, 0xFFFCF0FF);
        }
    }

    @FunctionalInterface
    public interface Quad {
        void draw(float x, float y, float width, float height, int color);
    }
}
