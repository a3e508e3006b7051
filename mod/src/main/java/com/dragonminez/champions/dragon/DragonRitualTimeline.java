package com.dragonminez.champions.dragon;

/** Client timeline for the forming and terminal states of the Dragon Ball ritual. */
public final class DragonRitualTimeline {
    public record Frame(float manifestation, float pulse, float stone, boolean finished) {}

    private DragonRitualTimeline() {
    }

    /** @param elapsed seconds into the phase; negative or non-finite values count as zero */
    public static Frame sample(String phase, double elapsed, boolean reducedMotion) {
        // NaN, infinite and negative inputs all sample as time 0.
        double time = Double.isFinite(elapsed) ? Math.max(0.0, elapsed) : 0.0;
        boolean terminal = "CONFIRMED".equals(phase) || "INTERRUPTED".equals(phase);
        // In terminal phases manifestation fades from 1 to 0 between 1 s and 6 s. While forming it
        // rises between 2 s and 9 s, e.g. at 5.5 s ease(0.5) = 0.5.
        float manifestation = terminal ? 1.0F - ease((time - 1.0) / 5.0) : ease((time - 2.0) / 7.0);
        if (reducedMotion) {
            // With reduced motion the fade is a single step at 2 s instead of an ease.
            manifestation = terminal ? (time < 2.0 ? 1 : 0) : (time >= 2.0 ? 1.0F : 0.0F);
        }
        float pulse = reducedMotion ? 1.0F : (float) (0.8 + 0.2 * Math.sin(time * (terminal ? 4 : 2)));
        // Finished at 6 s, exactly when the terminal fade reaches 0.
        return new Frame(manifestation, pulse, terminal ? ease(time / 4.0) : 0.0F,
                terminal && time >= 6.0);
    }

    /**
     * Smoothstep clamped to [0, 1]: ease(0.25) = 0.15625, ease(0.5) = 0.5.
     */
    private static float ease(double value) {
        float t = (float) Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0F - 2.0F * t);
    }
}
