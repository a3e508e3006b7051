/*
 * Static registry from technique id to ChampionsUltimateDefinition, filled by a static initializer
 * with the built-in teleport definition and the choreography constants. Lookups default sensibly
 * for unknown ids: definition gives null, and damageKind falls back to KI, so isHybrid and
 * usesStrikeDamage report false. register is synchronized and rejects duplicates, and definitions
 * returns an unmodifiable snapshot in registration order. defaultDefinition builds the built-in
 * timeline from tick cues and named scalar tracks.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Registro das ultimates Champions, indexadas pelo id da tecnica. */
public final class ChampionsUltimateAttacks {
    /**
     * LinkedHashMap keeps registration order, which is the order definitions() returns.
     */
    private static final Map<String, ChampionsUltimateDefinition> DEFINITIONS = new LinkedHashMap<>();

    static {
        register(defaultDefinition());
        register(ChampionsNextUltimateChoreography.DRAGON);
        register(ChampionsNextUltimateChoreography.SPIRIT);
        register(ChampionsWave2UltimateChoreography.BIG_BANG);
        register(ChampionsWave2UltimateChoreography.INFINITY);
        register(ChampionsWave2UltimateChoreography.BURST);
        register(ChampionsWave3UltimateChoreography.SUPERNOVA);
        register(ChampionsWave3UltimateChoreography.METEOR);
        register(ChampionsWave3UltimateChoreography.WOLF);
        register(ChampionsWave3UltimateChoreography.HELLZONE);
        register(ChampionsWave3UltimateChoreography.POINT_BLANK);
        register(ChampionsWave3UltimateChoreography.INSTANT_RUSH);
    }

    private ChampionsUltimateAttacks() {
    }

    /**
     * A null technique is not an ultimate.
     */
    public static boolean isUltimate(TechniqueData technique) {
        return technique != null && isUltimate(technique.getId());
    }

    public static boolean isUltimate(String techniqueId) {
        return DEFINITIONS.containsKey(techniqueId);
    }

    public static ChampionsUltimateDefinition definition(String techniqueId) {
        return DEFINITIONS.get(techniqueId);
    }

    public static boolean usesStrikeDamage(String techniqueId) {
        ChampionsUltimateDefinition definition = definition(techniqueId);
        return definition != null && definition.damageKind() == ChampionsUltimateDefinition.DamageKind.STRIKE;
    }

    /**
     * Unknown ids count as KI, so ids outside the registry are never STRIKE or HYBRID.
     */
    public static ChampionsUltimateDefinition.DamageKind damageKind(String id) {
        ChampionsUltimateDefinition definition = definition(id);
        return definition == null ? ChampionsUltimateDefinition.DamageKind.KI : definition.damageKind();
    }

    public static boolean isHybrid(String id) {
        return damageKind(id) == ChampionsUltimateDefinition.DamageKind.HYBRID;
    }

    /** Registra uma ultimate; ids duplicados sao rejeitados. */
    public static synchronized void register(ChampionsUltimateDefinition definition) {
        if (DEFINITIONS.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalArgumentException("Duplicate ultimate " + definition.id());
        }
    }

    public static Collection<ChampionsUltimateDefinition> definitions() {
        // A copy taken at call time, so later register calls do not show up in an already returned
        // collection.
        return List.copyOf(DEFINITIONS.values());
    }

