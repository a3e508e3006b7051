/*
 * Moves a living entity toward a destination one server step at a time by writing its velocity,
 * checking the path and reporting how the step went. step first checks both entities and the
 * distance cap, then asks the Destination for a fresh point on every call. It stops on arrival or
 * a predicted overshoot, sizes the move from acceleration and current velocity, and writes the
 * move only when sweepClear finds the way open. standoff builds a Destination that keeps a fixed
 * gap from the target, boundedStep repeats the speed choice without a level, and face turns the
 * entity toward a point.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.common.combat.util.CombatGeometry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side combat motion toward a destination that is resolved again on every step. */
public final class ChampionsCombatApproach {
    /**
     * Lengths and squared lengths at or below this value count as zero.
     */
    private static final double EPSILON = 1.0E-6;

    private ChampionsCombatApproach() {}

    /**
     * TRAVELLING means a move was written, while ARRIVED and BLOCKED leave the velocity zeroed.
     * INVALID means the input, the entities or the destination could not be used.
     */
    public enum Result { TRAVELLING, ARRIVED, BLOCKED, INVALID }

    @FunctionalInterface
    public interface Destination { Vec3 resolve(ServerLevel level, LivingEntity source, LivingEntity target); }

    /**
     * The compact constructor clamps every component: NaN, infinite or negative values become 0,
     * and maxDistance becomes at least EPSILON. maxSpeed is raised to EPSILON, so even a zero cap
     * leaves a positive speed.
     */
    public record Parameters(double acceleration, double maxSpeed, double standoff, double arrivalDistance, double maxDistance) {
        public Parameters {
            acceleration = finiteNonNegative(acceleration);
            maxSpeed = finiteNonNegative(maxSpeed);
            standoff = finiteNonNegative(standoff);
            arrivalDistance = finiteNonNegative(arrivalDistance);
            maxDistance = finitePositive(maxDistance);
            if (maxSpeed <= EPSILON) maxSpeed = EPSILON;
        }

        private static double finiteNonNegative(double value) { return Double.isFinite(value) ? Math.max(0.0, value) : 0.0; }
        private static double finitePositive(double value) { return Double.isFinite(value) ? Math.max(EPSILON, value) : EPSILON; }
    }

    public static Destination standoff(double standoff) {
        // A non-finite or negative gap becomes 0, which resolves to the target's box point itself.
        double desired = Double.isFinite(standoff) ? Math.max(0.0, standoff) : 0.0;
        return (level, source, target) -> {
            if (source == null || target == null) return null;
            Vec3 sourceCenter = source.m_20191_().m_82399_();
            Vec3 targetCenter = CosmosEntityGeometry.nearestBox(source, target).m_82399_();
            Vec3 retreat = sourceCenter.m_82546_(targetCenter);
            // When the centers coincide, the retreat falls back to the source's m_20154_ vector
            // reversed, and then to +z, so normalizing never divides by zero.
            if (retreat.m_82556_() <= EPSILON) retreat = source.m_20154_().m_82490_(-1.0);
            if (retreat.m_82556_() <= EPSILON) retreat = new Vec3(0.0, 0.0, 1.0);
            // The gap is measured from the target's box center along the retreat line, and the
            // half-height offset turns that center point into a feet position.
            return targetCenter.m_82549_(retreat.m_82541_().m_82490_(desired))
                .m_82492_(0.0, source.m_20206_() * 0.5, 0.0);
        };
    }

    public static Result step(ServerLevel level, LivingEntity source, LivingEntity target,
                              Parameters parameters, Destination destinationResolver) {
        // A dead entity, a different level or any null argument ends at INVALID without touching
        // velocity.
        if (level == null || source == null || target == null || parameters == null || destinationResolver == null
            || !source.m_6084_() || !target.m_6084_() || source.m_9236_() != target.m_9236_()) return Result.INVALID;
        // A target beyond maxDistance stops the entity and gives INVALID, which ends the approach.
        if ((float) Math.sqrt(source.m_20280_(target)) > parameters.maxDistance()) {
            source.m_20256_(Vec3.f_82478_);
            return Result.INVALID;
        }
        // The destination is resolved again on every call, so a moving target is tracked. A null
        // or non-finite point stops the entity.
        Vec3 destination = destinationResolver.resolve(level, source, target);
        if (destination == null || !finite(destination)) {
            source.m_20256_(Vec3.f_82478_);
            return Result.INVALID;
        }
        // Steer toward the point CombatGeometry resolves for the destination, measured from the feet.
        Vec3 navigationTarget = CombatGeometry.point(source, source.m_20182_(), destination);
        Vec3 delta = navigationTarget.m_82546_(source.m_20182_());
        double distanceToDestination = delta.m_82553_();
        if (!Double.isFinite(distanceToDestination)) {
            source.m_20256_(Vec3.f_82478_);
            return Result.INVALID;
        }
        // Within arrivalDistance the entity stops and turns toward the target's nearest box
        // center.
        if (distanceToDestination <= parameters.arrivalDistance()) {
            source.m_20256_(Vec3.f_82478_);
            face(source, CosmosEntityGeometry.nearestBox(source, target).m_82399_());
            return Result.ARRIVED;
        }

        Vec3 direction = delta.m_82490_(1.0 / distanceToDestination);
        Vec3 velocity = source.m_20184_();
        // If the current velocity points away from or across the destination and is long enough to
        // reach it, the step counts as arrived. For example, distance 0.5, speed 0.6 and arrival
        // 0.1 give 0.5 <= 0.7.
        if (pendingVelocityCrossesDestination(delta, velocity, parameters.arrivalDistance())) {
            source.m_20256_(Vec3.f_82478_);
            face(source, CosmosEntityGeometry.nearestBox(source, target).m_82399_());
            return Result.ARRIVED;
        }

        double alongVelocity = velocity.m_82526_(direction);
        // Speed grows by one acceleration over the forward part of the current velocity. It is
        // never below one acceleration and never above maxSpeed: acceleration 0.1, maximum 0.8 and
        // forward speed 0.5 give 0.6.
        double desiredSpeed = Math.min(parameters.maxSpeed(),
            Math.max(parameters.acceleration(), Math.max(0.0, alongVelocity) + parameters.acceleration()));
        // The step stops at the arrival boundary: 0.6 desired with 0.4 left and an arrival
        // distance of 0.1 gives 0.3, so the next call lands within arrival.
        double appliedSpeed = Math.min(desiredSpeed, Math.max(0.0, distanceToDestination - parameters.arrivalDistance()));
        Vec3 displacement = direction.m_82490_(appliedSpeed);
        // A near-zero step counts as arrival, so the entity does not stall in TRAVELLING.
        if (displacement.m_82556_() <= EPSILON) {
            source.m_20256_(Vec3.f_82478_);
            return Result.ARRIVED;
        }
        // A blocked path zeroes velocity and reports BLOCKED, leaving the next move to the caller.
        if (!sweepClear(level, source, displacement)) {
            source.m_20256_(Vec3.f_82478_);
            return Result.BLOCKED;
        }

        source.m_20256_(displacement);
        source.f_19812_ = true;
        source.m_183634_();
        if (source instanceof ServerPlayer player) player.f_19864_ = true;
        // While travelling the entity faces the raw destination; on arrival it faces the target's
        // box center instead.
        face(source, destination);
        return Result.TRAVELLING;
    }

