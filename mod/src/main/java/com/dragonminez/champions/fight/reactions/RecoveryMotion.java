package com.dragonminez.champions.fight.reactions;

/** Horizontal motion of the recovery clip along a fixed yaw. */
public final class RecoveryMotion {
    public static final double DISTANCE = 1.2;

    private RecoveryMotion() {
    }

    public record Step(double x, double z) {
    }

    /** One tick's delta for the recovery clip; zero outside the clip or for a
        non-finite yaw. */
    public static Step step(float yaw, long age) {
        // Only ages 0 to 8 move, since RECUPERA is 9.
        if (!Float.isFinite(yaw) || age < 0 || age >= ReactionTimelines.RECUPERA) return new Step(0.0, 0.0);

        return span(yaw, age, age + 1);
    }

    /** Displacement between two ticks of the recovery clip, clamped to the
        clip; zero if the span is empty or the yaw is not finite. */
    public static Step span(float yaw, long from, long to) {
        long start = Math.max(0L, from);
        // The span is clamped to the clip, so no span covers more than DISTANCE.
        long end = Math.min(ReactionTimelines.RECUPERA, to);
        if (!Float.isFinite(yaw) || end <= start) return new Step(0.0, 0.0);
        double from01 = start / (double) ReactionTimelines.RECUPERA;
        double to01 = end / (double) ReactionTimelines.RECUPERA;

        // Cubic ease-out: the share of DISTANCE covered between the two points.
        double position = Math.pow(1.0 - from01, 3.0) - Math.pow(1.0 - to01, 3.0);
        double distance = DISTANCE * position;

        double radians = Math.toRadians(yaw);
        // Yaw 0 moves toward -z, and yaw 90 moves toward +x.
        return new Step(Math.sin(radians) * distance, -Math.cos(radians) * distance);
    }

}
