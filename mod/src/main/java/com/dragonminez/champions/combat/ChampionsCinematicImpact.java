/*
 * Turns cinematic time into impact intensity for camera effects: a FOV kick and a yaw, pitch and
 * roll shake. The tick-only overloads use a fixed timeline with decaying pulses at contact (tick
 * 0) and release (tick 153). These pulses are combined by maximum with the ChampionsCinematicPower
 * boost impulse and a caller-confirmed impact value. The definition-based strength sends null and
 * BEAM to that timeline, and every other family to ChampionsUltimateScreenMotion. The
 * definition-based shake always uses screen motion plus ChampionsUltimateRumble, and takes its
 * noise time from ChampionsUltimatePacing.
 */
package com.dragonminez.champions.combat;

import org.joml.SimplexNoise;

public final class ChampionsCinematicImpact {
    private ChampionsCinematicImpact() {}

    /**
     * A quadratic decay over [0, duration). For example, with duration 5, tick 1 gives 0.8² = 0.64
     * and tick 5 gives 0. Any non-finite, negative or out-of-range input gives 0.
     */
    public static double pulse(double ticks, double duration) {
        if (!Double.isFinite(ticks) || ticks < 0.0 || ticks >= duration || duration <= 0.0) {
            return 0.0;
        }
        double remaining = 1.0 - ticks / duration;
        return remaining * remaining;
    }

    public static double contact(double cinematicTick) {
        return pulse(cinematicTick, 5.0);
    }

    public static double release(double cinematicTick) {
        return pulse(cinematicTick - 153.0, 5.0);
    }

    public static double strength(double cinematicTick, double confirmedImpactPulse) {
        // Only the confirmed pulse is clamped to [0, 1]. The timeline pulses are weighted at 0.70,
        // 0.65 and 0.80 before the maximum is taken.
        return Math.max(ChampionsCinematicPower.boostImpulse(cinematicTick) * 0.70,
                Math.max(contact(cinematicTick) * 0.65,
                        Math.max(release(cinematicTick) * 0.80,
                                Math.max(0.0, Math.min(1.0, confirmedImpactPulse)))));
    }

    public static double strength(ChampionsUltimateDefinition definition, double runtime,
                                  double confirmedImpactPulse) {
        if (definition == null || definition.family() == ChampionsUltimateDefinition.Family.BEAM) {
            return strength(runtime, confirmedImpactPulse);
        }
        return ChampionsUltimateScreenMotion.sample(
                definition, runtime, confirmedImpactPulse).impulse();
    }

    public static double fovKick(double cinematicTick, double confirmedImpactPulse) {
        // Negative, so a strength of 1 gives a kick of -0.11.
        return -0.11 * strength(cinematicTick, confirmedImpactPulse);
    }

    public record Shake(double yaw, double pitch, double roll) {}

    public static Shake shake(double cinematicTick, double confirmedImpact, long seed,
                              double distance) {
        // A sustained rumble that rises over 8 ticks after the release at 153 and fades over 10
        // ticks after tick 260.
        double active = ChampionsCinematicTimeline.smootherstep((cinematicTick - 153.0) / 8.0)
                * (1.0 - ChampionsCinematicTimeline.smootherstep((cinematicTick - 260.0) / 10.0));
        // The sine is 0 at tick 0 and from tick 3 onward, peaking at 1.5. This keeps the contact
        // jolt inside the first three ticks.
        double contactFade = Math.sin(Math.min(1.0, cinematicTick / 3.0) * Math.PI) * contact(cinematicTick);
        double confirmed = Math.max(ChampionsCinematicPower.boostImpulse(cinematicTick) * 0.75,
                Math.max(release(cinematicTick) * 0.80, Math.max(0.0, confirmedImpact)));
        // Pressure builds across the whole sustained span from 153 to 260, raising the base
        // amplitude from 0.16 toward 0.26.
        double pressure = ChampionsCinematicTimeline.smootherstep((cinematicTick - 153.0) / 107.0);
        double currentAmplitude = (0.16 + 0.10 * pressure) * active + 0.82 * confirmed + 0.40 * contactFade;
        if (currentAmplitude == 0.0) {
            return new Shake(0.0, 0.0, 0.0);
        }
        // Distance has no effect up to 8. At 18 the falloff is 1 / (1 + 0.6) = 0.625.
        double falloff = 1.0 / (1.0 + Math.max(0.0, distance - 8.0) * 0.06);
        // The low 16 bits of the seed shift where the noise is sampled, so each seed gives its own
        // repeatable shake.
        float base = (float) (seed & 0xFFFFL) * 0.001F;
        double yawNoise = SimplexNoise.noise((float) (cinematicTick * 0.27), base);
        double pitchNoise = SimplexNoise.noise((float) (cinematicTick * 0.23), base + 37.0F);
        double recoil = Math.sin(Math.max(0.0, cinematicTick - 153.0) * 1.5)
                * release(cinematicTick) * 0.32;
        double yaw = yawNoise * currentAmplitude * falloff;
        // Besides the noise, pitch gets a steady lift of 0.60 times the confirmed impact, plus a
        // recoil wobble that dies out with the release pulse.
        double pitch = (pitchNoise * currentAmplitude + 0.60 * confirmed + recoil) * falloff;
        double roll = yawNoise * currentAmplitude * 0.28 * falloff;
        return new Shake(yaw, pitch, roll);
    }

    public static Shake shake(ChampionsUltimateDefinition definition, double runtime,
                              double confirmedImpact, long seed, double distance) {
        if (definition == null || !Double.isFinite(runtime) || runtime < 0.0 || !Double.isFinite(distance)) {
            return new Shake(0.0, 0.0, 0.0);
        }
        ChampionsUltimateScreenMotion.Frame motion =
                ChampionsUltimateScreenMotion.sample(definition, runtime, confirmedImpact);
        double impact = motion.impulse();
        // Tension is the pre-impact build-up: a small share of anticipation plus the family's
        // rumble. This lets the camera tremble before any hit.
        double tension = motion.anticipation() * 0.07
                + ChampionsUltimateRumble.strength(definition, runtime);
        // Below this threshold, a zero shake is returned instead of sampling noise.
        if (impact + tension <= 0.001) {
            return new Shake(0.0, 0.0, 0.0);
        }
        double falloff = 1.0 / (1.0 + Math.max(0.0, distance - 8.0) * 0.06);
        float base = (float) (seed & 0xFFFFL) * 0.001F;
        double elapsed = ChampionsUltimatePacing.runtime(definition.family(), runtime);
        // Each axis blends a slow and a faster noise octave, with separate offsets so the axes do
        // not move in step.
        double horizontal = 0.65 * SimplexNoise.noise((float) (elapsed * 0.29), base)
                + 0.35 * SimplexNoise.noise((float) (elapsed * 0.73), base + 17.0F);
        double vertical = 0.70 * SimplexNoise.noise((float) (elapsed * 0.25), base + 37.0F)
                + 0.30 * SimplexNoise.noise((float) (elapsed * 0.61), base + 53.0F);
        double roll = SimplexNoise.noise((float) (elapsed * 0.16), base + 71.0F);
        double amplitude = tension + 1.05 * impact;
        // Impact adds an upward pitch bias of 0.42 times the impact on top of the noise, scaled by
        // the same distance falloff.
        return new Shake(
                horizontal * amplitude * falloff,
                (vertical * amplitude * 0.80 + 0.42 * impact) * falloff,
                roll * amplitude * 0.16 * falloff);
    }
}
