/*
 * Turns a phase name and the seconds elapsed in that phase into one Beat of visual parameters for
 * the Shenlong summoning. Forming phases sample the ShenlongCinematicTimeline tracks at the
 * current time. CONFIRMED and INTERRUPTED instead use fixed ease curves, and start from the beam
 * height and spin the ritual had at its full length, so the terminal animation continues from
 * where forming ended. ease is a smoothstep clamped to 0..1; for example ease(0.5) = 0.5 and
 * ease(0.25) ≈ 0.156.
 */
package com.dragonminez.champions.dragon;

/**
 * Per-phase sampling of the Shenlong summoning cinematic: the forming ritual, the confirmed
 * farewell and the interrupted fade-out.
 */
public final class DragonSummonTimeline {
    public static final double FAREWELL_SECONDS = 7.5;

    public record Beat(
            float dark,
            float beam,
            float reveal,
            float dissolve,
            float ballsVisible,
            float ballsLift,
            float spin,
            float ballsWhite,
            float scatter,
            float boltRate,
            float flash,
            boolean farewell,
            boolean done,
            float beamHeight,
            float vortex,
            float rise,
            float pulse,
            float shock
    ) {
    }

    private DragonSummonTimeline() {
    }

    /** Samples with the default ritual length. */
    public static Beat sample(String phase, double seconds, boolean reduceMotion) {
        // The default length is 21.9 seconds written as a double.
        return sample(phase, seconds, reduceMotion, 21.899999618530273);
    }

    /** The ritual length sets the beam height and spin carried into the terminal phases. */
    public static Beat sample(String phase, double seconds, boolean reduceMotion,
                              double durationSeconds) {
        double t = Double.isFinite(seconds) ? Math.max(0.0, seconds) : 0.0;
        boolean fused = "CONFIRMED".equals(phase);
        boolean interrupted = "INTERRUPTED".equals(phase);
        // A negative length is treated as 0. With the default 21.9 s, spin = 0.5·21.1 + 0.9·18.85
        // ≈ 27.5, and the terminal branches add to that value.
        float duration = (float) Math.max(0.0, durationSeconds);
        float beamHeight = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BEAM_HEIGHT, duration);
        float spin = spin(duration);
        // Farewell: the flash falls linearly from 1 to 0 over the first 0.35 s, bolts stay at 0.9
        // (0.36 with reduced motion) until 2.2 s, spin accelerates quadratically, and done turns
        // true at 7.5 s. Shock is -1 throughout.
        if (fused) {
            float shrink = ease(t / 3.0);
            float rise = ease((t - 1.0) / 2.5);
            float scatter = ease((t - 4.0) / 2.2);
            float fade = 1.0F - ease((t - 3.5) / 3.0);
            return new Beat(
                    fade, (float) (0.6 * (1.0F - ease(t / 1.6))), 1.0F,
                    shrink, 1.0F, rise, spin + (float) (t * 0.9 + t * t * 0.55),
                    ease((t - 1.5) / 2.0), scatter,
                    t < 2.2 ? 0.9F * (reduceMotion ? 0.4F : 1.0F) : 0.0F,
                    reduceMotion ? 0.0F : t < 0.35 ? (float) (1.0 - t / 0.35) : 0.0F,
                    true, t >= FAREWELL_SECONDS, beamHeight, fade, 1.0F, 0.0F, -1.0F);
        }
        // Interruption: darkness and vortex fade over 2.5 s, and the beam and ball visibility fade
        // over 1.6 s. Spin grows at 0.5 per second, the balls rise stays at its end-of-ritual
        // value, and done turns true at 3 s.
        if (interrupted) {
            float fadeIn = 1.0F - ease(t / 1.6);
            return new Beat(
                    1.0F - ease(t / 2.5), (float) (0.6 * fadeIn), 1.0F,
                    ease(t / 1.5), fadeIn, 0.0F, spin + (float) (t * 0.5),
                    0.0F, 0.0F, 0.0F, 0.0F, true, t >= 3.0,
                    beamHeight, 1.0F - ease(t / 2.5),
                    ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BALLS_RISE, duration),
                    0.0F, -1.0F);
        }
        // Forming phase: after 9 s the beam multiplier oscillates between 0.84 and 1.0. Shock is
        // not capped, so at 3.5 s it is about 0.47, at 4 s it is 1, and later it exceeds 1.
        float s = (float) t;
        float beam = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BEAM, s)
                * (s > 9.0F ? (float) (0.92 + 0.08 * Math.sin(t * 1.7)) : 1.0F);
        float bolts = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BOLTS, s)
                * (reduceMotion ? 0.4F : 1.0F);
        // -1 before the bolt impact, then the progress of the shock wave
        float shock = s < 3.05F
                ? -1.0F
                : (s - 3.05F) / 0.95F;
        // Reduced motion zeroes the flash and the pulse and scales the bolts by 0.4. Dissolve and
        // scatter are 0, and farewell and done are false.
        return new Beat(
                ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.DARK, s), beam,
                1.0F, 0.0F, 1.0F, 0.0F, spin(s),
                ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BALLS_WHITE, s), 0.0F, bolts,
                reduceMotion ? 0.0F : ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.FLASH, s),
                false, false,
                ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BEAM_HEIGHT, s),
                ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.VORTEX, s),
                ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BALLS_RISE, s),
                reduceMotion ? 0.0F
                        : ShenlongCinematicTimeline.pulse(s),
                shock);
    }

    /**
     * Two linear ramps: 0.5 per second from 0.8 s and a further 0.9 per second from 3.05 s. For
     * example spin(3.05) = 1.125 and spin(4) ≈ 2.455.
     */
    static float spin(float seconds) {
        return 0.5F * Math.max(0.0F, seconds - 0.8F)
                + 0.9F * Math.max(0.0F,
                        seconds - 3.05F);
    }

    /**
     * Inputs are clamped to 0..1 first, so values before a curve starts give 0 and values after it
     * ends give 1.
     */
    static float ease(double value) {
        float t = (float) Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0F - 2.0F * t);
    }
}
