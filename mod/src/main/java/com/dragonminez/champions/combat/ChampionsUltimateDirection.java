/*
 * Picks the animation clip and tick for each side of an ultimate, and builds the cinematic camera
 * frame for a given tick. pose sends wave 2 and wave 3 families to their own choreography. It
 * plays the dragon fist clip on raw ticks for DRAGON_RUSH, and the super genki dama clip on paced
 * runtime ticks for every other family. camera walks a fixed schedule of tick segments; each
 * derives a focus from the spirit marks or a fixed point and an eye from that focus, and only the
 * last segment depends on the family.
 */
package com.dragonminez.champions.combat;

import net.minecraft.world.phys.Vec3;

/** Animation poses and camera framing for ultimates. */
public final class ChampionsUltimateDirection {
    private ChampionsUltimateDirection() {}

    public record Pose(String clip, double tick) {}

    /**
     * The checks run in order, so a family matched by the wave 2 test never reaches the wave 3
     * test or the fallbacks below.
     */
    public static Pose pose(ChampionsUltimateDefinition.Family family, boolean attacker, double t) {
        if (ChampionsWave2UltimateChoreography.isWave2(family))
            return ChampionsWave2Presentation.pose(family, attacker, t);
        if (ChampionsWave3UltimateChoreography.isWave3(family))
            return ChampionsWave3UltimateChoreography.pose(family, attacker, t);
        // Dragon Rush plays on the tick as given, only clamped at zero; the victim gets the same
        // clip name with _reaction appended.
        if (family == ChampionsUltimateDefinition.Family.DRAGON_RUSH)
            return new Pose(attacker ? "ult.dragon_fist_rework" : "ult.dragon_fist_rework_reaction", Math.max(0.0, t));
        String clip = "ult.super_genki_dama";
        // For the remaining families the tick is paced first: for SPIRIT_BOMB authored tick 96
        // plays at runtime 60, while other families keep t unchanged.
        return new Pose(attacker ? clip : clip + "_reaction",
            Math.max(0.0, ChampionsUltimatePacing.runtime(family, t)));
    }

    public static Vec3 dragonAttacker(double t) { return ChampionsDragonFistRework.attacker(t); }

    /**
     * Returns the same +X vector for every t.
     */
    public static Vec3 dragonAttackerDirection(double t) { return new Vec3(1.0, 0.0, 0.0); }

    public static Vec3 dragonVictim(double t) { return ChampionsDragonFistRework.victim(t); }

    /**
     * Only DRAGON_RUSH has its own impact point; every other family uses the fixed point 2.8 above
     * the origin, which camera also targets in its final segment.
     */
    public static Vec3 impact(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.DRAGON_RUSH
            ? ChampionsDragonFistRework.impact() : new Vec3(0.0, 2.8, 0.0);
    }

