package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Where the victim is during the grab-throw spin, driven by the
 * {@linkplain GrabAnimationTimelines#SPIN_HAND hand timeline}.
 *
 * <ul>
 *   <li>{@link #hand} and {@link #victimFeet} place the grip and the victim in world space;</li>
 *   <li>{@link #pathFailure} samples probe boxes and a line of sight along the
 *       whole spin;</li>
 *   <li>{@link #tilt} gives the victim's body pitch at a point of the spin.</li>
 * </ul>
 */
public final class GrabThrowSpin {
    /**
     * Each row is {tick, x, y, z, pitch}. Rows must be in ascending tick order, and there must be
     * at least two, for the segment search in sample() to work.
     */
    private static final float[][] HAND = GrabAnimationTimelines.SPIN_HAND;
    /** Holder height the hand timeline is authored for. */
    private static final double REFERENCE_HEIGHT = 1.8D;
    /** Edge length of the cubic probe swept along the spin. */
    private static final double PROBE = 0.45D;

    private GrabThrowSpin() {
    }

    /** Body pitch of the victim at {@code tick}, in degrees. */
    public static float tilt(float tick) {
        return sample(tick)[3];
    }

    /**
     * {@code [localX, localY, localZ, pitch°]}: the hand offset and body pitch interpolated
     * from the timeline at {@code tick} (clamped to the timeline's range).
     */
    static float[] sample(float tick) {
        // A tick before the first keyframe or after the last one holds that end pose.
        float x = Mth.m_14036_(tick, HAND[0][0], HAND[HAND.length - 1][0]);
        int index = 0;
        // The search stops at length - 2, so b = HAND[index + 1] always exists and x falls between
        // a[0] and b[0].
        while (index < HAND.length - 2 && HAND[index + 1][0] < x) {
            index++;
        }
        float[] a = HAND[index];
        float[] b = HAND[index + 1];
        float f = (x - a[0]) / (b[0] - a[0]);
        // The angle is measured from local +Z toward +X, so sin gives x and cos gives z below. For
        // example, x = 1 and z = 0 gives π/2.
        double angleA = Math.atan2(a[1], a[3]);
        double angleB = Math.atan2(b[1], b[3]);
        // The horizontal offset is interpolated in polar form (angle and radius) so the
        // path follows an arc around the holder instead of a straight chord.
        // Take the shortest way around between the two keyframe angles.
        while (angleB - angleA > Math.PI) {
            angleB -= Math.PI * 2.0D;
        }
        while (angleB - angleA < -Math.PI) {
            angleB += Math.PI * 2.0D;
        }
        double angle = angleA + (angleB - angleA) * f;
        // The radius is lerped separately. Radii 0.5 and 1.0 at f = 0.5 give 0.75, where the
        // straight chord would cut inside the arc.
        double radius = Mth.m_14139_(f, Math.hypot(a[1], a[3]), Math.hypot(b[1], b[3]));
        return new float[] {
                (float) (Math.sin(angle) * radius),
                Mth.m_14179_(f, a[2], b[2]),
                (float) (Math.cos(angle) * radius),
                Mth.m_14179_(f, a[4], b[4])
        };
    }

    /**
     * The gripping hand in world space. The timeline offset is scaled by
     * {@code holderHeightBlocks / 1.8} (or left unscaled for a non-positive height) and
     * rotated by the holder's body yaw.
     */
    public static Vec3 hand(Vec3 holderFeet, float bodyYaw, double holderHeightBlocks, float tick) {
        float[] offset = sample(tick);
        // A height of 2.7 gives k = 1.5. The 0.001 floor stops a zero or negative height from
        // collapsing the pose onto the feet.
        double k = holderHeightBlocks > 0.001D ? (holderHeightBlocks / REFERENCE_HEIGHT) : 1.0D;
        double yaw = Math.toRadians(bodyYaw);
        // At yaw 0, front is +Z and right is -X. Local x runs along right and local z along front.
        Vec3 front = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        return holderFeet.m_82549_(right.m_82490_(offset[0] * k))
                .m_82520_(0.0D, offset[1] * k, 0.0D)
                .m_82549_(front.m_82490_(offset[2] * k));
    }

    /** The victim's feet at {@code tick}: hung from the hand, three quarters of his height
     * below it and a fifth of his width out, both pitched by {@link #tilt} in the plane
     * pointing away from the holder. */
    public static Vec3 victimFeet(Vec3 holderFeet, float bodyYaw, double holderHeightBlocks,
                                  double victimHeight, double victimWidth, float tick) {
        Vec3 hand = hand(holderFeet, bodyYaw, holderHeightBlocks, tick);
        Vec3 out = outward(holderFeet, hand, bodyYaw);
        double t = Math.toRadians(tilt(tick));
        // Negative sizes count as zero. With height 1.8, width 0.6 and tilt 0, the feet sit 1.35
        // below the hand and 0.12 out. At tilt 90° they sit 0.12 above the hand and 1.35 out.
        double up = Math.max(0.0D, victimHeight) * 0.75D;
        double toward = Math.max(0.0D, victimWidth) * 0.2D;
        return hand.m_82520_(0.0D, -(up * Math.cos(t) - toward * Math.sin(t)), 0.0D)
                .m_82549_(out.m_82490_(up * Math.sin(t) + toward * Math.cos(t)));
    }

    /** Yaw of the victim at {@code tick}: facing back toward the holder from the hand. */
    public static float victimYaw(Vec3 holderFeet, float bodyYaw, double holderHeightBlocks, float tick) {
        Vec3 face = outward(holderFeet, hand(holderFeet, bodyYaw, holderHeightBlocks, tick), bodyYaw).m_82490_(-1.0D);
        // This reverses the front vector used in hand(): atan2(-x, z) turns a horizontal direction
        // back into yaw, and the constant converts radians to degrees.
        return (float) (Mth.m_14136_(-face.f_82479_, face.f_82481_) * 57.2957763671875D);
    }

    private static Vec3 outward(Vec3 holderFeet, Vec3 hand, float bodyYaw) {
        Vec3 out = new Vec3(hand.f_82479_ - holderFeet.f_82479_, 0.0D, hand.f_82481_ - holderFeet.f_82481_);
        if (out.m_82556_() < 1.0E-6D) { // hand right above or below the holder: fall back to his yaw
            double yaw = Math.toRadians(bodyYaw);
            out = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }
        // Both branches give a nonzero horizontal vector, so normalising is defined. The fallback
        // is already unit length.
        return out.m_82541_();
    }

    /**
     * Checks the whole spin in half-tick steps. {@code null} if every probed pose is clear;
     * otherwise the failure reason of the first blocked pose, or {@code no_level} when an
     * argument is missing.
     */
    public static String pathFailure(Level level, LivingEntity holder, LivingEntity victim, float bodyYaw) {
        if (level == null || holder == null || victim == null) {
            return "no_level";
        }
        // Half-steps are exact in float, so tick reaches 11.0 and 23 poses are probed. The first
        // blocked pose ends the check.
        for (float tick = 0.0F; tick <= 11.0F; tick += 0.5F) {
            String failure = pointFailure(level, holder, victim, bodyYaw, tick);
            if (failure != null) {
                return failure;
            }
        }
        return null;
    }

    /**
     * One pose: probe boxes at 0.15/0.5/0.85 of the line from the victim's feet to the
     * hand must be free of collisions, and the holder's eye must see the middle of that
     * line. Returns {@code spin_blocked_t<tick>} or {@code spin_los_t<tick>} on failure,
     * {@code null} when clear.
     */
    public static String pointFailure(Level level, LivingEntity holder, LivingEntity victim, float bodyYaw, float tick) {
        Vec3 feet = holder.m_20182_();
        double holderHeight = holder.m_20206_();
        double victimHeight = victim.m_20206_();
        double victimWidth = victim.m_20205_();
        // Reflected the same way the drawn poses are, so the checked path matches them.
        Vec3 victimFeet = ArmasFluxo.refleteSe(holder, feet, bodyYaw,
                victimFeet(feet, bodyYaw, holderHeight, victimHeight, victimWidth, tick));
        Vec3 hand = ArmasFluxo.refleteSe(holder, feet, bodyYaw,
                hand(feet, bodyYaw, holderHeight, tick));
        // The probes cover the interior of the feet-to-hand line, not its end points.
        for (double t : new double[]{0.15D, 0.5D, 0.85D}) {
            Vec3 p = victimFeet.m_165921_(hand, t);
            AABB box = new AABB(
                    p.f_82479_ - PROBE / 2.0D, p.f_82480_ - PROBE / 2.0D, p.f_82481_ - PROBE / 2.0D,
                    p.f_82479_ + PROBE / 2.0D, p.f_82480_ + PROBE / 2.0D, p.f_82481_ + PROBE / 2.0D);
            // Any collision reported for the victim inside the box fails the pose.
            if (level.m_186434_(victim, box).iterator().hasNext()) {
                return "spin_blocked_t" + tick;
            }
        }
        Vec3 eye = holder.m_146892_();
        // The ray stops on block collision shapes and ignores fluids. Any result other than MISS
        // fails, and the reason string carries the tick, for example spin_los_t3.5.
        HitResult los = level.m_45547_(new ClipContext(eye, victimFeet.m_165921_(hand, 0.5D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, holder));
        return los.m_6662_() == HitResult.Type.MISS ? null : "spin_los_t" + tick;
    }
}
