/*
 * Tracks the timing of one airborne stun suspension as a window from start up to, but not
 * including, the expiry tick. Once any check fails, the suspended flag stays false for good, so
 * later ticks can only restore or defer the restore. It also damps velocity for each suspended
 * tick.
 */
package com.dragonminez.common.numeric;

import net.minecraft.world.phys.Vec3;

final class AirborneStunState {
    enum Step { SUSPEND, DEFER_RESTORE, RESTORE }

    private final long startedAt;
    private final long expiresAt;
    private boolean suspended;

    /**
     * A duration of zero or less leaves the state unsuspended from the start, with expiry equal to
     * the start tick.
     */
    AirborneStunState(long now, int duration) {
        this.startedAt = now;
        this.expiresAt = now + Math.max(0L, duration);
        this.suspended = duration > 0;
    }

    /**
     * Example: now=100 and duration=20 give expiry 120, so ticks 100 to 119 pass and tick 120
     * fails.
     */
    boolean isSuspended(long now, boolean eligible, boolean otherMotionOwner) {
        return this.suspended && now >= this.startedAt && now < this.expiresAt && eligible && !otherMotionOwner;
    }

    /**
     * Writing the result back makes one failed check permanent, because the next call ANDs it with
     * the stored flag.
     */
    Step advance(long now, boolean eligible, boolean otherMotionOwner) {
        this.suspended = isSuspended(now, eligible, otherMotionOwner);
        if (this.suspended) {
            return Step.SUSPEND;
        }
        return otherMotionOwner ? Step.DEFER_RESTORE : Step.RESTORE;
    }

    void finish() {
        this.suspended = false;
    }

    /**
     * Non-finite or missing input yields zero. Otherwise each component is scaled by 0.80:
     * (0.5,0,0) becomes (0.4,0,0). Tiny results snap to zero: (0.0005,0,0) becomes (0.0004,0,0),
     * whose squared length 1.6e-7 is below 1e-6.
     */
    static Vec3 dampedImpulse(Vec3 motion) {
        if (motion == null || !Double.isFinite(motion.f_82479_)
                || !Double.isFinite(motion.f_82480_)
                || !Double.isFinite(motion.f_82481_)) {
            return Vec3.f_82478_;
        }
        Vec3 damped = motion.m_82490_(0.80D);
        return damped.m_82556_() < 0.000001D ? Vec3.f_82478_ : damped;
    }
}
