/*
 * Geometry helpers for cinematic moves. One gives a facing direction for the opening. Another is a
 * swept collision test that reports how far along a translation an actor box first touches an
 * obstacle. The third gives rings of candidate spots around a centre for successive teleports. The
 * teleport steps are indexed from 1 up to ChampionsCinematicTimeline.teleportCount(), and each
 * step takes an angle offset from VANISH_ANGLES.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ChampionsCinematicGeometry {
    /**
     * Angle offsets in degrees, read at positionIndex - 1. The table has 17 entries, so
     * teleportCount() must not exceed 17, or orbitCandidates reads past the end.
     */
    private static final double[] VANISH_ANGLES = {
            0.0, 70.0, -55.0, 155.0, -125.0, 35.0, 110.0, -90.0, 175.0,
            -25.0, 135.0, -145.0, 50.0, -65.0, 115.0, -160.0, 0.0
    };

    private ChampionsCinematicGeometry() {}

    public static Vec3 openingDirection(Vec3 look, float yawDegrees, boolean groundedHint) {
        // Grounded actors use the look vector with its vertical component set to zero.
        Vec3 horizontal = groundedHint ? new Vec3(look.f_82479_, 0.0, look.f_82481_) : look;
        if (horizontal.m_82556_() < 1.0E-8) {
            // When the look vector is too short to normalise, for example when looking straight
            // down while grounded, the direction is built from the yaw instead.
            double yaw = Math.toRadians(yawDegrees);
            horizontal = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        return horizontal.m_82541_();
    }

    /**
     * Returns the fraction of the translation at which the actor's centre enters an inflated
     * obstacle box. It returns 0 if the centre starts inside an obstacle, and positive infinity if
     * nothing is hit.
     */
    public static double firstContact(AABB actorBox, Vec3 translation, List<AABB> obstacles) {
        Vec3 start = actorBox.m_82399_();
        Vec3 end = start.m_82549_(translation);
        double earliest = Double.POSITIVE_INFINITY;
        for (AABB obstacle : obstacles) {
            // Each obstacle is grown by half the actor's extent on each axis, plus 0.12
            // horizontally. This lets a single point path stand in for the whole actor box.
            AABB inflated = obstacle.m_82377_(
                    actorBox.m_82362_() * 0.5 + 0.12,
                    actorBox.m_82376_() * 0.5,
                    actorBox.m_82385_() * 0.5 + 0.12);
            if (inflated.m_82390_(start)) {
                return 0.0;
            }
            Optional<Vec3> hit = inflated.m_82371_(start, end);
            // A near-zero translation is skipped, so that it is never used as a divisor.
            if (hit.isPresent() && translation.m_82556_() > 1.0E-10) {
                earliest = Math.min(earliest, start.m_82554_(hit.get()) / translation.m_82553_());
            }
        }
        return earliest;
    }

    public static List<Vec3> orbitCandidates(Vec3 center, double radians, int positionIndex,
                                             double attackerWidth, double victimWidth, boolean airborne) {
        if (positionIndex < 1 || positionIndex > ChampionsCinematicTimeline.teleportCount()) {
            return List.of();
        }
        double progress = positionIndex / (double) ChampionsCinematicTimeline.teleportCount();
        double sequenceAngle = radians + Math.toRadians(VANISH_ANGLES[positionIndex - 1]);
        // For example, with widths 0.6 and 0.6 the base is max(3.0, 1.4) = 3.0. Step 1 adds 3.0
        // for a radius of 6.0, step 5 adds 0.35 * 2 for 3.7, and step 17 adds nothing.
        double radius = Math.max(3.0, (attackerWidth + victimWidth) * 0.5 + 0.8)
                + (positionIndex == 1 ? 3.0 : positionIndex == VANISH_ANGLES.length ? 0.0 : 0.35 * (positionIndex % 3));
        // Airborne sequences bob up and down by up to 0.65, completing two full sine cycles across
        // the whole sequence.
        double vertical = airborne ? 0.65 * Math.sin(progress * Math.PI * 4.0) : 0.0;
        List<Vec3> candidates = new ArrayList<>(15);
        // Builds 15 candidates, with radius as the outer loop. The ideal spot comes first,
        // followed by small angle nudges and then wider rings.
        for (double radiusOffset : new double[]{0.0, 0.4, 0.8}) {
            for (double angleOffset : new double[]{0.0, 0.15, -0.15, 0.30, -0.30}) {
                double angle = sequenceAngle + angleOffset;
                candidates.add(center.m_82520_(
                        Math.cos(angle) * (radius + radiusOffset),
                        vertical,
                        Math.sin(angle) * (radius + radiusOffset)));
            }
        }
        return List.copyOf(candidates);
    }
}
