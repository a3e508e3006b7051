/*
 * Turns choreography time into scalar values that drive the ultimate's aura boost, beam radius and
 * boost kick, with BOOST as the zero point for the boost curves.
 */
package com.dragonminez.champions.combat;

public final class ChampionsCinematicPower {
    public static final int ANTICIPATION = 198;
    public static final int BOOST = 212;

    private ChampionsCinematicPower() {}

    public static double aura(ChampionsUltimateDefinition definition, double choreographyTime) {
        return unit(definition.timeline().sample("aura.boost", choreographyTime, 0.0));
    }

    public static double front(double choreographyTime) {
        // Counts ticks after BOOST in units of 12: time 224 gives 1, and times before 212 give
        // negative values.
        return (choreographyTime - BOOST) / 12.0;
    }

    public static double radius(double axis, double fraction, double front) {
        return radius(axis, fraction, front, 20.0, axis);
    }

    public static double radius(double initialAxis, double fraction, double front, double length, double maxAxis) {
        double scale = Math.max(0.001, maxAxis);
        // The initial axis is taken as a share of the maximum and clamped to 0.02..1: 0.5 of 2.0
        // gives 0.25. The three-argument form passes axis as both values, so its base scale is 1.
        double baseScale = Math.max(0.02, Math.min(1.0, initialAxis / scale));
        return ChampionsCinematicBeamGeometry.radius(
            scale, Math.max(0.0, fraction) * Math.max(0.001, length), length,
            1.0, 0.0, front, baseScale);
    }

    public static double boostImpulse(double choreographyTime) {
        double age = choreographyTime - BOOST;
        // The kick lasts only 9 ticks after BOOST. It decays from 1 at age 0 to about 0.12 at age
        // 5.
        if (age < 0.0 || age > 9.0) return 0.0;
        return Math.exp(-age * 0.42);
    }

    private static double unit(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }
}
