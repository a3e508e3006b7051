/*
 * Turns an explosion's age in ticks into 0..1 phase values, one set for planets and one for
 * generic effects. Both convert ticks to seconds at 20 per second and return a dead all-zero
 * sample outside 0..duration. All phase windows are clipped to the duration, so short effects
 * still reach full values.
 */
package com.dragonminez.champions.client;

/** Normalized explosion phase values sampled from an effect's age in ticks. */
public final class CosmosExplosionTimeline {
    private CosmosExplosionTimeline() {}

    public record Sample(float impact, float rupture, float front, float fragments,
                         float dust, float dustOpacity, boolean alive) {}

    /**
     * Planet duration is at least 0.2 s.
     */
    public static Sample planet(double age, int durationTicks) {
        double duration = Math.max(0.2D, durationTicks / 20.0D);
        double seconds = age / 20.0D;
        if (!Double.isFinite(seconds) || seconds < 0.0D || seconds > duration) {
            return new Sample(0, 0, 0, 0, 0, 0, false);
        }

        // Example: a 4 s duration gives cut = 0.6. The flash rises to 0.16 by 0.6 s, then jumps to
        // 1 and decays as exp(-3.8 t).
        double cutApplied = Math.min(0.72D, duration * 0.15D);
        float flash = seconds < cutApplied
                ? 0.16F * phase(seconds, 0.0D, cutApplied, duration)
                : (float) Math.exp(-(seconds - cutApplied) * 3.8D);
        float shockwave = phase(seconds, 0.0D, cutApplied + 0.8D, duration);
        float debris = phase(seconds, cutApplied, cutApplied + 2.0D, duration);
        float ejecta = phase(seconds, cutApplied, duration, duration);
        float atmosphere = phase(seconds, cutApplied + 0.2D, duration, duration);
        // Dust rises shortly after the cut, then is scaled down linearly from 45% of the duration
        // to its end.
        float dust = phase(seconds, cutApplied + 0.15D, cutApplied + 1.1D, duration)
                * (1.0F - phase(seconds, duration * 0.45D, duration, duration));
        return new Sample(flash, shockwave, debris, ejecta, atmosphere, dust, true);
    }

    public static Sample sample(double age, int durationTicks) {
        double duration = Math.max(0.05D, durationTicks / 20.0D);
        double seconds = age / 20.0D;
        if (!Double.isFinite(seconds) || seconds < 0.0D || seconds > duration) {
            return new Sample(0, 0, 0, 0, 0, 0, false);
        }

        float dust = phase(seconds, 0.5D, 8.0D, duration);
        float dustOpacity = seconds < 0.5D ? 0.0F
                : (float) Math.max(0.0D, 1.0D - (seconds - 0.5D) / Math.max(0.05D, duration - 0.5D));
        // The flash is a single sine hump over the first 0.12 s, peaking at 0.06 s.
        float flash = seconds > Math.min(0.12D, duration) ? 0.0F
                : (float) Math.sin(Math.PI * phase(seconds, 0.0D, 0.12D, duration));
        return new Sample(
                flash,
                phase(seconds, 0.05D, 0.8D, duration),
                phase(seconds, 0.1D, 1.2D, duration),
                phase(seconds, 0.15D, 5.0D, duration),
                dust,
                dustOpacity,
                true
        );
    }

    /**
     * Linear ramp from start to min(nominalEnd, duration). Example: seconds 0.45, start 0.05, end
     * 0.8 gives 0.533. An empty window yields 0.
     */
    private static float phase(double seconds, double start, double nominalEnd, double duration) {
        double end = Math.min(nominalEnd, duration);
        if (seconds < start || end <= start) return 0.0F;
        return (float) Math.max(0.0D, Math.min(1.0D, (seconds - start) / (end - start)));
    }
}
