/*
 * Chooses the entity id for a Super Dash, or -1 when there is none. A valid lock-on target within
 * 104 blocks always wins. Otherwise a ray from the eye along the look direction is tested against
 * living, lockable entities, and the nearest one hit is returned. Blocks stop the ray unless
 * occlusion is allowed.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.events.LockOnEvent;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SuperDashTargeting {
    private static final double MAX_DISTANCE = 104.0;

    private SuperDashTargeting() {
    }

    static int pickTarget(Minecraft minecraft, boolean allowOccluded) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) return -1;
        Vec3 start = player.m_20299_(1.0f);
        Vec3 look = player.m_20252_(1.0f).m_82541_();
        Vec3 end = start.m_82549_(look.m_82490_(MAX_DISTANCE));

        LivingEntity locked = LockOnEvent.getLockedTarget();
        // The lock-on target counts only when it is in the same level, alive and lockable. Squared
        // distances are compared: at 100 blocks, 10000 ≤ 10816 passes.
        if (locked != null && locked.m_9236_() == player.m_9236_()
                && locked.m_6084_() && ChampionsNpcClientState.isLockable(locked.m_19879_())
                && player.m_20280_(locked) <= MAX_DISTANCE * MAX_DISTANCE) {
            return locked.m_19879_();
        }

        if (!allowOccluded) {
            // Without occlusion, the ray is cut short at the first block collider it meets, so
            // entities behind walls are never hit.
            BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                    start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (blockHit.m_6662_() != HitResult.Type.MISS) end = blockHit.m_82450_();
        }

        // end may be reassigned above, so it is copied into an effectively final local for the
        // lambda.
        Vec3 rayEnd = end;
        // The broad search box is the player's box stretched 104 blocks along the look vector and
        // grown by 0.38. Only entities inside it are ray-tested.
        AABB search = player.m_20191_()
                .m_82369_(look.m_82490_(MAX_DISTANCE))
                .m_82400_(0.38);
        List<LivingEntity> candidates = minecraft.f_91073_.m_6443_(
                LivingEntity.class, search,
                entity -> canTarget(entity) && entity != player);
        // Each candidate's box is grown by the same 0.38 margin, and only boxes the ray crosses
        // are kept. The nearest by squared distance from the eye wins.
        return candidates.stream()
                .map(entity -> new HitCandidate(
                        entity,
                        entity.m_20191_().m_82400_(0.38).m_82371_(start, rayEnd),
                        start.m_82557_(entity.m_20182_())))
                .filter(candidate -> candidate.hit().isPresent())
                .min(Comparator.comparingDouble(HitCandidate::distance))
                .map(candidate -> candidate.entity().m_19879_())
                .orElse(-1);
    }

    private static boolean canTarget(Entity entity) {
        return entity instanceof LivingEntity living
                && living.m_6084_()
                && !living.m_5833_()
                && ChampionsNpcClientState.isLockable(entity.m_19879_());
    }

    private record HitCandidate(LivingEntity entity, Optional<Vec3> hit, double distance) {
    }
}
