/*
 * Checks inputs to ChampionsDragonFistRework's path, then passes them on to it. Time becomes a
 * distance along the path, and a distance becomes a point and directions there. section places a
 * model bone behind the current head by its manifestation offset.
 */
package com.dragonminez.champions.combat;

import net.minecraft.world.phys.Vec3;

public final class ChampionsDragonPath {
    private ChampionsDragonPath() {}

    public static double distanceAt(double time) {
        if (!Double.isFinite(time)) throw new IllegalArgumentException("Finite presentation time required");
        return ChampionsDragonFistRework.distance(time);
    }

    public static Vec3 point(double distance) {
        if (!Double.isFinite(distance)) throw new IllegalArgumentException("Finite path distance required");
        return ChampionsDragonFistRework.point(distance);
    }

    public static Vec3 tangent(double distance) {
        // Holds the sample below S_FIM so that the forward sample, at most S_FIM, stays on the
        // path. The tangent is the normalized difference of the points 0.001 ahead and 0.001
        // behind.
        double clamped = Math.min(distance, ChampionsDragonFistRework.S_FIM - 0.001);
        return point(clamped + 0.001).m_82546_(point(clamped - 0.001)).m_82541_();
    }

    public static Vec3 smoothTangent(double distance) {
        return ChampionsDragonFistRework.smoothTangent(distance);
    }

    public static Vec3 stableRight(double distance) {
        if (!Double.isFinite(distance)) throw new IllegalArgumentException("Finite path distance required");
        return ChampionsDragonFistRework.right(distance);
    }

    public static Vec3 section(double time, String bone, double scale) {
        if (!Double.isFinite(scale) || scale <= 0) throw new IllegalArgumentException("Positive model scale required");
        // The offset is scaled as if in sixteenths. At scale 1, bone2's 14.5 puts it 0.90625
        // behind the distance reached at that time.
        return point(distanceAt(time) - ChampionsDragonManifestation.distance(bone) * scale / 16.0);
    }
}
