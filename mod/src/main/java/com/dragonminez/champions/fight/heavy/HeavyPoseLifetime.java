package com.dragonminez.champions.fight.heavy;

/** Owns one replaceable client Heavy pose through charge, strike, and release. */
public final class HeavyPoseLifetime {
    private long generation;
    private boolean active;
    private boolean held;
    private float until;

    /**
     * Every hold or strike bumps the generation, so a release from a replaced pose cannot end the
     * newer one.
     */
    public long hold() {
        held = true;
        active = true;
        return ++generation;
    }

    public long strike(float now, float durationTicks) {
        // A strike pose lasts a fixed time instead of waiting for a release.
        held = false;
        active = true;
        until = now + durationTicks;
        return ++generation;
    }

    /**
     * Only a release that carries the current generation ends the pose.
     */
    public boolean release(long observedGeneration) {
        if (observedGeneration != generation) return false;
        active = false;
        return true;
    }

    /** A held pose ends when charging stops, a strike at its deadline, and both when the entity changes. */
    public boolean alive(float now, boolean charging, boolean renderable) {
        // until is checked only for strike poses. A held pose ignores it.
        if (!renderable || held && !charging || !held && now >= until) active = false;
        return active;
    }
}
