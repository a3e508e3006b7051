/*
 * Computes where one or two charge orbs sit between a character's hands, from the shoulder point,
 * both hand positions and a requested radius. The merged orb starts at the midpoint of the hands
 * and is pushed outward far enough to clear the body and to sit cupped between the palms. When
 * separate orbs are allowed, a widening hand gap blends that single orb into two smaller orbs at
 * the palms.
 */
package com.dragonminez.champions.combat;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Pure two-hand carrier layout. */
public final class ChampionsChargePlacement {
    /**
     * Hand gaps between MERGE_GAP and SPLIT_GAP blend from one orb to two, and each split orb's
     * radius shrinks toward SPLIT_SCALE of the source radius.
     */
    public static final double MERGE_GAP = 0.55d;
    public static final double SPLIT_GAP = 0.95d;
    public static final double SPLIT_SCALE = 0.72d;
    public static final double BODY_CLEARANCE = 0.25d;
    public static final double HEAD_CLEARANCE = 0.42d;
    public static final double MAX_HELD_RADIUS = 0.55d;

    public record Orb(Vec3 center, double radius) {}

    private ChampionsChargePlacement() {}

    public static List<Orb> place(Vec3 shoulders, Vec3 leftHand, Vec3 rightHand, double radius, boolean separateOrbs) {
        // The radius is clamped to the range 0 to MAX_HELD_RADIUS, so a negative request yields a
        // zero-radius orb.
        double sourceRadius = Math.max(0, Math.min(MAX_HELD_RADIUS, radius));
        Vec3 center = leftHand.m_165921_(rightHand, 0.5);
        double gap = leftHand.m_82554_(rightHand);
        Vec3 outward = outward(shoulders, center);
        double cupDepth = cupDepth(sourceRadius, gap);
        double clearance = clearance(sourceRadius, outward);
        // The lift is the larger of the cup depth and the clearance still missing after the
        // center's own outward distance from the shoulders. For example, radius 0.5 facing level
        // needs 0.75, and a center 0.4 ahead leaves 0.35.
        double contactLift = Math.max(cupDepth, clearance - center.m_82546_(shoulders).m_82526_(outward));
        // A negative lift is dropped, so the orb is never pulled back toward the body.
        Vec3 mergedCenter = center.m_82549_(outward.m_82490_(Math.max(0, contactLift)));
        // For example, a gap of 0.75 gives (0.75 − 0.55)/0.4 = 0.5, which smooths to 0.5. A split
        // of 0.02 or less still yields a single orb.
        double split = separateOrbs ? smooth((gap - MERGE_GAP) / (SPLIT_GAP - MERGE_GAP)) : 0;
        if (split <= 0.02d) return List.of(new Orb(mergedCenter, sourceRadius));

        // The radius moves linearly toward 72% as the split grows, so split 0.5 gives 0.86 of the
        // source radius.
        double palmRadius = sourceRadius * (1 + (SPLIT_SCALE - 1) * split);
        // Each palm point sits ahead of its hand, along the shoulder-to-hand direction, by 0.55 of
        // the palm radius.
        Vec3 leftPalm = leftHand.m_82549_(direction(shoulders, leftHand).m_82490_(0.55d * palmRadius));
        Vec3 rightPalm = rightHand.m_82549_(direction(shoulders, rightHand).m_82490_(0.55d * palmRadius));
        Vec3 left = mergedCenter.m_165921_(leftPalm, split);
        Vec3 right = mergedCenter.m_165921_(rightPalm, split);
        return List.of(new Orb(left, palmRadius), new Orb(right, palmRadius));
    }

    /** Distance from the sphere's center to the chord spanned by the two hands. */
    public static double cupDepth(double radius, double gap) {
        double halfGap = gap * 0.5d;
        // Radius 0.5 with gap 0.6 gives sqrt(0.25 − 0.09) = 0.4; a gap of at least twice the
        // radius gives 0.
        return Math.sqrt(Math.max(0, radius * radius - halfGap * halfGap));
    }

    /** Unit direction from shoulders to hands, with any downward component removed. */
    public static Vec3 outward(Vec3 shoulders, Vec3 hands) {
        Vec3 horizontal = hands.m_82546_(shoulders);
        Vec3 vertical = new Vec3(horizontal.f_82479_, Math.max(0, horizontal.f_82480_), horizontal.f_82481_);
        // A zero or purely downward offset falls back to straight up.
        return vertical.m_82556_() < 1.0E-6 ? new Vec3(0, 1, 0) : vertical.m_82541_();
    }

    private static Vec3 direction(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        return direction.m_82556_() < 1.0E-6 ? new Vec3(0, 1, 0) : direction.m_82541_();
    }

    private static double clearance(double radius, Vec3 outward) {
        // Clearance grows as the outward direction tilts up: radius 0.5 needs 0.75 facing level
        // and 1.17 facing straight up.
        return radius + BODY_CLEARANCE + HEAD_CLEARANCE * Math.max(0, outward.f_82480_);
    }

    /**
     * A clamped cubic smoothstep, 3x² − 2x³, which is separate from the timeline's smootherstep.
     */
    private static double smooth(double value) {
        double clamped = Math.max(0, Math.min(1, value));
        return clamped * clamped * (3 - 2 * clamped);
    }
}
