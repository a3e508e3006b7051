/*
 * Turns an ultimate's timeline into a rumble level and scales it by user settings. strength maps
 * the tick and the CHARGE, RELEASE, CLIMAX and RECOVERY cues through
 * ChampionsUltimatePacing.runtime. It then blends a faint build-up into a per-family peak that
 * fades after the climax. scale multiplies clamped player factors.
 */
package com.dragonminez.champions.combat;

public final class ChampionsUltimateRumble {
    private ChampionsUltimateRumble() {}

    public static double strength(ChampionsUltimateDefinition d, double tick) {
        if (d == null || !Double.isFinite(tick) || tick < 0.0) return 0.0;
        ChampionsUltimateDefinition.Family family = d.family();
        double time = ChampionsUltimatePacing.runtime(family, tick);
        double charge = at(d, ChampionsUltimateTimeline.Kind.CHARGE);
        double release = at(d, ChampionsUltimateTimeline.Kind.RELEASE);
        double climax = at(d, ChampionsUltimateTimeline.Kind.CLIMAX);
        double recovery = at(d, ChampionsUltimateTimeline.Kind.RECOVERY);
        // The cut-off uses the raw RECOVERY tick, not runtime, so rumble ends 8 ticks after that
        // cue whatever the pacing.
        if (tick >= d.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY) + 8) return 0.0;
        double pressure = smooth((time - charge) / Math.max(1.0, release - charge));
        double launch = smooth((time - release) / 5.0);
        double settle = 1.0 - smooth((time - climax) / Math.max(1.0, recovery - climax));
        // The switch has no default branch, so every Family constant needs a case here for it to
        // compile.
        double weight = switch (family) {
            case BIG_BANG -> 0.36;
            case SUPERNOVA -> 0.40;
            case BEAM, INFINITY_FLASHER -> 0.32;
            case SPIRIT_BOMB -> 0.42;
            case DRAGON_RUSH, BURST_RUSH -> 0.26;
            case METEOR_COMBO, INSTANT_RUSH -> 0.30;
            case HELLZONE_GRENADE, POINT_BLANK_KAMEHAMEHA -> 0.34;
            case WOLF_FANG -> 0.26;
        };
        // Before release, launch is 0 and the result is 0.065 times the build-up. Once launch
        // reaches 1, the result is the family weight, such as 0.42 for SPIRIT_BOMB, times settle.
        return (0.065 * pressure * (1.0 - launch) + weight * launch) * settle;
    }

    private static double at(ChampionsUltimateDefinition d,
                             ChampionsUltimateTimeline.Kind cue) {
        return ChampionsUltimatePacing.runtime(d.family(), d.timeline().at(cue));
    }

    private static double smooth(double value) {
        return ChampionsCinematicTimeline.smootherstep(value);
    }

    public static double scale(double intensity, double comfort, double track, boolean enabled) {
        // Summing the arguments catches a NaN or infinity in any of them. For example, intensity
        // 2.0, comfort 0.5 and track 1.0 clamp to 1.5, 0.5 and 1.0, giving 0.75.
        if (!enabled || !Double.isFinite(intensity + comfort + track)) return 0.0;
        return Math.max(0.0, Math.min(1.5, intensity))
                * Math.max(0.0, Math.min(1.0, comfort))
                * Math.max(0.0, Math.min(2.0, track));
    }
}
