package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/**
 * Combo Flow station math: ordered candidate positions around the victim, the level-variant test,
 * the safe-candidate choice and the beat timing.
 */
public final class FlowTeleportPolicy {

    /** Candidate angles per beat (degrees) measured from the flattened axis. */
    private static final double[] ANGLES = {60, -60, 120, -120, 180};

    /** Angle offsets (degrees) tried around the exact station angle, the exact one first. */
    private static final double[] OFFSETS = {0.0, 20.0, -20.0, 40.0, -40.0};

    private FlowTeleportPolicy() { }

    /**
     * Ordered candidate feet positions around {@code victimCenter} for the given beat. The axis is
     * flattened to the ground plane. Each returned point is the ATTACKER's feet (center minus half of
     * {@code attackerHeight}).
     */
    public static List<Vec3> candidates(Vec3 axis, Vec3 victimCenter, double attackerHeight,
                                        double attackerWidth, double victimWidth, int beat) {
        // Only beats 1-5 have candidates.
        if (axis == null || beat < 1 || beat > 5) return List.of();
        Vec3 forward = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
        // A zero or vertical axis flattens to nothing and yields no candidates.
        if (forward.m_82556_() < 0.5) return List.of();
        // Forward turned a quarter turn in the ground plane: forward (0,0,1) gives side (-1,0,0).
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Never below 1.8. Widths 0.6 and 0.6 give 0.95, so 1.8 is used; widths 2 and 2 give 2.35.
        double baseRadius = Math.max(1.8, (attackerWidth + victimWidth) * 0.5 + 0.35);

        List<Vec3> result = new ArrayList<>(10);
        // Five offsets at the base radius, then the same five 0.4 further out, for 10 points in
        // preference order.
        for (double extra : new double[]{0.0, 0.4}) {
            for (double offset : OFFSETS) {
                // Beat 1 tries 60, 80, 40, 100 and 20 degrees.
                double a = Math.toRadians(ANGLES[beat - 1] + offset);
                double r = baseRadius + extra;
                Vec3 feet = victimCenter.m_82549_(forward.m_82490_(Math.cos(a) * r))
                        .m_82549_(side.m_82490_(Math.sin(a) * r))
                        .m_82520_(0.0, -attackerHeight * 0.5, 0.0);
                result.add(feet);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Ordered candidate feet positions for an authored station near the victim's feet. The axis is
     * flattened then rotated by the station angle, the authored {@code alt} adds a vertical offset,
     * and the radius is at least half the combined widths plus 0.25.
     */
    public static List<Vec3> stations(Vec3 axis, Vec3 victimFeet, double angleDeg, double alt,
                                      double radius, double attackerWidth, double victimWidth) {
        if (axis == null || victimFeet == null) return List.of();
        Vec3 forward = new Vec3(axis.f_82479_, 0, axis.f_82481_);
        if (forward.m_82556_() < 1e-6) return List.of();
        forward = forward.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Unlike candidates, there is no 1.8 floor and the margin is 0.25.
        double r0 = Math.max(radius, (attackerWidth + victimWidth) * 0.5 + 0.25);

        // Altitude variants: the authored altitude first, then half of it, then the victim's own level.
        double[] altVariants = Math.abs(alt) < 1e-6 ? new double[]{0.0} : new double[]{alt, alt * 0.5, 0.0};
        List<Vec3> result = new ArrayList<>(altVariants.length * 10);
        for (double lift : altVariants) {
            for (double extra : new double[]{0.0, 0.4}) {
                for (double offset : OFFSETS) {
                    double a = Math.toRadians(angleDeg + offset);
                    double r = r0 + extra;
                    Vec3 pos = victimFeet.m_82549_(forward.m_82490_(Math.cos(a) * r))
                            .m_82549_(side.m_82490_(Math.sin(a) * r))
                            .m_82520_(0.0, lift, 0.0);
                    result.add(pos);
                }
            }
        }
        return List.copyOf(result);
    }

    public static List<Vec3> stations(Vec3 axis, Vec3 victimFeet, FlowTimelines.Station station,
                                      double attackerWidth, double victimWidth) {
        return stations(axis, victimFeet, station.angle(), station.alt(), station.radius(),
                attackerWidth, victimWidth);
    }

    public static List<Vec3> stations(Vec3 axis, Vec3 victimFeet, FlowTimelines.Finisher finisher,
                                      double attackerWidth, double victimWidth) {
        return stations(axis, victimFeet, finisher.angle(), finisher.alt(), finisher.radius(),
                attackerWidth, victimWidth);
    }

    /**
     * Whether the level variant applies: only for a non-trivial authored altitude (above 0.4) whose
     * actual altitude differs from it by more than 40%.
     */
    public static boolean levelVariant(double authoredAlt, double actualAltitude) {
        // For alt 2.0 the variant applies when the actual value is below 1.2 or above 2.8. An alt
        // of 0.4 or less never applies.
        return Math.abs(authoredAlt) > 0.4
                && Math.abs(actualAltitude - authoredAlt) > Math.abs(authoredAlt) * 0.4;
    }

    /**
     * Walks {@code candidates} in order and returns the first that passes {@code safe}. If none
     * pass, falls back to {@code current} when it is itself safe; otherwise {@code null} — the
     * explicit "do not move" signal.
     */
    public static Vec3 choose(List<Vec3> candidates, Vec3 current, Predicate<Vec3> safe) {
        for (Vec3 pos : candidates) {
            // List order is the preference: the first safe point wins.
            if (safe.test(pos)) return pos;
        }
        // A null return means stay put; callers must not move the attacker.
        if (current != null && safe.test(current)) return current;
        return null;
    }

    /** Beat index that fires at {@code elapsed} ticks into playback, else 0 (no beat). */
    public static int beatAt(long elapsed) {
        // Ticks 0, 5, 10, 15 and 20 map to beats 1-5, the same ticks as the FlowRules timeline.
        return (elapsed < 0 || elapsed > 20 || elapsed % 5 != 0) ? 0 : (int) (elapsed / 5) + 1;
    }

    /** Whether the presentation has reached the finisher. */
    public static boolean finisherReady(long elapsed) {
        return elapsed >= 25;
    }

    /** Whether the launch is due, six ticks after the finisher. */
    public static boolean launchReady(long elapsedSinceFinisher) {
        // Six ticks after the finisher at 25 puts the launch at 31, as in the timeline.
        return elapsedSinceFinisher >= 6;
    }
}
