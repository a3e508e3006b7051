/*
 * Turns a pitch angle into a 2D aura offset by blending between five fixed keyframes, and decides
 * whether a remote entity's aura should rotate from how closely its movement and body vectors line
 * up. sample picks a pitch band and linearly interpolates between that band's two end keys, while
 * rotateRemote compares a normalised dot product with a threshold.
 */
package com.dragonminez.client.render.effects;

final class ChampionsAuraFlightPlacement {
    private static final Offset LEVEL = new Offset(1.00, 0.15);
    private static final Offset MID_CLIMB = new Offset(0.45, 0.15);
    private static final Offset FULL_CLIMB = new Offset(0.15, -0.55);
    private static final Offset MID_DIVE = new Offset(0.70, 0.05);
    private static final Offset FULL_DIVE = new Offset(1.25, -0.55);
    private static final double NOSE_TAIL_ALIGNMENT = 0.82;

    private ChampionsAuraFlightPlacement() {}

    /**
     * Negative pitch moves toward the climb keys and positive pitch toward the dive keys; pitch
     * 22.5 gives t = 0.5 and offset (0.85, 0.10), halfway from LEVEL to MID_DIVE.
     */
    static Offset sample(float pitchDegrees) {
        // This band spans only 25 degrees, so any pitch of -70 or less clamps to FULL_CLIMB.
        if (pitchDegrees < -45.0F) {
            double t = clamp((-pitchDegrees - 45.0F) / 25.0F);
            return lerp(MID_CLIMB, FULL_CLIMB, t);
        }
        if (pitchDegrees < 0.0F) {
            double t = clamp(-pitchDegrees / 45.0F);
            return lerp(LEVEL, MID_CLIMB, t);
        }
        if (pitchDegrees <= 45.0F) {
            double t = clamp(pitchDegrees / 45.0F);
            return lerp(LEVEL, MID_DIVE, t);
        }
        double t = clamp((pitchDegrees - 45.0F) / 45.0F);
        return lerp(MID_DIVE, FULL_DIVE, t);
    }

    static boolean rotateRemote(double movementX, double movementY, double movementZ,
                                double bodyX, double bodyY, double bodyZ) {
        double movementLength = Math.sqrt((movementX * movementX) + (movementY * movementY) + (movementZ * movementZ));
        double bodyLength = Math.sqrt((bodyX * bodyX) + (bodyY * bodyY) + (bodyZ * bodyZ));
        // Near-zero vectors have no direction and count as rotating; otherwise an absolute cosine
        // under 0.82 means the vectors are neither nearly parallel nor nearly opposite.
        if (movementLength < 1.0E-5 || bodyLength < 1.0E-5) {
            return true;
        }
        double dot = ((movementX * bodyX) + (movementY * bodyY) + (movementZ * bodyZ)) / (movementLength * bodyLength);
        return Math.abs(dot) < NOSE_TAIL_ALIGNMENT;
    }

    private static Offset lerp(Offset start, Offset end, double t) {
        return new Offset(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    record Offset(double x, double y) {
    }
}
