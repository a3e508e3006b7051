package com.dragonminez.champions.cosmos;

import net.minecraft.world.phys.Vec3;

/** Pure navigation maths. */
public final class CosmosNavigationMath {
    public static final double ACCELERATION = 0.055;

    private CosmosNavigationMath() {}

    public static Vec3 approach(Vec3 start, Vec3 center, double radius) {
        Vec3 radial = start.m_82546_(center);
        // A start exactly at the centre has no direction, so +X is used and the result still lies
        // at the given radius.
        return center.m_82549_((radial.m_82556_() < 1.0E-8
                ? new Vec3(1, 0, 0) : radial.m_82541_()).m_82490_(radius));
    }

    /** Radius half the padding beyond the entry radius, clamped between collision clearance and the padded entry boundary; NaN if no such radius exists. */
    public static double arrivalRadius(double collision, double entry, double padding, double clearance) {
        double minimum = collision + clearance;
        double maximum = entry + padding - clearance;
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum) return Double.NaN;
        // Example: collision 10, entry 20, padding 8, clearance 3 gives minimum 13, maximum 25 and
        // midpoint 24, so the result is 24.
        return Math.max(minimum, Math.min(maximum, entry + padding * 0.5));
    }

    /** Step using the default acceleration. */
    public static Vec3 step(Vec3 delta, Vec3 velocity, double cap) {
        return step(delta, velocity, cap, ACCELERATION);
    }

    /** Step toward the target, limited by the cap, the current speed plus acceleration and the braking distance. */
    public static Vec3 step(Vec3 delta, Vec3 velocity, double cap, double acceleration) {
        // Non-finite or non-positive inputs give no movement instead of a NaN step.
        if (!finite(delta) || !finite(velocity) || !Double.isFinite(cap) || cap <= 0.0
                || !Double.isFinite(acceleration) || acceleration <= 0.0) return Vec3.f_82478_;
        double distance = delta.m_82553_();
        // Within 0.05 counts as arrived, which also keeps the division below away from tiny
        // distances.
        if (distance < 0.05) return Vec3.f_82478_;
        // sqrt(2·a·d) is the highest speed that can still brake to zero within d. For a = 0.055
        // and d = 10 that is about 1.05.
        double speed = Math.min(cap, Math.min(Math.sqrt(2.0 * acceleration * distance),
                velocity.m_82553_() + acceleration));
        // The step length never exceeds the remaining distance, so it cannot overshoot.
        return delta.m_82490_(Math.min(distance, speed) / distance);
    }

    public static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
