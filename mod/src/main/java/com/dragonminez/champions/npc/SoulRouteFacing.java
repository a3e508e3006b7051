/*
 * Turns a horizontal delta into a facing yaw in degrees, keeping the current yaw when the delta is
 * non-finite or shorter than 0.001 blocks.
 */
package com.dragonminez.champions.npc;

public final class SoulRouteFacing {
    private SoulRouteFacing() {}

    public static float yaw(double deltaX, double deltaZ, float currentYaw) {
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
                || deltaX * deltaX + deltaZ * deltaZ < 1.0E-6) return currentYaw;
        return (float) Math.toDegrees(Math.atan2(-deltaX, deltaZ));
    }
}
