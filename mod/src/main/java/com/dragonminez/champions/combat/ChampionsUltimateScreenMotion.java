/*
 * Derives per-tick screen effect levels for an ultimate and emits speed-line geometry. sample
 * measures each timeline cue's age in paced runtime units and keeps the largest speed, impulse and
 * anticipation any cue yields. It then fades all three over the 8 ticks after RECOVERY.
 * emitSpeedLines turns a speed level into triangles sent to a VertexSink.
 */
package com.dragonminez.champions.combat;

public final class ChampionsUltimateScreenMotion {
    private ChampionsUltimateScreenMotion() {}

    public record Frame(double speed, double impulse, double anticipation) {}

    @FunctionalInterface
    public interface VertexSink { void vertex(double x, double y, double alpha); }

    public static Frame sample(ChampionsUltimateDefinition definition,
                               double tick,
                               double confirmedImpact) {
        if (definition == null || !Double.isFinite(tick) || tick < 0.0) {
            return new Frame(0.0, 0.0, 0.0);
        }
        int recovery = definition.timeline()
                .at(ChampionsUltimateTimeline.Kind.RECOVERY);
        if (tick >= recovery + 8) return new Frame(0.0, 0.0, 0.0);
        double speed = 0.0;
        // A NaN or infinite confirmed impact counts as 0; otherwise it is clamped to 0..1 before
        // the cues take maxima over it.
        double impulse = Math.max(0.0, Math.min(1.0,
                Double.isFinite(confirmedImpact) ? confirmedImpact : 0.0));
        double anticipation = 0.0;
        if (definition.family() == ChampionsUltimateDefinition.Family.BEAM) {
            impulse = ChampionsCinematicImpact.strength(tick, impulse);
        }
        for (ChampionsUltimateTimeline.Cue cue : definition.timeline().cues()) {
            double age = ChampionsUltimatePacing.runtime(
                            definition.family(), tick)
                    - ChampionsUltimatePacing.runtime(
                    definition.family(), cue.tick());
            switch (cue.kind()) {
                case TELEPORT -> speed = Math.max(speed, envelope(age, 1.0, 6.0) * 0.82);
                case CONTACT, IMPACT -> {
                    speed = Math.max(speed, envelope(age, 1.0, 6.0) * 0.55);
                    impulse = Math.max(impulse,
                            ChampionsCinematicImpact.pulse(age, 4.0) * 0.65);
                }
                case RELEASE -> {
                    speed = Math.max(speed, envelope(age, 2.0, 13.0) * 0.78);
                    impulse = Math.max(impulse,
                            ChampionsCinematicImpact.pulse(age, 6.0) * 0.85);
                    // Adding 10 to age makes anticipation start 10 units before the release, peak
                    // 4 before it and end at the cue. BOOST below does the same from 12 units
                    // before.
                    anticipation = Math.max(anticipation,
                            envelope(age + 10.0, 6.0, 10.0) * 0.55);
                }
                case BOOST -> {
                    speed = Math.max(speed, envelope(age, 3.0, 18.0) * 0.9);
                    impulse = Math.max(impulse,
                            ChampionsCinematicImpact.pulse(age, 9.0) * 0.68);
                    anticipation = Math.max(anticipation,
                            envelope(age + 12.0, 8.0, 12.0) * 0.7);
                }
                default -> {
                }
            }
        }
        double out = 1.0 - ChampionsCinematicTimeline.smootherstep((tick - recovery) / 8.0);
        // INSTANT_RUSH takes speed from the timeline's screen.speed_lines track instead of the cue
        // envelopes, capped at 1.
        if (definition.family() == ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
            return new Frame(Math.min(1.0,
                    definition.timeline().sample("screen.speed_lines", tick, 0.0)) * out,
                    impulse * out, anticipation * out);
        }
        // A strong impulse alone still drives speed at 80 percent of its value.
        return new Frame(Math.min(1.0, Math.max(speed, impulse * 0.8)) * out,
                impulse * out, anticipation * out);
    }

    public static void emitSpeedLines(double tick, double intensity, VertexSink sink) {
        if (!Double.isFinite(tick) || !Double.isFinite(intensity) || intensity < 0.002) return;
        intensity = Math.min(1.0, intensity);
        // Each of the 88 lines is one triangle, so the sink receives 264 vertex calls.
        for (int i = 0; i < 88; i++) {
            double angle = i * 2.3999632297;
            double phase = (tick * 0.075 + i * 0.6180339887) % 1.0;
            // % keeps the sign of a negative tick, so subtracting the floor brings phase back into
            // 0..1.
            phase -= Math.floor(phase);
            double inner = 0.32 + 0.12 * phase;
            double outer = 0.82;
            // Half-widths of 0.001, 0.00175, 0.0025 and 0.00325 radians repeat every four lines.
            double half = 0.001 + (i % 4) * 0.00075;
            // Alpha runs from 0.25 times intensity at the ends of a phase cycle to 0.64 at
            // mid-cycle. The inner vertex has alpha 0, so each line fades toward the centre.
            double alpha = intensity * (0.25 + 0.39 * Math.sin(Math.PI * phase));
            sink.vertex(0.5 + Math.cos(angle) * inner, 0.5 + Math.sin(angle) * inner, 0.0);
            sink.vertex(0.5 + Math.cos(angle - half) * outer,
                    0.5 + Math.sin(angle - half) * outer, alpha);
            sink.vertex(0.5 + Math.cos(angle + half) * outer,
                    0.5 + Math.sin(angle + half) * outer, alpha);
        }
    }

    private static double envelope(double age, double rise, double end) {
        // The envelope is zero before the cue and from end onward. In between it rises over rise
        // units, then falls across end minus rise.
        if (age < 0.0 || age >= end) return 0.0;
        return ChampionsCinematicTimeline.smootherstep(age / rise)
                * (1.0 - ChampionsCinematicTimeline.smootherstep((age - rise) / (end - rise)));
    }
}
