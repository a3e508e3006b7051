/*
 * Smooths a 0-1 resource fraction into a front bar, a trailing ghost bar and three decaying pulse
 * strengths, driven by update calls with elapsed seconds. The first update, or a reset, snaps
 * everything to the value.
 */
package com.dragonminez.client.gui.hud;

/** Lightweight interpolation for readable combat-resource state changes. */
public final class CombatResourceMotion {
    private boolean initialized;
    private float front;
    private float ghost;
    private float target;
    private float hold;
    private float energy;
    private float damage;
    private float recovery;

    /**
     * Clamps to 0..1 and maps NaN or infinity to 0.
     */
    private static float safe(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    public void reset(float value) {
        value = safe(value);
        target = value;
        front = value;
        ghost = value;
        damage = 0f;
        recovery = 0f;
        energy = 0f;
        hold = 0f;
        initialized = true;
    }

    public void update(float absolute, float dt) {
        absolute = safe(absolute);
        // Elapsed time is capped at 0.25 s, so a frame hitch cannot jump the animation.
        dt = Float.isFinite(dt) ? Math.max(0f, Math.min(0.25f, dt)) : 0f;
        if (!initialized) {
            reset(absolute);
            return;
        }

        float change = absolute - target;
        // Changes within 0.002 raise no pulse. A drop from 0.8 to 0.5 adds 0.9 to energy and 1.8
        // to damage, each capped at 1, and freezes the ghost for 0.28 s.
        if (change < -0.002f) {
            ghost = Math.max(ghost, front);
            hold = 0.28f;
            energy = Math.min(1f, energy + Math.abs(change) * 3f);
            damage = Math.min(1f, damage + Math.abs(change) * 6f);
        } else if (change > 0.002f) {
            energy = Math.min(1f, energy + change * 2f);
            recovery = Math.min(1f, recovery + change * 4f);
        }
        target = absolute;

        // Front falls with a 0.07 s time constant and rises with 0.19 s; falling at dt 0.07, it
        // covers about 63% of the gap.
        float damageLag = 1f - (float) Math.exp(-dt / (target < front ? 0.07d : 0.19d));
        front += (target - front) * damageLag;
        hold = Math.max(0f, hold - dt);
        if (hold == 0f) ghost += (front - ghost) * (1f - (float) Math.exp(-dt / 0.25d));
        ghost = Math.max(front, safe(ghost));
        energy = (float) (energy * Math.exp(-dt / 0.32d));
        damage = (float) (damage * Math.exp(-dt / 0.12d));
        recovery = (float) (recovery * Math.exp(-dt / 0.55d));
    }

    public float front() { return front; }
    public float ghost() { return ghost; }
    public float energy() { return energy; }
    public float damage() { return damage; }
    public float recovery() { return recovery; }
}
