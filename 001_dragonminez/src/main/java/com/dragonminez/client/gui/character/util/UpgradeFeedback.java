/*
 * Tracks two fading intensities, both within 0 to 1: press adds 0.55 and confirm adds 0.75, and
 * pressure and celebration read them back. Every call decays both by the time since the previous
 * call, so reads also move time forward.
 */
package com.dragonminez.client.gui.character.util;

public final class UpgradeFeedback {
    private double press;
    private double confirmed;
    private long previous;

    // Exponentially decays both intensities by the elapsed time; time never moves backwards.
    private void advance(long now) {
        if (this.previous != 0L) {
            double dt = Math.max(0.0, (now - this.previous) / 1.0E9);
            this.press *= Math.exp(-dt / 0.13);
            this.confirmed *= Math.exp(-dt / 0.34);
        }
        this.previous = Math.max(this.previous, now);
    }

    public void press(long now) {
        this.advance(now);
        // Clamped at 1.0, so two quick presses saturate: 0.55 + 0.55 becomes 1.0.
        this.press = Math.min(1.0, this.press + 0.55);
    }

    public void confirm(long now) {
        this.advance(now);
        this.confirmed = Math.min(1.0, this.confirmed + 0.75);
    }

    public float pressure(long now) {
        this.advance(now);
        return (float)this.press;
    }

    public float celebration(long now) {
        this.advance(now);
        return (float)this.confirmed;
    }
}
