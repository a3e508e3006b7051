/*
 * Gives the curves that drive beam, teleport-residue and shockwave visuals. beamOpacity returns 0
 * for a non-finite time, and the age curves return 0 for a non-finite or negative age.
 */
package com.dragonminez.champions.combat;

/** Pure curves for teleport residue and shockwave effects. */
public final class ChampionsCinematicVfx {
    public static final double TELEPORT_LIFE = 8.0;
    public static final double BLAST_LIFE = 36.0;

    private ChampionsCinematicVfx() {}

    public static double unit(double value) { return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0.0; }

    public static double beamOpacity(ChampionsUltimateDefinition definition, double choreographyTime) {
        if (!Double.isFinite(choreographyTime)) return 0.0;
        int climax = definition.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
        int recovery = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        // The beam holds until 35% of the way from climax to recovery, then fades to 0 at
        // recovery. With climax 100 and recovery 200 the fade starts at 135 and gives half opacity
        // at 167.5.
        double lineStart = climax + (recovery - climax) * 0.35;
        double naturalDissipation = 1 - ChampionsCinematicTimeline.smootherstep((choreographyTime - lineStart) / (recovery - lineStart));
        // The natural fade is passed as the default when the "beam.opacity" channel is sampled.
        return unit(definition.timeline().sample("beam.opacity", choreographyTime, naturalDissipation));
    }

    public static double teleportOpacity(double age) {
        // Stays fully opaque for 0.8 ticks, then fades to 0 at age 8, matching TELEPORT_LIFE.
        return Double.isFinite(age) && age >= 0 ? 1 - ChampionsCinematicTimeline.smootherstep((age - 0.8) / 7.2) : 0.0;
    }

    public static double blastRadius(double age) {
        // Grows from 0.25 toward 4.85, reaching about 4.09 at age 10.
        return Double.isFinite(age) && age >= 0 ? 0.25 + 4.6 * (1 - Math.exp(-age * 0.18)) : 0.0;
    }

    public static double blastOpacity(double age) {
        // Stays fully opaque until age 5 and reaches 0 at 36, matching BLAST_LIFE.
        return Double.isFinite(age) && age >= 0 ? 1 - ChampionsCinematicTimeline.smootherstep((age - 5.0) / 31.0) : 0.0;
    }

    public static double launchTilt(double age) {
        if (!Double.isFinite(age) || age < 0) return 0.0;
        double ease = ChampionsCinematicTimeline.smootherstep(age / 3.0);
        double oscillation = Math.sin(Math.min(age, 10.0) * 0.55) * ease * Math.exp(-age * 0.18);
        // Eases to -72 over 3 ticks, plus a decaying wobble of up to 8 whose sine argument stops
        // growing after age 10.
        return -72.0 * ease - 8.0 * oscillation;
    }
}
