/*
 * Keeps two envelopes, bumped by press (+0.55) and confirm (+0.75) and each capped at 1, that
 * decay exponentially with time constants of 0.13 s and 0.34 s. Every call first advances both to
 * the given nanosecond time.
 */
package com.dragonminez.client.gui.character.util;

/** Independent decaying press and confirmation envelopes advanced from a nanosecond clock. */
public final class UpgradeFeedback {
    private double press;
    private double confirmed;
    private long previous;

    private void advance(long now) {
        if (previous != 0L) {
            double dt = Math.max(0D, (now - previous) / 1_000_000_000D);
            press *= Math.exp(-dt / 0.13D);
            confirmed *= Math.exp(-dt / 0.34D);
        }
        // The clock never moves backwards, so an earlier timestamp decays nothing; the first call
        // only sets it.
        previous = Math.max(previous, now);
    }

    public void press(long now) {
        advance(now);
        press = Math.min(1D, press + 0.55D);
    }

    public void confirm(long now) {
        advance(now);
        confirmed = Math.min(1D, confirmed + 0.75D);
    }

    public float pressure(long now) {
        advance(now);
        return (float) press;
    }

    public float celebration(long now) {
        advance(now);
        return (float) confirmed;
    }
}
