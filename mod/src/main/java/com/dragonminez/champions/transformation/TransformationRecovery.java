/*
 * Holds the recovery window after a transformation as an absolute end tick, so time left comes
 * from comparing a caller-supplied tick against until.
 */
package com.dragonminez.champions.transformation;

/** Server-side timer for the recovery window after a transformation. */
public record TransformationRecovery(long attempt, long input, long until, boolean skipped) {
    public static final int NORMAL_TICKS = 78;
    public static final int SKIP_TICKS = 14;

    public static TransformationRecovery start(long attempt, long input, long tick, boolean skipped) {
        return new TransformationRecovery(attempt, input, tick + (skipped ? SKIP_TICKS : NORMAL_TICKS), skipped);
    }

    /**
     * The result stays within 0 to NORMAL_TICKS.
     */
    public int remaining(long tick) { return (int) Math.max(0, Math.min(NORMAL_TICKS, until - tick)); }

    public TransformationRecovery skip(long id, long tick) {
        // Started at tick 100 the window ends at 178; a skip at tick 120 gives min(178, 134) =
        // 134, and a second skip returns it unchanged.
        return id != attempt || skipped || remaining(tick) == 0 ? this : new TransformationRecovery(attempt, input, Math.min(until, tick + SKIP_TICKS), true);
    }
}
