/*
 * Builds the named uniform set for a beam shader as an insertion-ordered map of float arrays. It
 * mixes fixed look constants, shape ratios taken from the beam geometry profile, and
 * time-dependent values driven by level. The red flag picks the palette constants and also which
 * family's boost start defines the surge. The burst value feeds the boost and crown strengths.
 */
package com.dragonminez.champions.combat;

import java.util.LinkedHashMap;
import java.util.Map;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition.Family;

public final class ChampionsWave2BeamMaterial {
    private ChampionsWave2BeamMaterial() {}

    public static Map<String, float[]> uniforms(float radius, float length, double level, boolean red) {
        // Without a burst value, both boost uniforms are 0.
        return uniforms(radius, length, level, red, 0.0);
    }

    public static Map<String, float[]> uniforms(float radius, float length, double level, boolean red, double burst) {
        LinkedHashMap<String, float[]> result = new LinkedHashMap<>();
        ChampionsCinematicBeamGeometry.ShaderProfile beamShape = ChampionsCinematicBeamGeometry.shaderProfile(radius, 1.0, 0.0, length);
        put(result, "ultimateMaterialFrame", radius, length, 0, 1);
        // The 0.001 floor keeps a zero length from dividing by zero.
        put(result, "ultimateEmissionLength", radius / Math.max(0.001f, length));
        put(result, "beamWorldLength", length);
        put(result, "ultimateThroat", (float) beamShape.throatRatio());
        put(result, "ultimateCapLength", (float) beamShape.capLengthInRadius());
        put(result, "ultimateMuzzleLength", (float) beamShape.muzzleLengthInRadius());
        put(result, "ultimateHeadLength", (float) beamShape.headLengthRatio());
        put(result, "ultimateFrontWidth", (float) beamShape.frontWidth());
        put(result, "ultimateProfile", 1f);
        put(result, "shapeMode", 1f);
        Family family = red ? Family.INFINITY_FLASHER : Family.BURST_RUSH;
        double surgeAge = level - ChampionsWave2UltimateChoreography.boostStart(family);
        put(result, "ultimateSurgeAge", (float) surgeAge);
        put(result, "ultimateLayer", 0f);
        // The front sweeps from 0 to 1 over the 40 ticks after boost start and is -1 otherwise; a
        // surge age of 10 gives 0.25.
        put(result, "ultimateFront", surgeAge >= 0 && surgeAge < 40 ? (float)(surgeAge / 40) : -1f);
        put(result, "ultimateSurgeTiming", 24, 16, 1.1f, 0);
        // This second put replaces the profile's front width with .14, while the key keeps its
        // first position in iteration order.
        put(result, "ultimateFrontWidth", .14f);
        put(result, "ultimateBoost", (float) Math.max(0, Math.min(1, burst)));
        put(result, "ultimateCrownStrength", (float) Math.max(0, Math.min(1, burst)));
        put(result, "ultimateCoreRatio", red ? .65f : .42f);
        put(result, "ultimateCoreScale", 1f);
        put(result, "ultimateChargeStyle", 0f);
        put(result, "ultimateFlash", 0f);
        put(result, "ultimateStandaloneCore", 0f);
        put(result, "localPosMode", 0f);
        put(result, "ultimateSurfaceWarp", red ? .5f : 1f);
        // Shader time runs faster once the surge has started, easing into the extra speed.
        double shaderAge = Math.max(0, surgeAge); put(result, "time", (float) (level + 1.8 * (shaderAge - (1 - Math.exp(-shaderAge * .10)) / .10)));
        // This is the same accelerated clock as time. Before the surge it equals level; at surge
        // age 10 the extra term is 1.8 × (10 − 6.32) ≈ 6.6 ticks, and its rate approaches 2.8
        // ticks per tick.
        put(result, "ultimatePresentationTicks", (float) (level + 1.8 * (shaderAge - (1 - Math.exp(-shaderAge * .10)) / .10)));
        put(result, "ultimateContourFadeLength", .75f);
        put(result, "ultimateContourPhase0", 1.3f);
        put(result, "ultimateContourPhase1", 3.7f);
        put(result, "ultimateContourPhase2", 5.2f);
        put(result, "ultimatePlasmaStrength", 1f);
        put(result, "ultimateFilamentStrength", 1f);
        put(result, "ultimateSeed", .42f);
        put(result, "ultimateBloomStrength", .85f);
        put(result, "ultimateWarmPalette", red ? 1f : 0f);
        put(result, "texBlend", 0f);
        put(result, "zCut", -1f);
        put(result, "zCutFar", 2f);
        return result;
    }

    private static void put(Map<String, float[]> target, String name, float... values) { target.put(name, values); }
}
