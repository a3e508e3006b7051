package com.dragonminez.champions.fight;

/** Pure liftoff/landing rules for launched bodies. */
public final class FlightImpactRules {
    public static final double WALL_ARREST = .35D;
    public static final double WALL_MIN_SPEED = .2D;
    public static final int BOUNCE_LIFT_TIMEOUT = 10;
    public static final int LAUNCH_APPLY_TIMEOUT = 10;

    private FlightImpactRules() {}

    /** Landing is allowed once the minimum age is reached and the body no longer rises. */
    public static boolean canLand(long age, long groundAfter, double displacementY, double motionY) {
        // Any NaN or infinite input refuses landing; .001 is the tolerance for "no longer rises".
        return age >= groundAfter && Double.isFinite(displacementY)
                && Double.isFinite(motionY) && displacementY <= .001D && motionY <= .001D;
    }

    /** A bounce is settled when no lift is awaited or the lift deadline has passed. */
    public static boolean bounceSettled(boolean awaitingLift, long realNow, long liftDeadline) {
        // The deadline is inclusive.
        return !awaitingLift || realNow >= liftDeadline;
    }

    public static boolean lifted(double displacementY, boolean onGround) {
        // && binds before ||, so a body that is not on ground counts as lifted even with a NaN
        // displacement.
        return Double.isFinite(displacementY) && displacementY > .02D || !onGround;
    }

    /** A launch counts as applied once the body lifted or moved horizontally. */
    public static boolean launchApplied(double displacementX, double displacementY,
                                        double displacementZ, boolean onGround) {
        // Horizontal travel must strictly exceed .05: x .03 and z .04 give exactly .05 and do not
        // count.
        return lifted(displacementY, onGround) || Double.isFinite(displacementX)
                && Double.isFinite(displacementZ)
                && Math.hypot(displacementX, displacementZ) > .05D;
    }

    /** Collision has reduced the commanded along-velocity drastically enough. */
    public static boolean wallArrest(double previousSpeed, double alongNow) {
        // With previousSpeed 1.0, alongNow .3 is an arrest and .4 is not; below WALL_MIN_SPEED it
        // is never one.
        return Double.isFinite(previousSpeed) && Double.isFinite(alongNow)
                && previousSpeed >= WALL_MIN_SPEED && alongNow < previousSpeed * WALL_ARREST;
    }
}
