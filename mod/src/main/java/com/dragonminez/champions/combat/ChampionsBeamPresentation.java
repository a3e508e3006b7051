/*
 * Turns a beam ultimate's timeline into presentation values: opening and collapse curves, radius,
 * core and emitter scales, opacity, flashes and a lighting envelope. Most methods read phase
 * frames such as CHARGE, RELEASE, CLIMAX and RECOVERY from the definition's timeline and shape the
 * time between them with the smootherstep from ChampionsCinematicTimeline. Sizes multiply an
 * opening factor counted from release by a collapse factor counted from climax, so collapse
 * shrinks whatever size the opening reached.
 */
package com.dragonminez.champions.combat;

/**
 * Shared timing curves for beam presentation.
 */
public final class ChampionsBeamPresentation {
    /**
     * The beam opens over 3.6 ticks, so opening(1.8) feeds 0.5 to the smoothing curve.
     */
    public static final double OPEN_TICKS = 18d / 5d;

    private ChampionsBeamPresentation() {}

    private static double smooth(double value) { return ChampionsCinematicTimeline.smootherstep(value); }
    /**
     * A non-finite age counts as not yet opened.
     */
    public static double opening(double age) { return Double.isFinite(age) ? smooth(age / OPEN_TICKS) : 0; }
    /** True once the stream is confirmed and the time has passed the release frame. */
    public static boolean firing(boolean activeStream, double indicativeFrame, double damageFrame) {
        return activeStream && Double.isFinite(indicativeFrame) && indicativeFrame > damageFrame;
    }
    public static double collapse(ChampionsUltimateDefinition definition, double time) {
        // Non-finite time counts as fully collapsed.
        if (!Double.isFinite(time)) return 1;
        double end = definition.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
        double recovery = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        // Collapse starts one frame after CLIMAX and runs until RECOVERY. The span is at least 1,
        // so a RECOVERY within one frame of CLIMAX never gives a zero or negative divisor. With
        // CLIMAX 100 and RECOVERY 121, time 111 feeds 10/20 = 0.5.
        return smooth((time - end - 1) / Math.max(1, recovery - end - 1));
    }
    public static double radiusScale(ChampionsUltimateDefinition definition, double time) {
        double release = definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        // Radius is 0.32 at release and reaches 1 when opening reaches 1; full collapse leaves 6%
        // of it.
        return (0.32 + 0.68 * opening(time - release)) * (1 - 0.94 * collapse(definition, time));
    }
    public static double coreScale(ChampionsUltimateDefinition definition, double time) {
        // The core keeps 18% of its size at full collapse.
        return 1 - 0.82 * collapse(definition, time);
    }
    public static double opacity(ChampionsUltimateDefinition definition, double time) {
        if (!Double.isFinite(time)) return 0;
        double recovery = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        // The fade runs over the two frames before RECOVERY and multiplies the sampled
        // beam.opacity track, which defaults to 1.
        double fade = 1 - smooth((time - (recovery - 2)) / 2);
        return fade * ChampionsCinematicVfx.unit(definition.timeline().sample("beam.opacity", time, 1));
    }
    public static double flash(double age) {
        // The flash is zero outside 0 to 2.2: it rises over 0.28, and the decay starts at 0.28 and
        // lasts 1.92, ending exactly at the 2.2 cutoff.
        if (!Double.isFinite(age) || age < 0 || age > 2.2) return 0;
        double rise = smooth(age / 0.28);
        double decay = 1 - smooth((age - 0.28) / 1.92);
        return rise * decay;
    }

    /** Pulso suave centrado em center, com subida e descida de largura width. */
    private static double broadChargePulse(double progress, double center, double width) {
        return smooth((progress - (center - width)) / width)
                * (1 - smooth((progress - center) / width));
    }

    /** Three broad charge flashes, capped at 0.30. */
    public static double chargeFlash(ChampionsUltimateDefinition definition, double time) {
        if (definition == null || !Double.isFinite(time)) return 0;
        double progress = definition.chargeProgress(time);
        // There is no flash outside the open charge interval, and progress of exactly 0 or 1
        // counts as outside.
        if (!Double.isFinite(progress) || progress <= 0 || progress >= 1) return 0;
        // Pulse weights fall from 0.28 to 0.22 across centers at 0.18, 0.50 and 0.82 of charge
        // progress, with windows 0.05–0.31, 0.37–0.63 and 0.70–0.94.
        double value = 0.28 * broadChargePulse(progress, 0.18, 0.13)
                + 0.25 * broadChargePulse(progress, 0.50, 0.13)
                + 0.22 * broadChargePulse(progress, 0.82, 0.12);
        return Math.min(0.30, Math.max(0, value));
    }

    public static double localFlash(ChampionsUltimateDefinition definition, double time) {
        double release = definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        double absolute = flash(time - release);
        // A second flash is keyed to choreography frame 212 instead of the absolute release and
        // counts at 80%; the stronger of the two flashes wins.
        double choreography = flash(definition.choreographyTime(time) - 212.0);
        return Math.max(absolute, choreography * 0.80);
    }

    /**
     * Intensity envelope for energy lighting between the charge and recovery phases.
     */
    public static double energyLightEnvelope(ChampionsUltimateDefinition definition,
            double time, double distanceFromOrigin, double travelBoost) {
        if (definition == null || !Double.isFinite(time) || !Double.isFinite(distanceFromOrigin)) return 0;
        double charge = definition.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE);
        double release = definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        double recovery = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        // The light is off before CHARGE and from RECOVERY on.
        if (time < charge || time >= recovery) return 0;
        // During charge, the charge flash lifts the 0.72 base by up to 1.35 × 0.30, so the result
        // is at most 1.125.
        if (time < release) return 0.72 + 1.35 * chargeFlash(definition, time);
        double progress = Math.max(0, ChampionsCinematicBeamGeometry.travelPulse(
                0, Math.max(0, distanceFromOrigin), time, 0, travelBoost));
        // After release, the travel pulse at this distance, floored at 0, adds 0.45 of weight and
        // the local flash adds 0.24; the total is capped at 1.30.
        double afterglow = 0.45 * progress + 0.24 * localFlash(definition, time);
        return Math.min(1.30, 0.76 + afterglow);
    }

    /** Emitter size: grows during charge, opens after release and shrinks on collapse. */
    public static double emissionScale(ChampionsUltimateDefinition definition, double time) {
        double release = definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        double age = time - release;
        double charge = definition.chargeProgress(time);
        double anticipation;
        // Before release the emitter grows with charge from 0.58 toward 1, then over the last four
        // frames dips by up to 13%, toward the 0.87 base that the after-release branch starts
        // from.
        if (age < 0) anticipation = (0.58 + 0.42 * smooth(charge)) * (1 - 0.13 * smooth((age + 4) / 4));
        else anticipation = 0.87 + 0.13 * opening(age);
        // Full collapse leaves 4% of the emitter size.
        return anticipation * (1 - 0.96 * collapse(definition, time));
    }
}
