/*
 * Lists the Super Dash movement modes, each with a fixed network id, a blind-side flag and a
 * lateral sign: -1 for LEFT_ARC, +1 for RIGHT_ARC and 0 for the rest. Every mode except STRAIGHT,
 * including BLIND_SIDE, counts as an arc.
 */
package com.dragonminez.champions.combat;

/**
 * Movement modes for Super Dash. Unknown network ids fall back to {@link #STRAIGHT}.
 */
public enum SuperDashMode {
    STRAIGHT(0, false, 0.0D),
    FORWARD_ARC(1, false, 0.0D),
    LEFT_ARC(2, false, -1.0D),
    RIGHT_ARC(3, false, 1.0D),
    BLIND_SIDE(4, true, 0.0D);

    private final int networkId;
    private final boolean blindSide;
    private final double lateralSign;

    SuperDashMode(int networkId, boolean blindSide, double lateralSign) {
        this.networkId = networkId;
        this.blindSide = blindSide;
        this.lateralSign = lateralSign;
    }

    public int networkId() {
        return networkId;
    }

    public boolean isBlindSide() {
        return blindSide;
    }

    public boolean usesArc() {
        return this != STRAIGHT;
    }

    public boolean isLateralArc() {
        return this == LEFT_ARC || this == RIGHT_ARC;
    }

    public double lateralSign() {
        return lateralSign;
    }

    /**
     * Scans the modes by id, and an id that matches no mode decodes to STRAIGHT rather than
     * failing.
     */
    public static SuperDashMode fromNetwork(int id) {
        for (SuperDashMode mode : values()) {
            if (mode.networkId == id) {
                return mode;
            }
        }
        return STRAIGHT;
    }
}
