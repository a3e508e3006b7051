/*
 * Holds pure rules for the Vanish follow-through: live bounds how many ticks it lasts, and step
 * computes the attacker's velocity for each tick. step returns the target's velocity plus half the
 * gap to the rear position, with its length capped at MAX_STEP.
 */
package com.dragonminez.champions.fight.pursuit;

import net.minecraft.world.phys.Vec3;

/** Deterministic Vanish rules. */
public final class VanishFollowThroughRules {
    public static final int MAX_TICKS = 8;
    public static final double MAX_STEP = 3.0D;
    public static final double MAX_TARGET_STEP = 4.0D;
    public static final double MAX_ERROR = 3.0D;
    private VanishFollowThroughRules() {}
    /**
     * True for ages 0 to min(8, strikeTicks) - 1; zero or negative strikeTicks gives no live
     * ticks.
     */
    public static boolean live(long age, int strikeTicks) {
        return age >= 0 && age < Math.min(MAX_TICKS, Math.max(0, strikeTicks));
    }
    static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
    static Vec3 step(Vec3 actor, Vec3 target, Vec3 targetVelocity, Vec3 offset, Vec3 targetTravel) {
        // Rejects non-finite input and target travel over 4 blocks (squared length 16). Example:
        // velocity (0, -0.5, 0) plus gap (0, 0, 0.4) yields (0, -0.5, 0.2), about 0.54 long and
        // under the cap.
        if (!finite(actor) || !finite(target) || !finite(targetVelocity) || !finite(offset) || !finite(targetTravel)
                || targetTravel.m_82556_() > 16.0D) return null;
        Vec3 desired = target.m_82549_(offset);
        Vec3 error = desired.m_82546_(actor);
        if (error.m_82556_() > MAX_ERROR * MAX_ERROR) return null;
        Vec3 output = targetVelocity.m_82549_(error.m_82490_(0.5D));
        double speed = output.m_82553_();
        return speed > MAX_STEP ? output.m_82490_(MAX_STEP / speed) : output;
    }
}
