package com.dragonminez.champions.combat;

/** Deterministic quadratic Bezier sampling for Super Dash arcs. */
public final class SuperDashArcPath {

    public record Point(double x, double y, double z) {
    }

    private SuperDashArcPath() {
    }

    public static Point sample(Point start, Point control, Point end, double progress) {
        // Progress outside [0, 1] returns the start or end point.
        double t = Math.max(0.0D, Math.min(1.0D, progress));
        double inverse = 1.0D - t;
        return new Point(
                inverse * inverse * start.x + 2.0D * inverse * t * control.x + t * t * end.x,
                inverse * inverse * start.y + 2.0D * inverse * t * control.y + t * t * end.y,
                inverse * inverse * start.z + 2.0D * inverse * t * control.z + t * t * end.z);
    }

    /**
     * Chooses the Bezier control point height that makes the curve reach the requested apex height at its midpoint.
     */
    public static double controlHeight(double startY, double endY, double apexY) {
        // The curve's midpoint is 0.25 start + 0.5 control + 0.25 end, so solving for the control
        // gives this. Example: start 0, end 0, apex 5 gives control 10.
        return 2.0D * apexY - 0.5D * (startY + endY);
    }

    private static final double ROUTE_SPEED = 2.25D;

    /** Keeps the travel duration proportional to the route length, clamped to 12-40 ticks. */
    public static int travelTicks(double approximateLength) {
        // Negative lengths count as zero. Example: 45 blocks gives 20 ticks; 27 or less gives 12;
        // over 90 gives 40.
        return Math.max(12, Math.min(40, (int) Math.ceil(Math.max(0.0D, approximateLength) / ROUTE_SPEED)));
    }
}
