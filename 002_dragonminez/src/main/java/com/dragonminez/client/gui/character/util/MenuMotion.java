/*
 * Eases value toward each sampled target by the fraction 1 − e^(−18·dt) of the gap, with dt in
 * seconds held to 0–0.1; the first sample only starts the clock.
 */
package com.dragonminez.client.gui.character.util;

/** Frame-rate independent short exponential ease toward a target. */
public final class MenuMotion {
    private float value;
    private long previous;

    public MenuMotion(float initial) {
        value = initial;
    }

    public float sample(float target) {
        return sample(target, System.nanoTime());
    }

    public float sample(float target, long now) {
        double dt = previous == 0L ? 0.0 : Math.max(0D, Math.min(0.10D, (now - previous) / 1_000_000_000D));
        previous = now;
        value += (target - value) * (float) (1.0D - Math.exp(-18.0D * dt));
        return value;
    }
}
