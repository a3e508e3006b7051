/*
 * Eases one float toward a target on each sample, timed in nanoseconds.
 */
package com.dragonminez.client.gui.character.util;

public final class MenuMotion {
    private float value;
    private long previous;

    public MenuMotion(float initial) {
        this.value = initial;
    }

    public float sample(float target) {
        return this.sample(target, System.nanoTime());
    }

    // Frame-rate independent exponential smoothing towards the target; elapsed time is capped at 0.1s.
    public float sample(float target, long now) {
        // The first sample sees zero elapsed time and returns the initial value; 16 ms elapsed
        // closes about 25% of the gap.
        double seconds = this.previous == 0L ? 0.0 : Math.max(0.0, Math.min(0.1, (double)(now - this.previous) / 1.0E9));
        this.previous = now;
        this.value += (target - this.value) * (float)(1.0 - Math.exp(-18.0 * seconds));
        return this.value;
    }
}
