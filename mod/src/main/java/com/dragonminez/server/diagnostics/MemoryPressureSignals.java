/*
 * Decides from memory readings when to capture: pressure at 85% of heap max or container limit,
 * growth when any of four readings rises by GROWTH_BYTES.
 */
package com.dragonminez.server.diagnostics;

/** Pure trigger policy for automatic JFR capture. */
final class MemoryPressureSignals {
    /**
     * Property in MiB, clamped to 128..8192 with a default of 1024; 50 gives 128 MiB.
     */
    static final long GROWTH_BYTES = Math.max(128, Math.min(
            8192L,
            Long.getLong("dragonminez.memory.growthMiB", 1024L)
    )) * 1024L * 1024L;

    static boolean pressure(long heap, long max, long container, long limit) {
        return (max > 0L && heap >= max * 0.85)
                || (container >= 0L && limit > 0L && container >= limit * 0.85);
    }

    static boolean growth(long heap, long oldHeap, long committed, long oldCommitted,
                          long rss, long oldRss, long container, long oldContainer) {
        return rise(heap, oldHeap) >= GROWTH_BYTES
                || rise(committed, oldCommitted) >= GROWTH_BYTES
                || rise(rss, oldRss) >= GROWTH_BYTES
                || rise(container, oldContainer) >= GROWTH_BYTES;
    }

    /**
     * A negative reading on either side counts as no rise, so it never triggers growth.
     */
    private static long rise(long now, long before) {
        return now >= 0L && before >= 0L ? now - before : 0L;
    }
}
