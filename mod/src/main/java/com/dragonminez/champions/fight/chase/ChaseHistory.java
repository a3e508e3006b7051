package com.dragonminez.champions.fight.chase;

/**
 * A fixed ring of timestamped positions for one entity - the rewind trail. Allocation-free:
 * times and positions are held in parallel arrays.
 */
public final class ChaseHistory {
    /** Number of samples the ring holds. */
    public static final int CAPACITY = 24;

    /** {@code ms[i]} pairs with {@code xyz[3i..3i+2]}. */
    private final long[] ms = new long[CAPACITY];
    /**
     * Slot i's position sits at xyz[3i], xyz[3i+1], xyz[3i+2].
     */
    private final double[] xyz = new double[CAPACITY * 3];

    /** Slot of the newest entry; meaningless while {@code size == 0}. */
    private int head = -1;
    private int size;

    /**
     * Records a sample. A timestamp at or before the newest overwrites that slot's position instead,
     * so the keys stay strictly increasing for interpolation.
     */
    public void add(long t, double x, double y, double z) {
        // An equal or earlier time replaces the newest position, so size does not grow and
        // timestamps stay strictly increasing.
        if (size > 0 && t <= ms[head]) {
            xyz[head * 3] = x;
            xyz[head * 3 + 1] = y;
            xyz[head * 3 + 2] = z;
            return;
        }
        // Once full, head wraps onto the oldest slot and overwrites it, and size stays at
        // CAPACITY.
        head = (head + 1) % CAPACITY;
        ms[head] = t;
        xyz[head * 3] = x;
        xyz[head * 3 + 1] = y;
        xyz[head * 3 + 2] = z;
        if (size < CAPACITY) size++;
    }

    public void clear() {
        // The arrays are left as they are; head -1 makes the next add land in slot 0.
        head = -1;
        size = 0;
    }

    public int size() {
        return size;
    }

    public long newestMs() {
        return size == 0 ? Long.MIN_VALUE : ms[head];
    }

    public long oldestMs() {
        return size == 0 ? Long.MIN_VALUE : ms[index(size - 1)];
    }

    /** Copies the newest sample into {@code out[0..2]}; {@code false} while empty, so a caller never reads a fake origin. */
    public boolean newest(double[] out) {
        if (size == 0) return false;
        out[0] = xyz[head * 3];
        out[1] = xyz[head * 3 + 1];
        out[2] = xyz[head * 3 + 2];
        return true;
    }

    /** Age {@code back} (0 = newest), walking <em>backwards</em> from the head. */
    private int index(int back) {
        // The double modulo handles negatives: head 2, back 5 gives (-3 % 24 + 24) % 24 = 21.
        return ((head - back) % CAPACITY + CAPACITY) % CAPACITY;
    }

    /**
     * The position at absolute time {@code t}, linearly interpolated between the two samples that
     * bracket it. {@code t} at or ahead of the newest clamps to it.
     *
     * @return {@code false} while the ring is empty or {@code t} predates it.
     */
    public boolean at(long t, double[] out) {
        if (size == 0) return false;
        if (t >= ms[head]) return newest(out);
        for (int k = 0; k < size - 1; k++) {
            int newer = index(k);
            int older = index(k + 1);
            // Walking newest to oldest, the first older sample at or before t brackets it. Older
            // 100 ms, newer 150 ms, t 120 gives f 0.4.
            if (t >= ms[older]) {
                double span = ms[newer] - ms[older];
                double f = span <= 0 ? 1 : (t - ms[older]) / span;
                out[0] = xyz[older * 3] + (xyz[newer * 3] - xyz[older * 3]) * f;
                out[1] = xyz[older * 3 + 1] + (xyz[newer * 3 + 1] - xyz[older * 3 + 1]) * f;
                out[2] = xyz[older * 3 + 2] + (xyz[newer * 3 + 2] - xyz[older * 3 + 2]) * f;
                return true;
            }
        }
        // t earlier than the oldest sample.
        return false;
    }
}
