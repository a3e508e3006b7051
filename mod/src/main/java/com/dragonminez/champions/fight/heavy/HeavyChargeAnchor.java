/*
 * Finds the point a heavy charge anchors to: the right-hand position in hands[0] when it has three
 * finite coordinates, otherwise an estimate from origin, body yaw and height.
 */
package com.dragonminez.champions.fight.heavy;

import net.minecraft.world.phys.Vec3;

public final class HeavyChargeAnchor {
    private HeavyChargeAnchor() {
    }

    public static Vec3 point(Vec3 origin, double height, float bodyYaw, double[][] hands) {
        if (hands != null && hands.length > 0 && hands[0] != null && hands[0].length >= 3) {
            double[] right = hands[0]; // component 0 is the right hand
            if (Double.isFinite(right[0]) && Double.isFinite(right[1]) && Double.isFinite(right[2])) {
                return new Vec3(right[0], right[1], right[2]);
            }
        }
        double yaw = Math.toRadians(bodyYaw);
        double scale = height / 1.8;
        // The fallback offset scales with height / 1.8 and sits at 58% of the height; at yaw 0 and
        // height 1.8 it is (-0.32, 1.044, 0.25).
        return origin.m_82520_((-Math.sin(yaw) * 0.25 - Math.cos(yaw) * 0.32) * scale, height * 0.58,
                (Math.cos(yaw) * 0.25 - Math.sin(yaw) * 0.32) * scale);
    }
}
