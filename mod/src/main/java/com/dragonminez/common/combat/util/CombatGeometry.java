package com.dragonminez.common.combat.util;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Positions as combat sees them. In a wrapped (periodic) space cell the same spot has many
 * copies; combat always uses the copy nearest to the one looking, so a target across the seam is
 * as near as it looks. Outside a wrapped cell everything stays where it is.
 */
public final class CombatGeometry {

	private CombatGeometry() {
	}

	/**
	 * The copy of {@code target} nearest to {@code from}, in the level of {@code reference};
	 * {@code target} itself outside a wrapped cell or when either point is missing.
	 */
	public static Vec3 point(Entity reference, Vec3 from, Vec3 target) {
		if (reference == null || from == null || target == null || reference.m_9236_() == null) return target;
		return CosmosEntityGeometry.nearestPosition(reference.m_9236_(), from, target);
	}

	/** {@code box} moved to its copy nearest to {@code from}, as {@link #point} moves its centre. */
	public static AABB box(Entity reference, Vec3 from, AABB box) {
		if (box == null) return null;
		Vec3 center = box.m_82399_();
		Vec3 nearest = point(reference, from, center);
		if (nearest == null || nearest.equals(center)) return box;
		return box.m_82383_(nearest.m_82546_(center));
	}

	/**
	 * Whether {@code observer} sees {@code target}: no block collider between the two eyes, taking
	 * the target's nearest copy. Entities in different levels never see each other.
	 */
	public static boolean hasLineOfSight(Entity observer, Entity target) {
		if (observer == null || target == null) return false;
		if (observer == target) return true;
		if (observer.m_9236_() != target.m_9236_()) return false;
		Vec3 eye = observer.m_146892_();
		Vec3 targetEye = point(observer, eye, target.m_146892_());
		if (eye.m_82557_(targetEye) > 128.0D * 128.0D) return false;
		return observer.m_9236_().m_45547_(new ClipContext(eye, targetEye, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, observer)).m_6662_() == HitResult.Type.MISS;
	}
}
