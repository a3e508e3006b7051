/*
 * Turns frame timestamps in nanoseconds into a count of fixed 50 ms steps, from 0 to 5 per advance
 * call, and records the time span each call covered.
 */
package com.dragonminez.champions.combat;

/** Converts frame real time into 0-5 fixed 50 ms simulation steps. */
public final class RealTimeSteps {
    public static final int STEP_MS = 50;
    public static final int MAX_STEPS = 5;
    private static final long STEP_NS = STEP_MS * 1_000_000L;

    private long lastNs;
    private boolean started;
    private double carryMs;
    private long total;
    private int steps = 1;
    private long spanStartNs;
    private long spanEndNs;

    public int advance(long nowNs) {
        // The first call after construction or reset has no earlier time to measure from, so it
        // runs one step and reports a one-step span ending now.
        if (!started) {
            started = true;
            lastNs = nowNs;
            carryMs = 0.0D;
            steps = 1;
            total += 1;
            spanStartNs = nowNs - STEP_NS;
            spanEndNs = nowNs;
            return steps;
        }
        double elapsed = Math.max(0.0D, (nowNs - lastNs) / 1_000_000.0D);
        spanStartNs = lastNs;
        spanEndNs = Math.max(lastNs, nowNs);
        lastNs = Math.max(lastNs, nowNs);
        double budget = carryMs + elapsed;
        // Absorb ordinary scheduler jitter, but never carry credit past a long hitch.
        int n = (int) Math.floor((budget / STEP_MS) + 0.5D);
        if (n > MAX_STEPS) {
            n = MAX_STEPS;
            carryMs = 0.0D;
        } else {
            n = Math.max(0, n);
            carryMs = Math.max(-STEP_MS / 2.0D, Math.min(STEP_MS / 2.0D, budget - n * (double) STEP_MS));
        }
        steps = n;
        total += n;
        return n;
    }

    public int steps() {
        return steps;
    }

    public long total() {
        return total;
    }

    public long spanStartNs() {
        return spanStartNs;
    }

    public long spanEndNs() {
        return spanEndNs;
    }

    public void reset() {
        started = false;
        carryMs = 0.0D;
        steps = 1;
    }
}
