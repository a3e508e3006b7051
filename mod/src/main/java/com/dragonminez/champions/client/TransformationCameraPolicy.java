/*
 * Pure functions that decide when the transformation camera runs, how it shakes and how it fades
 * in and out.
 */
package com.dragonminez.champions.client;

public final class TransformationCameraPolicy {
    public static final long FINALE_MILLIS = 2750L;

    private TransformationCameraPolicy() {
    }

    public static boolean finishing(long now, long until) {
        // A non-positive until means no finale is scheduled.
        return until > 0L && now < until;
    }

    public static double shake(double progress, double ageSinceSuccess, double intensity) {
        if (intensity <= 0.0) return 0.0;
        // Before success, a negative age leaves the charge shake rising with progress from 0.08 to
        // 0.31. Progress 0.5 gives 0.195, and intensity 2 is capped at 1.5, giving 0.2925.
        double charge = 0.08 + 0.23 * Math.max(0.0, Math.min(1.0, progress));
        // After success, the shake jumps to 0.38 and decays, reaching about 0.19 at 0.1 s.
        if (ageSinceSuccess >= 0.0) charge = 0.38 * Math.exp(-ageSinceSuccess * 7.0);
        return charge * Math.min(1.5, intensity);
    }

    public static boolean eligible(long heldMillis, boolean accepted, boolean enabled, boolean reducedMotion,
                                   boolean interrupted, boolean higherPriority) {
        // The key must have been held for at least 550 ms.
        return heldMillis >= 550L && accepted && enabled && !reducedMotion && !interrupted && !higherPriority;
    }

    public static boolean completionEligible(boolean instant, boolean charged, boolean sameInput,
                                             boolean actionHeld, boolean interrupted) {
        return !instant && charged && sameInput && actionHeld && !interrupted;
    }

    public static double blend(double current, boolean wanted, boolean canceled, double seconds) {
        // Blending in takes 0.45 s, a cancel blends out in 0.12 s, and a plain release takes 0.35
        // s. From 0.5, a canceled step of 0.03 s gives 0.25, clamped to [0, 1].
        double duration = wanted ? 0.45 : (canceled ? 0.12 : 0.35);
        return Math.max(0.0, Math.min(1.0, current + (wanted ? 1 : -1) * Math.max(0.0, seconds) / duration));
    }
}