    /**
     * Adds one TELEPORT cue per ChampionsCinematicTimeline teleport index at that index's tick,
     * then phase cues at CHARGE 40, RELEASE 153, CLIMAX 260 and RECOVERY 274, a camera cut at 30
     * and three sound cues.
     */
    private static ChampionsUltimateDefinition defaultDefinition() {
        List<ChampionsUltimateTimeline.Cue> cues = new ArrayList<>();
        for (int index = 0; index < ChampionsCinematicTimeline.teleportCount(); index++) {
            cues.add(new ChampionsUltimateTimeline.Cue(ChampionsCinematicTimeline.teleportTick(index),
                    ChampionsUltimateTimeline.Kind.TELEPORT, index));
        }
        cues.add(new ChampionsUltimateTimeline.Cue(40, ChampionsUltimateTimeline.Kind.CHARGE, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(153, ChampionsUltimateTimeline.Kind.RELEASE, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(260, ChampionsUltimateTimeline.Kind.CLIMAX, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(274, ChampionsUltimateTimeline.Kind.RECOVERY, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(30, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(146, ChampionsUltimateTimeline.Kind.SOUND, 0,
                "dragonminez:ki_sparks"));
        cues.add(new ChampionsUltimateTimeline.Cue(208, ChampionsUltimateTimeline.Kind.SOUND, 0,
                "dragonminez:aura_start"));
        cues.add(new ChampionsUltimateTimeline.Cue(206, ChampionsUltimateTimeline.Kind.SOUND, 0,
                "dragonminez:ki_explosion_impact"));

        // Every key in every track below uses SMOOTH easing.
        var smooth = ChampionsUltimateTimeline.Easing.SMOOTH;
        // fov narrows from 0.90 to 0.70 by tick 80, opens to 0.96 at 96, drops to 0.78 at the
        // RELEASE tick 153 and jumps to 1.02 by 159; three equal 0.82 keys hold it flat from 208
        // to 216.
        var fov = new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0.0, 0.90, smooth),
                new ChampionsUltimateTimeline.Key(20.0, 0.76, smooth),
                new ChampionsUltimateTimeline.Key(80.0, 0.70, smooth),
                new ChampionsUltimateTimeline.Key(96.0, 0.96, smooth),
                new ChampionsUltimateTimeline.Key(141.0, 0.90, smooth),
                new ChampionsUltimateTimeline.Key(153.0, 0.78, smooth),
                new ChampionsUltimateTimeline.Key(159.0, 1.02, smooth),
                new ChampionsUltimateTimeline.Key(198.0, 0.98, smooth),
                new ChampionsUltimateTimeline.Key(208.0, 0.82, smooth),
                new ChampionsUltimateTimeline.Key(212.0, 0.82, smooth),
                new ChampionsUltimateTimeline.Key(216.0, 0.82, smooth),
                new ChampionsUltimateTimeline.Key(232.0, 1.08, smooth),
                new ChampionsUltimateTimeline.Key(270.0, 1.01, smooth),
                new ChampionsUltimateTimeline.Key(294.0, 1.00, smooth)
        );
        // energy climbs from 0.20 to 1.40 at the CLIMAX tick 260, then falls to 0 at the RECOVERY
        // tick 274.
        var energy = new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0.0, 0.20, smooth),
                new ChampionsUltimateTimeline.Key(96.0, 0.75, smooth),
                new ChampionsUltimateTimeline.Key(153.0, 1.00, smooth),
                new ChampionsUltimateTimeline.Key(214.0, 1.15, smooth),
                new ChampionsUltimateTimeline.Key(260.0, 1.40, smooth),
                new ChampionsUltimateTimeline.Key(274.0, 0.00, smooth)
        );
        // beam has no key before the RELEASE tick 153; equal keys hold 1.28 between 178 and 212,
        // and it ends held at 2.40 from 260 to 274.
        var beam = new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(153.0, 0.86, smooth),
                new ChampionsUltimateTimeline.Key(178.0, 1.28, smooth),
                new ChampionsUltimateTimeline.Key(212.0, 1.28, smooth),
                new ChampionsUltimateTimeline.Key(230.0, 2.05, smooth),
                new ChampionsUltimateTimeline.Key(260.0, 2.40, smooth),
                new ChampionsUltimateTimeline.Key(274.0, 2.40, smooth)
        );
        // light first keys at the CHARGE tick 40, peaks at 1.00 on the RELEASE tick 153 and
        // reaches 0 at 274.
        var light = new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(40.0, 0.25, smooth),
                new ChampionsUltimateTimeline.Key(90.0, 0.72, smooth),
                new ChampionsUltimateTimeline.Key(146.0, 0.65, smooth),
                new ChampionsUltimateTimeline.Key(153.0, 1.00, smooth),
                new ChampionsUltimateTimeline.Key(165.0, 0.95, smooth),
                new ChampionsUltimateTimeline.Key(208.0, 0.95, smooth),
                new ChampionsUltimateTimeline.Key(219.0, 1.00, smooth),
                new ChampionsUltimateTimeline.Key(274.0, 0.00, smooth)
        );
        // aura.boost stays 0 until 198, reaches 1.00 at 212 and is back at 0 by 274.
        var auraBoost = new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0.0, 0.00, smooth),
                new ChampionsUltimateTimeline.Key(198.0, 0.00, smooth),
                new ChampionsUltimateTimeline.Key(208.0, 0.65, smooth),
                new ChampionsUltimateTimeline.Key(212.0, 1.00, smooth),
                new ChampionsUltimateTimeline.Key(260.0, 0.86, smooth),
                new ChampionsUltimateTimeline.Key(274.0, 0.00, smooth)
        );
        // The timeline's 298 lies past every cue and key tick, the latest being the fov key at
        // 294; the Map.of keys are the track names.
        return new ChampionsUltimateDefinition("teleport_kamehameha",
                new ChampionsUltimateTimeline(298, cues, Map.of(
                        "fov", fov,
                        "energy", energy,
                        "beam.radius", beam,
                        "light.intensity", light,
                        "aura.boost", auraBoost
                )),
                "ki.teleport_cinematic",
                "ki.teleport_reaction",
                18.0,
                new ChampionsUltimateDefinition.BeamVisuals(0.12, 0.32, 1.05, 0.42,
                        new Vec3(0.38, 0.10, 0.08),
                        new Vec3(0.00, 0.18, 0.85)));
    }
}