    public static boolean sweepClear(ServerLevel level, LivingEntity source, Vec3 displacement) {
        if (level == null || source == null || displacement == null || !finite(displacement)) return false;
        double length = displacement.m_82553_();
        // Takes about three samples per block of travel, and at least one. A 1.0 displacement is
        // checked in three steps of 1/3, and a zero displacement still gets one check at the
        // start.
        int samples = Math.max(1, (int)Math.ceil(length * 3.0));
        AABB collisionBox = source.m_20191_();
        Vec3 previousOffset = Vec3.f_82478_;
        for (int sample = 1; sample <= samples; sample++) {
            Vec3 offset = displacement.m_82490_((double)sample / samples);
            Vec3 local = offset.m_82546_(previousOffset);
            // Each ray runs between consecutive sample points offset from the eye, so segments
            // join end to end and cover the whole path.
            Vec3 start = source.m_146892_().m_82549_(previousOffset);
            Vec3 finish = start.m_82549_(local);
            if (level.m_45547_(new ClipContext(start, finish, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source)).m_6662_() != HitResult.Type.MISS) return false;
            // The box is tested at the running total offset rather than the last segment, so each
            // intermediate position must be free.
            if (!level.m_45756_(source, collisionBox.m_82383_(offset))) return false;
            previousOffset = offset;
        }
        return true;
    }

    /** Executes the acceleration/maximum-speed selection without touching the Minecraft level. */
    public static Vec3 boundedStep(Vec3 delta, Vec3 velocity, Parameters parameters) {
        // Uses the same speed choice as step but without level checks or facing. A missing or
        // non-finite velocity is treated as zero, and arrival or overshoot returns the zero
        // vector.
        if (delta == null || parameters == null || !finite(delta)) return Vec3.f_82478_;
        double distance = delta.m_82553_();
        if (distance <= parameters.arrivalDistance()) return Vec3.f_82478_;
        Vec3 direction = delta.m_82490_(1.0 / distance);
        Vec3 safeVelocity = velocity != null && finite(velocity) ? velocity : Vec3.f_82478_;
        if (pendingVelocityCrossesDestination(delta, safeVelocity, parameters.arrivalDistance())) {
            return Vec3.f_82478_;
        }
        double desiredSpeed = Math.min(parameters.maxSpeed(),
            Math.max(parameters.acceleration(), Math.max(0.0, safeVelocity.m_82526_(direction)) + parameters.acceleration()));
        return direction.m_82490_(Math.min(desiredSpeed, Math.max(0.0, distance - parameters.arrivalDistance())));
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    private static boolean pendingVelocityCrossesDestination(Vec3 delta, Vec3 velocity, double arrivalDistance) {
        if (!finite(delta) || !finite(velocity)) return false;
        double distance = delta.m_82553_();
        double speed = velocity.m_82553_();
        // Never fires inside the arrival radius or when speed is negligible. The dot test rules
        // out any velocity still heading toward the destination.
        return !(distance <= arrivalDistance || speed <= EPSILON)
            && velocity.m_82526_(delta) <= 0.0
            && distance <= speed + arrivalDistance;
    }

    private static void face(LivingEntity source, Vec3 destination) {
        if (source == null || destination == null || !finite(destination)) return;
        // Face the point CombatGeometry resolves for the destination, seen from the eyes.
        Vec3 toward = CombatGeometry.point(source, source.m_146892_(), destination)
            .m_82546_(source.m_146892_());
        // A zero-length direction has no defined yaw, so the facing is left unchanged.
        if (toward.m_82556_() <= EPSILON) return;
        // Converts the horizontal direction to yaw with a -90 offset: +z gives 0 and +x gives -90.
        float yaw = (float)(Math.atan2(toward.f_82481_, toward.f_82479_) * 180.0 / Math.PI) - 90.0f;
        source.m_146922_(yaw);
        // The same yaw goes to all three members so none of them lags behind the others.
        source.m_5616_(yaw);
        source.f_20883_ = yaw;
    }
}
