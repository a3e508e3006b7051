/*
 * Computes the rumble strength of an ultimate at a given tick. Before release it has a small
 * anticipation ramp. Over 5 ticks after release it rises to a weight set by the family, then fades
 * between climax and recovery. `scale` multiplies that strength by clamped user factors.
 */
package com.dragonminez.champions.combat;

public final class ChampionsUltimateRumble {
	private ChampionsUltimateRumble() {
	}

	public static double strength(ChampionsUltimateDefinition definition, double tick) {
		if (definition == null || !Double.isFinite(tick) || tick < 0) return 0.0;
		var family = definition.family();
		// Both the tick and the cue times go through the same pacing map, so the phase comparisons
		// use one timebase.
		double runtimeTick = ChampionsUltimatePacing.runtime(family, tick);
		double charge = at(definition, ChampionsUltimateTimeline.Kind.CHARGE);
		double release = at(definition, ChampionsUltimateTimeline.Kind.RELEASE);
		double climax = at(definition, ChampionsUltimateTimeline.Kind.CLIMAX);
		double recovery = at(definition, ChampionsUltimateTimeline.Kind.RECOVERY);
		// This cutoff uses the raw tick and the unpaced recovery cue, and returns zero 8 ticks
		// after recovery.
		if (tick >= definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY) + 8) return 0.0;
		// `Math.max(1.0, …)` keeps the division finite when two cues coincide.
		double buildUp = smooth((runtimeTick - charge) / Math.max(1.0, release - charge));
		double release01 = smooth((runtimeTick - release) / 5.0);
		double decay = 1.0 - smooth((runtimeTick - climax) / Math.max(1.0, recovery - climax));
		// The switch has no default, so each new family needs its own case here for the code to
		// compile.
		double weight = switch (family) {
			case DRAGON_RUSH, WOLF_FANG, BURST_RUSH -> 0.26;
			case BEAM, INFINITY_FLASHER -> 0.32;
			case SUPERNOVA -> 0.40;
			case BIG_BANG, CAMPO -> 0.36;
			case SPIRIT_BOMB -> 0.42;
			case METEOR_COMBO, INSTANT_RUSH -> 0.30;
			case HELLZONE_GRENADE, POINT_BLANK_KAMEHAMEHA -> 0.34;
			case CONTRA, CAPTURA -> 0.30;
			case ATRASO -> 0.34;
		};
		// Fully charged with no release yet, the result is 0.065 times the decay. Once fully
		// released, anticipation is zero and a SUPERNOVA reaches 0.40 times the decay.
		double anticipation = 0.065 * buildUp * (1.0 - release01);
		return (anticipation + weight * release01) * decay;
	}

	private static double at(ChampionsUltimateDefinition definition, ChampionsUltimateTimeline.Kind cue) {
		return ChampionsUltimatePacing.runtime(
			definition.family(),
			definition.timeline().at(cue));
	}

	private static double smooth(double value) {
		return ChampionsCinematicTimeline.smootherstep(value);
	}

	public static double scale(double intensity, double comfort, double track, boolean enabled) {
		// Summing the inputs catches a NaN or infinity in any of them. The clamps cap the product
		// at 1.5 × 1 × 2 = 3.0.
		if (!enabled || !Double.isFinite(intensity + comfort + track)) return 0.0;
		return Math.max(0.0, Math.min(1.5, intensity))
			* Math.max(0.0, Math.min(1.0, comfort))
			* Math.max(0.0, Math.min(2.0, track));
	}
}
