/*
 * Generates the spark segments drawn around a charging ultimate and along its released beam, as
 * head and tail points. charge and radius turn the level tick into a strength and a core size from
 * the family's charge and release ticks. sample uses both to lay out layers: infalling sparks and
 * orbiting filaments while charging, and a radial burst around release (and around boost for rush
 * families). After release it adds beam-riding sparks, plus lightning for INFINITY_FLASHER. Apart
 * from level, per-instance variation comes only from the low 16 bits of identity.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition.Family;
import net.minecraft.world.phys.Vec3;

public final class ChampionsWave2Energy {
    private ChampionsWave2Energy() {}

    public record Spark(Vec3 head, Vec3 tail, double width, double alpha, boolean alongBeam) {}

    public static double charge(Family family, double level) {
        double begin = ChampionsWave2Presentation.chargeStart(family), release = ChampionsWave2Presentation.release(family);
        // Strength ramps in over the first 8 ticks of charging and is scaled from 0.3 up to 1 as
        // charging proceeds. It fades out from one tick before release to five ticks after.
        double base = ChampionsWave2UltimateChoreography.progress(level, begin, begin + 8) * (.3 + .7 * ChampionsWave2UltimateChoreography.progress(level, begin, release))
                * (1 - ChampionsWave2UltimateChoreography.progress(level, release - 1, release + 5));
        if(!ChampionsWave2UltimateChoreography.isRush(family)) return base;
        int boost = ChampionsWave2UltimateChoreography.boostStart(family);
        // Rush families also get a swell capped at .85 in the ticks before boost start, collapsing
        // over the last four; the larger of the two values wins.
        double preTransition = .85 * ChampionsWave2UltimateChoreography.progress(level, boost - 28, boost - 5)
                * (1 - ChampionsWave2UltimateChoreography.progress(level, boost - 4, boost));
        return Math.max(base, preTransition);
    }

    public static double radius(ChampionsUltimateDefinition definition, double level) {
        if(definition.family() == Family.BIG_BANG) return definition.timeline().sample("sphere.radius", level, .18);
        // Core radius grows from .07 toward .36 across the charge; BIG_BANG instead reads its
        // sphere.radius curve, with .18 as the fallback.
        return .07 + .29 * ChampionsWave2UltimateChoreography.progress(level, ChampionsWave2Presentation.chargeStart(definition.family()), ChampionsWave2Presentation.release(definition.family()));
    }

    public static List<Spark> sample(ChampionsUltimateDefinition definition, double level, long identity, int budget) {
        Family family = definition.family();
        if(!ChampionsWave2UltimateChoreography.isWave2(family)) return List.of();
        int begin = ChampionsWave2Presentation.chargeStart(family), release = ChampionsWave2Presentation.release(family), climax = ChampionsWave2Presentation.climax(family);
        if(level < begin || level >= climax + 16) return List.of();
        // The low 16 bits of identity become a 0-to-1 phase offset, so separate casts do not spark
        // in lockstep.
        double stream = (identity & 0xFFFF) / 65535.0;
        double strength = charge(family, level);
        double radius = radius(definition, level);
        int count = Math.max(8, Math.min(36, budget));
        // Budget is clamped to 8 to 36 infall sparks, then capped after release at 15 for
        // INFINITY_FLASHER or 26 for other families; a budget of 50 gives 36, then 26.
        if(level >= release) count = Math.min(count, family == Family.INFINITY_FLASHER ? 15 : 26);
        ArrayList<Spark> particles = new ArrayList<>(count + 32);
        if(strength > .001) {
            for(int index = 0; index < count; index++) {
                // Each spark loops every 19 to 23 ticks depending on its index, and a per-index
                // offset spreads the phases apart.
                double cycle = 23 - index % 5, progress = fract((level - begin) / cycle + index * .61803398875 + stream);
                Vec3 head = infall(index, progress, stream, radius), tail = infall(index, Math.max(0, progress - .085), stream, radius);
                // The squared sine is zero at the start and end of each loop, so sparks fade in
                // and out instead of popping.
                double pulse = Math.pow(Math.sin(Math.PI * progress), 2);
                particles.add(new Spark(head, tail, .017 + .014 * strength, strength * pulse * .82, false));
            }
            // Three filaments of eight segments each add 24 sparks, with each segment's head one
            // step further along than its tail.
            for(int filament = 0; filament < 3; filament++) for(int segment = 0; segment < 8; segment++) {
                double a = segment / 8.0, b = (segment + 1) / 8.0, alive = .5 + .5 * Math.sin(level * .11 + filament * 2.1 + stream);
                particles.add(new Spark(filament(filament, b, level, stream, radius), filament(filament, a, level, stream, radius), .01 + .01 * strength, strength * (.24 + .36 * alive) * Math.sin(Math.PI * (a + b) * .5), false));
            }
        }
        // Impact rises over the three ticks before release and fades out by eight ticks after.
        double impact = ChampionsWave2UltimateChoreography.progress(level, release - 3, release) * (1 - ChampionsWave2UltimateChoreography.progress(level, release + 1, release + 8));
        if(ChampionsWave2UltimateChoreography.isRush(family)) {
            int boost = ChampionsWave2UltimateChoreography.boostStart(family);
            impact = Math.max(impact, ChampionsWave2UltimateChoreography.progress(level, boost - 2, boost + 6) * (1 - ChampionsWave2UltimateChoreography.progress(level, boost + 16, boost + 28)));
        }
        if(impact > .001) for(int spark = 0; spark < 10; spark++) {
            double angle = spark * 2.39996323 + stream * 6.283, reach = (.3 + .6 * impact) * (1 + .2 * Math.sin(spark * 4.3));
            Vec3 axis = new Vec3(.25, Math.cos(angle), Math.sin(angle)).m_82541_();
            particles.add(new Spark(axis.m_82490_(radius + reach), axis.m_82490_(radius * .7), .024, impact * .65, false));
        }
        if(family != Family.BIG_BANG && level >= release) {
            double live = ChampionsWave2UltimateChoreography.progress(level, release, release + 4) * (1 - ChampionsWave2UltimateChoreography.progress(level, climax, climax + 16));
            for(int index = 0; index < 12; index++) {
                // Sparks travel along the beam and speed up after the boost starts.
                double boostStarted = Math.max(0, level - ChampionsWave2UltimateChoreography.boostStart(family)), evaluationPhase = level - release + 1.6 * (boostStarted - (1 - Math.exp(-boostStarted * .10)) / .10);
                // across loops from 0 to 1 every 16 phase units and, through the sine, sets alpha
                // so each spark fades at both ends of its run.
                double across = fract(evaluationPhase / 16.0 + index * .618 + stream), angle = index * 2.3999 + stream * 6.283;
                double beamRadius = definition.timeline().sample("beam.radius", level, .4) * .82;
                Vec3 point = new Vec3(across, beamRadius * Math.cos(angle), beamRadius * Math.sin(angle));
                particles.add(new Spark(point, point.m_82492_(Math.min(.065, point.f_82479_), 0, 0), .018, live * Math.sin(Math.PI * across) * .5, true));
            }
            if(family == Family.INFINITY_FLASHER && level >= release + 8) {
                // Low budgets draw two bolts instead of three, each with seven segments.
                int bolts = budget < 20 ? 2 : 3; double at = definition.timeline().sample("beam.radius", level, .56);
                for(int bolt = 0; bolt < bolts; bolt++) {
                    // Each bolt's life loops every 17 ticks, with per-bolt offsets so the bolts
                    // flash at different times.
                    double life = fract((level - release) / 17.0 + bolt * .371 + stream), alpha = live * Math.pow(Math.sin(Math.PI * life), 2) * .8;
                    for(int segment = 0; segment < 7; segment++) {
                        Vec3 from = lightning(bolt, segment, life, stream, at), to = lightning(bolt, segment + 1, life, stream, at);
                        particles.add(new Spark(to, from, .014, alpha, true));
                    }
                }
            }
        }
        return particles;
    }

    private static Vec3 lightning(int bolt, int segment, double life, double stream, double at) {
        double along = segment / 7.0, spiral = bolt * 2.399 + stream * 6.283 + life * .24;
        double forking = Math.sin(segment * 13.71 + bolt * 4.2) * .16;
        double local = at * (1.2 + .18 * Math.sin(segment * 7.1 + bolt + life));
        // The first coordinate advances with bolt, segment and life. The radial distance is at ×
        // 1.2, varied by up to ±.18 × at, and the angle jitters by up to .16.
        return new Vec3(.07 + bolt * .09 + along * .49 + life * .08, local * Math.cos(spiral + forking), local * Math.sin(spiral + forking));
    }

    private static Vec3 infall(int index, double progress, double stream, double radius) {
        double seed = Math.sin(index * 7.13 + stream), angle = index * 2.39996323 + stream * 6.283 + (1 - progress) * .6;
        // seed and sphere form a unit direction; distance drops from radius × .85 + 2.1 at
        // progress 0 to radius × .85 at progress 1.
        double sphere = Math.sqrt(1 - seed * seed), distance = radius * .85 + 2.1 * Math.pow(1 - progress, 1.65);
        return new Vec3(seed, sphere * Math.cos(angle), sphere * Math.sin(angle)).m_82490_(distance);
    }

    private static Vec3 filament(int index, double along, double level, double stream, double radius) {
        // Filament 1 turns the opposite way from the other two.
        double spiral = index * 2.1 + along * (1 + index * .18) + level * (index == 1 ? -.028 : .022) + stream * 6.283;
        double boundary = radius * (1.12 + .1 * Math.sin(along * 15 + level * .12 + index));
        return new Vec3(boundary * .44 * Math.sin(spiral * 1.6 + index), boundary * Math.cos(spiral), boundary * Math.sin(spiral));
    }

    /**
     * Returns the part in [0, 1), also for negative inputs, because floor rounds down.
     */
    private static double fract(double value) { return value - Math.floor(value); }
}
