/*
 * Turns an away-from-threat vector into a horizontal step of fixed length STEP_SPEED, passing the
 * vertical velocity through unchanged.
 */
package com.dragonminez.common.init.entities.sagas.ai;

public final class RaditzEvasionMotion {
    private static final double STEP_SPEED = 0.32D;

    private RaditzEvasionMotion() {
    }

    public static Motion retreat(double awayX, double awayZ, double verticalVelocity) {
        double distance = Math.hypot(awayX, awayZ);
        // Zero, tiny or non-finite input gives no horizontal step instead of dividing by zero;
        // otherwise (3, 4) normalises to (0.192, y, 0.256).
        if (!Double.isFinite(distance) || distance < 1.0E-6D) {
            return new Motion(0.0D, verticalVelocity, 0.0D);
        }

        return new Motion(
                awayX / distance * STEP_SPEED,
                verticalVelocity,
                awayZ / distance * STEP_SPEED);
    }

    public record Motion(double x, double y, double z) {
    }
}
