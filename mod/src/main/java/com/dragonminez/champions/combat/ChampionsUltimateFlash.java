/*
 * Computes three presentation strengths for an ultimate at a tick: a full-screen fade, a vignette
 * amount and a flash strength. Each public method picks timed shapes by family and combines them
 * with Math.max, so overlapping shapes never add up. The shapes come from three helpers: beat is a
 * symmetric bump around a centre, window is a plateau with soft edges, and pulse is a quick rise
 * then slower decay after an event. Cue ticks come from the definition's timeline, hard-coded
 * ticks or per-family choreography.
 */
package com.dragonminez.champions.combat;

/** Screen fade, vignette and flash strength curves for ultimates. */
public final class ChampionsUltimateFlash {
    private ChampionsUltimateFlash() {}

    /** Full-screen fade amount (0..0.18) for beam ultimates; zero for every other family. */
    public static double screenFade(ChampionsUltimateDefinition d, double t) {
        // Only a non-null BEAM definition at a finite tick gets past this guard; everything else
        // fades by zero.
        if (d == null || !Double.isFinite(t) || d.family() != ChampionsUltimateDefinition.Family.BEAM)
            return 0.0;
        double a;
        if (d.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH)
            a = Math.max(beat(t, 12.0, 2.4, 0.11), Math.max(beat(t, 66.0, 1.8, 0.13), beat(t, 190.0, 2.6, 0.16)));
        else if (d.family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB)
            a = Math.max(beat(t, 16.0, 2.8, 0.14), Math.max(beat(t, 198.0, 2.2, 0.11),
                Math.max(beat(t, 234.0, 2.0, 0.12), beat(t, 278.0, 2.8, 0.17))));
        else if (ChampionsWave2UltimateChoreography.isWave2(d.family())) {
            boolean rush = ChampionsWave2UltimateChoreography.isRush(d.family());
            double disengage = d.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 66.0 : 66.0;
            double windup = d.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 96.0 : 98.0;
            // Rush families use stronger beats at the disengage and windup ticks (0.10 and 0.11)
            // than other wave 2 families (0.07 each); the release and climax beats come from the
            // timeline.
            a = Math.max(beat(t, disengage, 1.8, rush ? 0.10 : 0.07),
                Math.max(beat(t, windup, 1.8, rush ? 0.11 : 0.07),
                    Math.max(beat(t, d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), 1.6, 0.10),
                        beat(t, d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX), 2.8, 0.17))));
        } else a = Math.max(beat(t, d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), 1.6, 0.08),
            beat(t, d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX), 2.4, 0.13));
        // Clamped to 0..0.18 whatever gains fed into the maximum.
        return Math.max(0.0, Math.min(0.18, a));
    }

    /**
     * Family-specific windows and beats, raised by a term that decays with the age of a confirmed
     * impact; the result is clamped to 0..0.24.
     */
    public static double vignette(ChampionsUltimateDefinition d, double t, double confirmedImpactAge) {
        if (d == null || !Double.isFinite(t)) return 0;
        double a;
        if (d.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH)
            a = Math.max(window(t, 44.0, 66.0, 0.085), Math.max(window(t, 152.0, 190.0, 0.120),
                Math.max(beat(t, 74.0, 4.0, 0.12), beat(t, 190.0, 9.0, 0.18))));
        else if (d.family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB)
            a = Math.max(window(t, 60.0, 150.0, 0.07), Math.max(window(t, 234.0, 278.0, 0.130),
                Math.max(beat(t, 16.0, 4.5, 0.12), beat(t, 278.0, 10.0, 0.20))));
        else if (ChampionsWave2UltimateChoreography.isWave2(d.family())) {
            boolean rush = ChampionsWave2UltimateChoreography.isRush(d.family());
            // For rush families the low window runs from 8 to 154 and a stronger one from 154 to
            // the climax, with an entry beat at 66; other wave 2 families switch at 108 and beat
            // at 40.
            double start = rush ? 66.0 : 40.0;
            double end = rush ? 154.0 : 108.0;
            a = Math.max(window(t, 8.0, end, 0.055), Math.max(window(t, end,
                    d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX), 0.090),
                Math.max(beat(t, start, 5.0, 0.12), beat(t, d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX),
                    9.0, 0.18))));
        } else a = Math.max(window(t, d.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE),
            d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), 0.055),
            Math.max(beat(t, d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), 5.0, 0.13),
                beat(t, d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX), 8.0, 0.18)));
        // Only a finite, non-negative impact age adds 0.12·e^(-0.32·age): 0.12 at age 0, about
        // 0.024 at age 5.
        if (Double.isFinite(confirmedImpactAge) && confirmedImpactAge >= 0)
            a = Math.max(a, Math.min(0.20, 0.120 * Math.exp(-confirmedImpactAge * 0.32)));
        return Math.max(0, Math.min(0.24, a));
    }

    /**
     * Families are handled in order: Instant Rush gets none, then wave 2, then wave 3 and Dragon
     * Rush from timeline cues, then the rest in paced runtime ticks; d must be non-null because
     * d.family() is read without a check.
     */
    public static double strength(ChampionsUltimateDefinition d, double t, double confirmedImpactAge) {
        if (!Double.isFinite(t)) return 0;
        // Instant Rush has no flash.
        if (d.family() == ChampionsUltimateDefinition.Family.INSTANT_RUSH) return 0.0;
        if (ChampionsWave2UltimateChoreography.isWave2(d.family())) {
            double v = 0;
            // Rush families add a short weak pulse at each of the four contact ticks, and later a
            // boost pulse at boostStart.
            if (ChampionsWave2UltimateChoreography.isRush(d.family()))
                for (int i = 0; i < 4; i++)
                    v = Math.max(v, pulse(t - ChampionsWave2UltimateChoreography.contactTick(d.family(), i), 1.8, 0.025));
            v = Math.max(v, pulse(t - d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), 2.4, 0.045));
            if (ChampionsWave2UltimateChoreography.isRush(d.family()))
                v = Math.max(v, pulse(t - ChampionsWave2UltimateChoreography.boostStart(d.family()), 3.2, 0.045));
            v = Math.max(v, pulse(t - d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX), 4.0, 0.085));
            // Big Bang adds two pulses at the fixed ticks 88 and 143.
            if (d.family() == ChampionsUltimateDefinition.Family.BIG_BANG) {
                v = Math.max(v, pulse(t - 88.0, 2.4, 0.030));
                v = Math.max(v, pulse(t - 143.0, 3.5, 0.060));
            }
            return v;
        }
        if (ChampionsWave3UltimateChoreography.isWave3(d.family())
            || d.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            double v = 0.0;
            // Each CONTACT or IMPACT cue in the timeline gets the same small pulse, so the number
            // of flashes follows the authored cues.
            for (ChampionsUltimateTimeline.Cue cue : d.timeline().cues())
                if (cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT || cue.kind() == ChampionsUltimateTimeline.Kind.IMPACT)
                    v = Math.max(v, pulse(t - cue.tick(), 1.8, 0.025));
            v = Math.max(v, pulse(t - d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), 2.4, 0.045));
            return Math.max(v, pulse(t - d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX), 4.0, 0.085));
        }
        // Ticks are converted to runtime so that pulse durations count played ticks; for
        // SPIRIT_BOMB the authored marks 234 and 278 become runtime 143 and 205.
        double r = ChampionsUltimatePacing.runtime(d.family(), t);
        int release = d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        double v = pulse(r - ChampionsUltimatePacing.runtime(d.family(), release), 3.0, 0.075);
        if (d.family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB) {
            // Spirit Bomb caps its release pulse at 0.040 before its own two pulses can raise the
            // result again.
            v = Math.min(v, 0.040);
            v = Math.max(v, pulse(r - ChampionsUltimatePacing.runtime(d.family(), 234.0), 4.0, 0.035));
            return Math.max(v, pulse(r - ChampionsUltimatePacing.runtime(d.family(), 278.0), 5.0, 0.065));
        }
        // The other families get a pulse at choreography time 212, plus the brightest pulse (gain
        // 0.120 over four ticks) driven directly by confirmedImpactAge; a negative or non-finite
        // age gives zero.
        v = Math.max(v, pulse(d.choreographyTime(t) - 212.0, 3.0, 0.070));
        return Math.max(v, pulse(confirmedImpactAge, 4.0, 0.120));
    }

    /**
     * Zero unless 0 ≤ age < duration; otherwise gain times a rise over the first 0.35 ticks times
     * a fall from 0.35 to duration.
     */
    private static double pulse(double age, double duration, double gain) {
        if (!Double.isFinite(age) || age < 0 || age >= duration) return 0;
        return gain * ChampionsNextUltimateChoreography.progress(age, 0, 0.35)
            * (1.0 - ChampionsNextUltimateChoreography.progress(age, 0.35, duration));
    }

    /** A bump centred on {@code center}, half-width {@code width} ticks. */
    private static double beat(double t, double center, double width, double gain) {
        // Zero for non-finite input, a width of zero or less, or t outside the closed span of
        // center ± width.
        if (!Double.isFinite(t) || !Double.isFinite(center) || width <= 0 || t < center - width
            || t > center + width) return 0.0;
        // f is the distance from the centre as a fraction of width: t 14, center 12 and width 2.4
        // give f ≈ 0.83, near the bump's edge.
        double f = Math.abs(t - center) / width;
        return gain * (1.0 - ChampionsNextUltimateChoreography.progress(f, 0, 1));
    }

    /** Ramps up over five ticks after {@code start} and back down over the last seven before {@code end}. */
    private static double window(double t, double start, double end, double gain) {
        // A window whose end is not after its start yields zero.
        if (!Double.isFinite(t) || end <= start) return 0.0;
        double rise = ChampionsNextUltimateChoreography.progress(t, start, start + 5.0);
        // The fall never starts before the rise ends: window(t, 44, 66, g) rises from 44 to 49 and
        // falls from 59 to 66.
        double fall = 1.0 - ChampionsNextUltimateChoreography.progress(t, Math.max(start + 5.0, end - 7.0), end);
        return gain * Math.max(0.0, Math.min(1.0, rise * fall));
    }
}