    /**
     * A segment is chosen by the first upper bound that t falls below, and each computes p with
     * progress over its own range; for 16 to 22, the eye values passed to m_82520_ are 3.6, 0.55
     * and 12.0 when p is 0.
     */
    public static ChampionsCinematicCameraPath.Frame camera(ChampionsUltimateDefinition.Family family, double t) {
        Vec3 cast = ChampionsNextUltimateChoreography.SPIRIT_CAST;
        Vec3 focus;
        Vec3 eye;
        // Before tick 16 the focus comes from SPIRIT_DEPARTURE rather than the cast mark, and only
        // the eye's third value moves with progress.
        if (t < 16.0) {
            focus = ChampionsNextUltimateChoreography.SPIRIT_DEPARTURE.m_82520_(0.45, 1.2, 0.0);
            eye = focus.m_82520_(-1.2, 0.25, 3.5 + 0.3 * ChampionsNextUltimateChoreography.progress(t, 0.0, 16.0));
        } else if (t < 22.0) {
            double p = ChampionsNextUltimateChoreography.progress(t, 16.0, 22.0);
            focus = cast.m_82520_(0.0, 1.1 + 0.3 * p, 0.0);
            eye = focus.m_82520_(3.6 - 1.2 * p, 0.55 - 0.15 * p, 12.0 - 2.0 * p);
        } else if (t < 28.0) {
            double p = ChampionsNextUltimateChoreography.progress(t, 22.0, 28.0);
            focus = cast.m_82520_(0.0, 1.4 + 0.2 * p, 0.0);
            eye = focus.m_82520_(2.4 - 0.6 * p, 0.4 - 0.4 * p, 10.0 - 3.0 * p);
        } else if (t < 60.0) {
            double p = ChampionsNextUltimateChoreography.progress(t, 28.0, 60.0);
            focus = cast.m_82520_(0.0, 2.2 + 0.8 * p, 0.0);
            eye = focus.m_82520_(2.3 + 0.7 * p, -1.1 - 0.4 * p, 5.8 + 1.3 * p);
        } else if (t < 96.0) {
            // From 60 to 96 the eye values are small (1.35, 0.12, 1.55 at p 0), the closest
            // framing on the cast mark; 234 to 254 is similar.
            double p = ChampionsNextUltimateChoreography.progress(t, 60.0, 96.0);
            focus = cast.m_82520_(0.0, 1.55, 0.0);
            eye = focus.m_82520_(1.35 - 0.35 * p, 0.12 - 0.04 * p, 1.55 - 0.18 * p);
        } else if (t < 128.0) {
            double p = ChampionsNextUltimateChoreography.progress(t, 96.0, 128.0);
            focus = cast.m_82520_(0.0, 4.4 + 0.5 * p, 0.0);
            eye = focus.m_82520_(-6.0 + 2.0 * p, 1.2, 15.0 + 1.2 * p);
        } else if (t < 168.0) {
            double p = ChampionsNextUltimateChoreography.progress(t, 128.0, 168.0);
            focus = cast.m_82520_(0.0, 4.6 - 0.5 * p, 0.0);
            eye = focus.m_82520_(3.8 - 0.9 * p, 0.2 - 0.6 * p, 13.0 + 1.2 * p);
        } else if (t < 198.0) {
            // From 168 to 198 the focus comes from spiritPosition at the current t, so it follows
            // the spirit instead of a fixed mark.
            double p = ChampionsNextUltimateChoreography.progress(t, 168.0, 198.0);
            focus = ChampionsNextUltimateChoreography.spiritPosition(t,
                ChampionsNextUltimateChoreography.SPIRIT_RELEASE, new Vec3(0.0, 3.4, 0.0));
            eye = focus.m_82520_(5.5 - 1.1 * p, 3.0 - 1.3 * p, 11.5 + 0.8 * p);
        } else if (t < 234.0) {
            // Here and from 254 to 278 the focus is a fixed point that does not depend on the cast
            // mark.
            double p = ChampionsNextUltimateChoreography.progress(t, 198.0, 234.0);
            focus = new Vec3(0.0, 2.8, 0.0);
            eye = focus.m_82520_(4.4 - 1.2 * p, 1.7 - 0.9 * p, 12.3 - 0.6 * p);
        } else if (t < 254.0) {
            double p = ChampionsNextUltimateChoreography.progress(t, 234.0, 254.0);
            focus = cast.m_82520_(0.12, 1.48, 0.0);
            eye = focus.m_82520_(1.25 - 0.22 * p, 0.15 - 0.06 * p, 1.65 - 0.15 * p);
        } else if (t < 278.0) {
            double p = ChampionsNextUltimateChoreography.progress(t, 254.0, 278.0);
            focus = new Vec3(0.0, 3.4, 0.0);
            eye = focus.m_82520_(5.0 + 2.0 * p, 3.5 + 1.3 * p, 19.0 + 9.0 * p);
        } else {
            // Ticks from 278 on, including any past 310, use the family's impact point; this is
            // the only place the family affects the frame.
            focus = impact(family);
            eye = focus.m_82520_(-8.0, 4.0, 20.0 + 3.0 * ChampionsNextUltimateChoreography.progress(t, 278.0, 310.0));
        }
        return new ChampionsCinematicCameraPath.Frame(eye, focus);
    }
}
