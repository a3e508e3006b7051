/*
 * Computes how far a cinematic beam reaches at a given frame. Its head advances along an
 * accelerating travel curve from RELEASE and stops at the target distance plus an overshoot taken
 * from the timeline, never beyond 96.
 */
package com.dragonminez.champions.combat;

/** World-space beam length over time. */
public final class ChampionsCinematicBeam {
    private ChampionsCinematicBeam() {}

    public static double length(ChampionsUltimateDefinition definition, double localFrame,
            double targetDistance) {
        if (!Double.isFinite(localFrame) || !Double.isFinite(targetDistance) || targetDistance < 0) return 0;
        double release = definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        double recovery = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        // There is no beam before RELEASE or from RECOVERY on.
        if (localFrame < release || localFrame >= recovery) return 0;
        double awardedOvershoot = definition.timeline().sample("beam.extension", localFrame, 24);
        if (!Double.isFinite(awardedOvershoot)) awardedOvershoot = 24;
        // The overshoot defaults to 24, also replaces a non-finite sample, and is held between 4
        // and 48.
        awardedOvershoot = Math.max(4, Math.min(48, awardedOvershoot));
        double maximum = Math.min(96, targetDistance + awardedOvershoot);
        double firingFrames = Math.max(0, localFrame - release);
        double mechanical = travelDistance(firingFrames);
        return Math.min(maximum, mechanical);
    }

    /**
     * Closed-form distance travelled at speed `4·(1-exp(-s/1.6))`.
     */
    public static double travelDistance(double firingFrames) {
        if (!Double.isFinite(firingFrames) || firingFrames <= 0) return 0;
        // For example, eight firing frames give 4 × (8 − 1.6 × (1 − e^−5)) ≈ 25.6, and the speed
        // approaches 4 per frame.
        return Math.max(0, 4 * (firingFrames - 1.6 * (1 - Math.exp(-firingFrames / 1.6))));
    }
}
