/*
 * Moves a camera point back toward its focus so that it stops short of whatever the supplied ray
 * reports hitting. sweep casts eight parallel rays from the corners of a ±0.16 cube around both
 * ends and keeps the shortest hit distance minus 0.25, never below 0. When that pull-back lands on
 * the focus although desired lies elsewhere, safe retries from bodyPivot.
 */
package com.dragonminez.champions.duel.client;

import java.util.function.BiFunction;

import net.minecraft.world.phys.Vec3;

final class DuelCameraCollision {
    private DuelCameraCollision() {
    }

    static Vec3 safe(Vec3 focus, Vec3 desired, Vec3 bodyPivot, BiFunction<Vec3, Vec3, Vec3> ray) {
        Vec3 result = sweep(focus, desired, ray);
        if (bodyPivot != null && result.m_82557_(focus) < 1.0E-6D
            && desired.m_82557_(focus) > 1.0E-6D
        ) return sweep(bodyPivot, desired, ray);
        return result;
    }

    static Vec3 sweep(Vec3 focus, Vec3 desired, BiFunction<Vec3, Vec3, Vec3> ray) {
        Vec3 v = desired.m_82546_(focus);
        double len = v.m_82553_();
        // Closer than 0.001 there is no direction to scale, and returning here keeps len away from
        // zero in the division below.
        if (len < 1.0E-3D) return focus;
        double allowed = len;
        for (double x : new double[]{-0.16D, 0.16D})
            for (double y : new double[]{-0.16D, 0.16D})
                for (double z : new double[]{-0.16D, 0.16D}) {
                    Vec3 o = new Vec3(x, y, z);
                    Vec3 start = focus.m_82549_(o), hit = ray.apply(start, desired.m_82549_(o));
                    // Example: with len 4 and the nearest hit 2.25 from its ray start, allowed is
                    // 2, so the result lies halfway from focus to desired.
                    if (hit != null) allowed = Math.min(allowed,
                        Math.max(0.0D, start.m_82554_(hit) - 0.25D));
                }
        return focus.m_82549_(v.m_82490_(allowed / len));
    }
}
