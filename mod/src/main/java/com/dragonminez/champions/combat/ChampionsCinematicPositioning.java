/*
 * Picks a spot beside a focus entity for a source entity to move to. candidates builds 100
 * positions (10 angles, 2 distances and 5 heights), starting on the side of the focus nearest the
 * source. approach passes them to FlowTeleportPolicy.choose, using safe as the filter. safe
 * rejects a position that fails the bounds, loading and collision checks or overlaps the focus. It
 * then requires clear block sight lines to the focus.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.cosmos.SpaceTechniqueBounds;
import com.dragonminez.common.combat.util.CombatGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ChampionsCinematicPositioning {
    private static final double[] ANGLES = {
            0.0, 30.0, -30.0, 60.0, -60.0, 90.0, -90.0, 135.0, -135.0, 180.0
    };
    private static final double[] HEIGHTS = {0.0, 0.5, -0.5, 1.0, -1.0};

    private ChampionsCinematicPositioning() {}

    public static List<Vec3> candidates(Vec3 sourceCenter, Vec3 focusPoint, double sourceWidth,
                                        double sourceHeight, double focusWidth, double focusHeight) {
        // The direction points from the focus toward the source, with the vertical part dropped,
        // so angle 0 keeps the source on its current side.
        Vec3 direction = new Vec3(sourceCenter.f_82479_ - focusPoint.f_82479_, 0.0,
                sourceCenter.f_82481_ - focusPoint.f_82481_);
        if (direction.m_82556_() < 1.0E-8) {
            // When the two entities share a horizontal position, this fixed direction is used
            // instead.
            direction = new Vec3(0.0, 0.0, -1.0);
        }
        direction = direction.m_82541_();
        // For example, widths 0.6 and 0.6 give max(0.85, 0.82) = 0.85, and widths 1.0 and 1.0 give
        // 1.22.
        double preferredDistance = Math.max(0.85, (sourceWidth + focusWidth) * 0.5 + 0.22);
        // The source is only raised when the focus is taller, by half the difference. For example,
        // heights 3.0 and 1.8 give 0.6.
        double heightOffset = Math.max(0.0, (focusHeight - sourceHeight) * 0.5);
        List<Vec3> candidates = new ArrayList<>(ANGLES.length * 2 * HEIGHTS.length);
        for (double angle : ANGLES) {
            for (double distanceOverride : new double[]{0.0, 0.4}) {
                for (double height : HEIGHTS) {
                    Vec3 horizontal = direction.m_82524_((float) Math.toRadians(angle));
                    Vec3 target = focusPoint
                            .m_82549_(horizontal.m_82490_(preferredDistance + distanceOverride))
                            .m_82520_(0.0, heightOffset + height, 0.0);
                    candidates.add(target);
                }
            }
        }
        return candidates;
    }

    public static Vec3 approach(ServerLevel level, LivingEntity source, LivingEntity focus) {
        Vec3 sourcePoint = CosmosEntityGeometry.nearestPosition(focus, source);
        return FlowTeleportPolicy.choose(candidates(sourcePoint, focus.m_20182_(),
                source.m_20205_(), source.m_20206_(), focus.m_20205_(), focus.m_20206_()),
                null, position -> safe(level, source, focus, position, true));
    }

    public static boolean safe(ServerLevel level, LivingEntity source, LivingEntity focus,
                               Vec3 position, boolean requireClearApproach) {
        // Summing the three coordinates catches a NaN or infinite value in any of them.
        if (position == null || !Double.isFinite(position.f_82479_ + position.f_82480_ + position.f_82481_)) {
            return false;
        }
        // The source's current box is shifted so that it sits at the candidate position.
        AABB destination = source.m_20191_().m_82383_(position.m_82546_(source.m_20182_()));
        // Checks in order the source's current box, then the destination against the technique
        // bounds, the level, loaded chunks and collisions. The focus box is grown by 0.03 so that
        // near-touching spots are also refused.
        if (!SpaceTechniqueBounds.origemValida(level, source.m_20191_())
                || SpaceTechniqueBounds.fora(level, destination)
                || !level.m_6857_().m_61935_(destination)
                || !SpaceTechniqueBounds.carregado(level, destination)
                || !level.m_45756_(source, destination)
                || destination.m_82381_(focus.m_20191_().m_82400_(0.03))) {
            return false;
        }
        Vec3 destinationEye = position.m_82520_(0.0, source.m_20192_(), 0.0);
        Vec3 startEye = CombatGeometry.point(source, destinationEye, source.m_146892_());
        // The path from the current eye to the new eye is only tested when requested; approach
        // always requests it.
        if (requireClearApproach && !clear(level, source, startEye, destinationEye)) {
            return false;
        }
        // Both the eye and a point at 55% of the source's height must see the centre of the focus
        // box.
        return clear(level, source, destinationEye, focus.m_20191_().m_82399_())
                && clear(level, source,
                position.m_82520_(0.0, source.m_20206_() * 0.55, 0.0), focus.m_20191_().m_82399_());
    }

    private static boolean clear(ServerLevel level, LivingEntity source, Vec3 from, Vec3 to) {
        // Only block collision shapes count, and fluids are ignored. The source entity is passed
        // as the context for the ray test.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source)).m_6662_() == HitResult.Type.MISS;
    }
}
