/*
 * Builds candidate feet positions in rings around a target and picks one where the caster can
 * stand with a clear view of the target. candidates lays the positions out by angle, ring distance
 * and height offset around the target. approach builds that list from the point
 * CosmosEntityGeometry.nearestPosition returns and hands it to FlowTeleportPolicy.choose, with
 * safe as the filter. safe tests the caster's box at a position against level and target checks,
 * then uses clear for block-collider ray tests.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.common.combat.util.CombatGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ChampionsCinematicPositioning {
    /**
     * Angles are in degrees. They start on the caster's own side and widen in alternating pairs,
     * ending at 180 on the far side, and candidates keeps this order.
     */
    private static final double[] ANGLES = {
        0.0, 30.0, -30.0, 60.0, -60.0, 90.0, -90.0, 135.0, -135.0, 180.0
    };
    private static final double[] HEIGHTS = {0.0, 0.5, -0.5, 1.0, -1.0};

    private ChampionsCinematicPositioning() {}

    public static List<Vec3> candidates(Vec3 caster, Vec3 target,
                                        double casterWidth, double casterHeight, double targetWidth, double targetHeight) {
        // Horizontal offset from the target toward the caster, so an angle of 0 places the
        // candidate between the two.
        Vec3 forward = new Vec3(caster.f_82479_ - target.f_82479_, 0.0, caster.f_82481_ - target.f_82481_);
        // When caster and target share x and z the offset has no direction, so a fixed heading
        // replaces it.
        if (forward.m_82556_() < 1.0E-8) forward = new Vec3(0.0, 0.0, -1.0);
        forward = forward.m_82541_();
        // The gap clears half of both widths plus 0.22 and is never under 0.85. Widths 0.6 and 0.6
        // give 0.82, which is raised to 0.85; widths 1.0 and 1.4 give 1.42.
        double distance = Math.max(0.85, (casterWidth + targetWidth) * 0.5 + 0.22);
        // Candidates are lifted by half the height difference only when the target is taller: a
        // target of 2.8 and a caster of 1.8 give 0.5.
        double eyeOffset = Math.max(0.0, (targetHeight - casterHeight) * 0.5);
        // 10 angles times 2 rings times 5 heights gives 100 candidates.
        List<Vec3> candidates = new ArrayList<>(ANGLES.length * 2 * HEIGHTS.length);
        for (double angle : ANGLES) {
            // The second ring sits 0.4 farther out, so each angle tries a near and a far distance
            // before the next angle.
            for (double ring : new double[] {0.0, 0.4}) {
                for (double height : HEIGHTS) {
                    Vec3 direction = forward.m_82524_((float) Math.toRadians(angle));
                    Vec3 position = target.m_82549_(direction.m_82490_(distance + ring)).m_82520_(0.0, eyeOffset + height, 0.0);
                    candidates.add(position);
                }
            }
        }
        return candidates;
    }

    public static Vec3 approach(ServerLevel level, LivingEntity caster, LivingEntity target) {
        return FlowTeleportPolicy.choose(
            candidates(CosmosEntityGeometry.nearestPosition(target, caster), target.m_20182_(),
                caster.m_20205_(), caster.m_20206_(), target.m_20205_(), target.m_20206_()), null,
            position -> safe(level, caster, target, position, true));
    }

    public static boolean safe(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 feetPosition, boolean checkMotion) {
        // Summing the coordinates catches any NaN or infinite component in one test.
        if (feetPosition == null || !Double.isFinite(feetPosition.f_82479_ + feetPosition.f_82480_ + feetPosition.f_82481_)) return false;
        AABB bounds = caster.m_20191_().m_82383_(feetPosition.m_82546_(caster.m_20182_()));
        // The position is rejected if any of these level tests fails, or if the caster's box
        // overlaps the target's box taken with a 0.03 margin.
        if (bounds.f_82289_ < level.m_141937_() || bounds.f_82292_ > level.m_151558_()
                || !level.m_6857_().m_61935_(bounds) || !level.m_46832_(BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_), BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))
                || !level.m_45756_(caster, bounds) || bounds.m_82381_(target.m_20191_().m_82400_(0.03))) return false;
        Vec3 eye = feetPosition.m_82520_(0.0, caster.m_20192_(), 0.0);
        Vec3 travelStart = CombatGeometry.point(caster, eye, caster.m_146892_());
        // With checkMotion set, the path from the CombatGeometry start point to the new eye must
        // also miss block colliders; approach always passes true.
        if (checkMotion && !clear(level, caster, travelStart, eye)) return false;
        // Both the eye and a point at 55% of the caster's height need an unblocked line to the
        // target's box point. A spot is refused if either line is blocked, for example by a low
        // wall or a high ledge.
        return clear(level, caster, eye, target.m_20191_().m_82399_())
            && clear(level, caster, feetPosition.m_82520_(0.0, caster.m_20206_() * 0.55, 0.0), target.m_20191_().m_82399_());
    }

    private static boolean clear(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
        // Rays stop on block collision shapes and ignore fluids, and only a full miss counts as
        // clear.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() == HitResult.Type.MISS;
    }
}
