/*
 * Computes each mote as a pure function of time, index, width and seed, so no state is kept
 * between frames and the same inputs always give the same mote.
 */
package com.dragonminez.champions.client;

public final class UltimateReadyParticles {
    public static final int COUNT = 9;

    private UltimateReadyParticles() {
    }

    public static Mote sample(double seconds, int index, int width, int seed) {
        // Bad time or width yields an invisible mote of zero size.
        if (!Double.isFinite(seconds) || seconds < 0.0 || width <= 0) {
            return new Mote(0.0F, 0.0F, 0.0F, 0.0F);
        }
        double duration = 2.0 + (index % 3) * 0.25;
        // The cycle lasts 2.0, 2.25 or 2.5 s depending on index; the index and seed shift each
        // mote's phase.
        double phase = ((seconds + index * 0.37 + seed * 0.013) % duration) / duration;
        double life = Math.sin(Math.PI * phase);
        // All motes fade in together over the first 0.45 s.
        double birth = Math.min(1.0, seconds / 0.45);
        float alpha = (float) (0.62 * life * life * birth);
        double base = (index + 0.5) / COUNT;
        // Spreads motes evenly across the width with a small sway, kept between 1 and width - 1.
        float x = (float) Math.max(1.0, Math.min(width - 1, base * width + Math.sin(phase * 2.4 + index) * 2.8));
        float rise = (float) ((0.6 * phase + 0.4 * phase * phase) * (7 + index % 4));
        float radius = (float) ((0.65 + (index % 3) * 0.22) * (1.0 - 0.20 * phase));
        return new Mote(x, rise, alpha, radius);
    }

    public record Mote(float x, float rise, float alpha, float radius) {
    }
}
