package com.dragonminez.champions.client;

import java.util.Arrays;
import java.util.UUID;

/**
 * Remembers up to 128 sessions per world epoch, overwriting the oldest slot once full. An epoch
 * change forgets them all.
 */
public final class ChampionsBeamOnsetClock {
    private static final int MEMORY = 128;
    private final UUID[] keys = new UUID[MEMORY];
    private final double[] offsets = new double[MEMORY];
    private long epoch = Long.MIN_VALUE;
    private int cursor;

    public double age(UUID session, long worldEpoch, double localTick, double onsetTick, boolean presentable) {
        if (worldEpoch != epoch) {
            Arrays.fill(keys, null);
            epoch = worldEpoch;
            cursor = 0;
        }
        // Nothing is recorded until a presentable, finite tick passes the onset.
        if (!presentable || !Double.isFinite(localTick) || localTick <= onsetTick) return 0.0;

        for (int index = 0; index < keys.length; index++) {
            if (session.equals(keys[index])) return Math.max(0.0, localTick - onsetTick - offsets[index]);
        }
        // The mask needs MEMORY to be a power of two. It keeps slots in 0..127 even after cursor
        // overflows.
        int slot = cursor++ & (MEMORY - 1);
        keys[slot] = session;
        // A session first seen after the onset is aligned to that first observed frame,
        // unless it is already 8 or more ticks past the onset.
        double alignment = localTick - onsetTick;
        // First seen at 3 ticks past onset: offset 3, age starts at 0. First seen at 10: offset 0,
        // age 10.
        offsets[slot] = alignment < 8.0 ? alignment : 0.0;
        return Math.max(0.0, localTick - onsetTick - offsets[slot]);
    }
}
