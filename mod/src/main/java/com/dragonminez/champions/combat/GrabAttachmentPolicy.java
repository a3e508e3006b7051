/*
 * Computes where a grabbed victim is held relative to the holder and checks that spot against
 * block collisions and a line of sight. In resolveSafeAnchor, desiredAnchor first builds a hand
 * point from the holder's position, yaw and size and both box sizes via handAnchor, then passes it
 * through ArmasFluxo.ancora. candidateAnchors expands that point into an ordered list of
 * alternatives, and anchorFailureReason tests each one until one passes. Smaller helpers give a
 * drift tolerance from holder speed, a capped release velocity, and a yaw that turns the victim
 * toward the holder.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.common.combat.util.CombatGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GrabAttachmentPolicy {
    /**
     * The release keeps 35% of the approach velocity, with its length capped at 0.14.
     */
    private static final double CONTACT_RELEASE_FACTOR = 0.35D;
    private static final double CONTACT_RELEASE_MAX_SPEED = 0.14D;

    /**
     * The HAND_* offsets are tuned for a holder of this height and scale by holderHeight / 1.8.
     */
    private static final double REFERENCE_HEIGHT = 1.8D;
    private static final double HAND_RIGHT = 0.26D;
    private static final double HAND_FORWARD = 0.50D;
    private static final double HAND_UP = 1.60D;
    private static final double GRIP_HEIGHT_FACTOR = 0.75D;
    private static final double GRIP_DEPTH_FACTOR = 0.20D;
    private static final double BOX_GAP = 0.02D;

    private GrabAttachmentPolicy() {}

    /**
     * Returns null if either entity is null.
     */
    static Vec3 desiredAnchor(final LivingEntity holder, final LivingEntity victim) {
        if (holder == null || victim == null) {
            return null;
        }
        return ArmasFluxo.ancora(holder, handAnchor(holder.m_20182_(),
                holder.m_146908_(),
                holder.m_20205_(),
                holder.m_20206_(),
                victim.m_20205_(),
                victim.m_20206_(),
                isGrounded(holder)));
    }

    public static Vec3 handAnchor(final Vec3 holderFeet, final float holderYaw,
                                  final double holderWidth, final double holderHeight,
                                  final double victimWidth, final double victimHeight,
                                  final boolean grounded) {
        // A non-finite position or yaw gives null rather than a NaN anchor.
        if (!finite(holderFeet) || !Float.isFinite(holderYaw)) {
            return null;
        }
        // Heights of 0.001 or less use a scale of 1, so a flat holder does not collapse every
        // offset to zero.
        final double scale = holderHeight > 0.001D ? holderHeight / REFERENCE_HEIGHT : 1.0D;
        final double yaw = Math.toRadians(holderYaw);
        // Yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0); yaw 90 gives forward (-1, 0, 0) and
        // right (0, 0, -1).
        final Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        final Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        // Takes the larger of the scaled hand reach plus grip depth and half the summed widths
        // plus a gap, so the boxes do not overlap. Example: with a holder 1.8 tall and 0.6 wide
        // and a victim 1.4 wide, the first term is 0.5 + 0.28 = 0.78 and the second is 1.0 + 0.02
        // = 1.02, so reach is 1.02.
        final double reach = Math.max(HAND_FORWARD * scale + Math.max(0.0D, victimWidth) * GRIP_DEPTH_FACTOR,
                (Math.max(0.0D, holderWidth) + Math.max(0.0D, victimWidth)) * 0.5D + BOX_GAP);
        // For a holder and victim both 1.8 tall, height is 1.6 - 1.35 = 0.25. A 2.5-tall victim
        // gives -0.275, which is clamped to 0 only when the holder is grounded.
        double height = HAND_UP * scale - Math.max(0.0D, victimHeight) * GRIP_HEIGHT_FACTOR;
        if (grounded) {
            height = Math.max(0.0D, height);
        }
        return holderFeet
                .m_82549_(forward.m_82490_(reach))
                .m_82549_(right.m_82490_(HAND_RIGHT * scale))
                .m_82520_(0.0D, height, 0.0D);
    }

    /**
     * False for a null holder.
     */
    public static boolean isGrounded(final LivingEntity holder) {
        return holder != null && holder.m_20096_() && !holder.m_20068_();
    }

    /**
     * A victim on the holder's +x side gets 90 and one on the +z side gets 180; under handAnchor's
     * forward convention, both face back toward the holder.
     */
    public static float victimYaw(final Vec3 holderFeet, final Vec3 victimFeet) {
        return (float) Math.toDegrees(Math.atan2(victimFeet.f_82479_ - holderFeet.f_82479_,
                holderFeet.f_82481_ - victimFeet.f_82481_));
    }

    /**
     * Returns an empty list if desired or current is null. Callers take the first passing entry,
     * so the order sets the priority: desired, then steps back toward current, then fallback, then
     * small offsets around desired.
     */
    public static List<Vec3> candidateAnchors(final Vec3 desired, final Vec3 current, final Vec3 fallback,
                                              final Vec3 holderFacing) {
        if (desired == null || current == null) {
            return List.of();
        }
        final List<Vec3> candidates = new ArrayList<>();
        candidates.add(desired);
        candidates.add(current.m_165921_(desired, 0.75D));
        candidates.add(current.m_165921_(desired, 0.50D));
        candidates.add(current.m_165921_(desired, 0.25D));
        candidates.add(current);
        if (fallback != null) {
            candidates.add(fallback);
        }

        // Facing is flattened to the horizontal plane. If it has no length, it falls back to the
        // horizontal direction from current to desired, and after that to +z.
        Vec3 facing = holderFacing == null ? Vec3.f_82478_
                : new Vec3(holderFacing.f_82479_, 0.0D, holderFacing.f_82481_);
        if (facing.m_82556_() < 1.0E-6D) {
            facing = desired.m_82546_(current);
            facing = new Vec3(facing.f_82479_, 0.0D, facing.f_82481_);
        }
        if (facing.m_82556_() < 1.0E-6D) {
            facing = new Vec3(0.0D, 0.0D, 1.0D);
        }
        facing = facing.m_82541_();
        // The horizontal perpendicular of facing.
        final Vec3 side = new Vec3(-facing.f_82481_, 0.0D, facing.f_82479_);
        // Four diagonal offsets around desired: 0.24 to either side combined with 0.16 forward or
        // back.
        for (final double lateral : new double[] {-0.24D, 0.24D}) {
            for (final double forward : new double[] {-0.16D, 0.16D}) {
                candidates.add(desired.m_82549_(side.m_82490_(lateral)).m_82549_(facing.m_82490_(forward)));
            }
        }
        // Vertical nudges of 0.18 are tried last.
        candidates.add(desired.m_82520_(0.0D, -0.18D, 0.0D));
        candidates.add(desired.m_82520_(0.0D, 0.18D, 0.0D));
        return List.copyOf(candidates);
    }

    /**
     * Returns null when point is usable, otherwise a reason key; null inputs or a non-finite point
     * give no_safe_anchor.
     */
    public static String anchorFailureReason(final Level level, final LivingEntity holder,
                                             final LivingEntity victim, final Vec3 point) {
        if (level == null || holder == null || victim == null || !finite(point)) {
            return "no_safe_anchor";
        }
        // Shifts the victim's current box by the offset from its position to point and rejects the
        // spot if the level reports any collision for it.
        final AABB moved = victim.m_20191_().m_82383_(point.m_82546_(victim.m_20182_()));
        if (level.m_186434_(victim, moved).iterator().hasNext()) {
            return "anchor_collision";
        }
        // Casts a block-collider ray, ignoring fluids, from the holder to point raised by half of
        // victim.m_20192_(); any hit other than MISS rejects the spot.
        final HitResult obstruction = level.m_45547_(new ClipContext(
                holder.m_146892_(),
                point.m_82520_(0.0D, victim.m_20192_() * 0.5D, 0.0D),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                holder));
        return obstruction.m_6662_() == HitResult.Type.MISS ? null : "anchor_los";
    }

    /**
     * Returns null when no desired anchor exists or no candidate passes; fallback is first placed
     * through CombatGeometry.point before it joins the list.
     */
    public static Vec3 resolveSafeAnchor(final Level level, final LivingEntity holder,
                                         final LivingEntity victim, final Vec3 fallback) {
        final Vec3 desired = desiredAnchor(holder, victim);
        if (desired == null) {
            return null;
        }
        final Vec3 current = CosmosEntityGeometry.nearestPosition(holder, victim);
        final Vec3 placedFallback = fallback == null ? null : CombatGeometry.point(holder, desired, fallback);
        for (final Vec3 candidate : candidateAnchors(desired, current, placedFallback, holder.m_20154_())) {
            if (anchorFailureReason(level, holder, victim, candidate) == null) {
                return candidate;
            }
        }
        return null;
    }

    public static double playerDriftTolerance(final double holderSpeedPerTick) {
        // NaN, infinite or negative speed counts as 0.
        final double speed = Double.isFinite(holderSpeedPerTick) ? Math.max(0.0D, holderSpeedPerTick) : 0.0D;
        // Speed 0.5 gives 1.5 + 4 = 5.5; the speed is capped at 4, so the tolerance is at most
        // 33.5.
        return 1.5D + Math.min(speed, 4.0D) * 8.0D;
    }

    static Vec3 contactReleaseVelocity(final Vec3 approachVelocity) {
        // Non-finite or near-zero input (squared length below 1e-8) gives a zero vector.
        if (!finite(approachVelocity) || approachVelocity.m_82556_() < 1.0E-8D) {
            return Vec3.f_82478_;
        }
        final Vec3 residual = approachVelocity.m_82490_(CONTACT_RELEASE_FACTOR);
        final double speed = residual.m_82553_();
        // Example: an approach of length 0.2 leaves 0.07, which is kept; a length of 1.0 leaves
        // 0.35, which is rescaled to 0.14.
        return speed <= CONTACT_RELEASE_MAX_SPEED ? residual : residual.m_82490_(CONTACT_RELEASE_MAX_SPEED / speed);
    }

    private static boolean finite(final Vec3 value) {
        // Null counts as not finite.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
