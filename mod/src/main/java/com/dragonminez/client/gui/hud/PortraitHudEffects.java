/*
 * Time-based shaping for portrait particle effects: a fade envelope and per-index mote parameters.
 */
package com.dragonminez.client.gui.hud;

public final class PortraitHudEffects {
    private PortraitHudEffects() {
    }

    /** Zero at both ends, with a fast brush-in and slower lingering tail. */
    public static float envelope(float phase) {
        if (!Float.isFinite(phase) || phase <= 0f || phase >= 1f) return 0f;
        // Fades in over the first 0.18 of the phase and out from 0.22 to 1; phase 0.09 gives 0.5.
        float entry = Math.min(1f, phase / 0.18f);
        float tail = Math.max(0f, (phase - 0.22f) / 0.78f);
        return smooth(entry) * (1f - smooth(tail));
    }

    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    public record Mote(float along, float drift, float rise, float alpha, float radius) {
    }

    public static Mote mote(double time, int index) {
        if (!Double.isFinite(time)) time = 0d;
        // Each mote repeats about every 1.89 s, offset by 0.237 of a cycle per index, so the motes
        // are staggered.
        double raw = time * 0.53d + index * 0.237d;
        float phase = (float) (raw - Math.floor(raw));
        float seed = (index * 0.6180339f) % 1f;
        // For a non-negative index, along stays within 0.12-0.89; rise reaches 12 and radius
        // shrinks from 0.8 toward 0.35 over a cycle.
        float along = 0.12f + seed * 0.77f;
        float drift = (float) Math.sin(index * 2.3d + phase * 2f) * phase * 3f;
        float rise = (phase * 0.72f + phase * phase * 0.28f) * 12f;
        float alpha = envelope(phase);
        float radius = 0.8f - phase * 0.45f;
        return new Mote(along, drift, rise, alpha, radius);
    }
}
