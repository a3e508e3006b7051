/*
 * Eases a popup's visibility toward 1 or 0 and its y toward a target. Both use exponential
 * smoothing over a step clamped to 0..0.1 s, and showing is faster than hiding. The first step
 * places it 7 units past the target so it slides in. y() adds up to 5 more while partly faded.
 */
package com.dragonminez.champions.client;

/** One deterministic, framerate-independent transform for anchored contextual popups. */
public final class CombatPopupMotion {
    private double visibility, y;
    private boolean positioned;

    public void step(boolean visible, double target, double seconds) {
        double dt = Math.max(0, Math.min(0.1D, seconds));
        visibility += ((visible ? 1D : 0D) - visibility) * (1D - Math.exp(-dt * (visible ? 18.0D : 13.0D)));
        if (!positioned) { y = target + 7D; positioned = true; }
        y += (target - y) * (1D - Math.exp(-dt * 18.0D));
    }

    public float opacity() { return (float)visibility; }
    public int y() { return (int)Math.round(y + (1D - visibility) * 5D); }
    public boolean gone() { return visibility < 0.025D; }
}
