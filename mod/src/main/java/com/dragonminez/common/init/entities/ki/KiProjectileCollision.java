/*
 * Finds what a ki projectile hits in one move. A block raycast from the projectile's box center is
 * run first, and where it hits, the path is cut short there. Each nearby entity's box, grown by
 * the projectile's half-size, is then clipped against that shorter path, and the nearest contact
 * is chosen. Contact points are box centers, so moveBottomToContactCenter lowers the point by half
 * the height when placing the projectile.
 */
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.linhagem.LinhagemServico;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class KiProjectileCollision {
	private static final double EPSILON = 1.0E-7;

	private KiProjectileCollision() {
	}

	static HitResult findHit(AbstractKiProjectile projectile, Vec3 movement, Predicate<Entity> canHit) {
		AABB projectileBox = projectile.m_20191_();
		Vec3 startCenter = projectileBox.m_82399_();
		Vec3 intendedEnd = startCenter.m_82549_(movement);

		BlockHitResult blockHit = projectile.m_9236_().m_45547_(new ClipContext(
				startCenter,
				intendedEnd,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				projectile
		));
		// Ending the entity path at the block hit means entities behind a wall are never reported.
		Vec3 entityEnd = blockHit.m_6662_() == HitResult.Type.MISS ? intendedEnd : blockHit.m_82450_();

		// The swept box is padded by EPSILON so targets that only touch its edge still count as
		// candidates.
		AABB broadPhase = projectileBox.m_82369_(movement).m_82400_(EPSILON);
		double halfWidth = projectile.m_20205_() * 0.5D;
		double halfHeight = projectile.m_20206_() * 0.5D;
		EntityHitResult entityHit = null;
		double nearestDistance = startCenter.m_82557_(entityEnd);

		for (Entity target : projectile.m_9236_().m_6249_(projectile, broadPhase, canHit)) {
			if (LinhagemServico.atravessa(projectile, target)) continue;
			Optional<Vec3> contact = clipExpandedTarget(
					CosmosEntityGeometry.nearestBox(projectile, target),
					startCenter,
					entityEnd,
					halfWidth,
					halfHeight
			);
			if (contact.isEmpty()) continue;

			// Squared distances are only compared with each other, so no square root is needed.
			double distance = startCenter.m_82557_(contact.get());
			if (entityHit == null || distance < nearestDistance) {
				nearestDistance = distance;
				entityHit = new EntityHitResult(target, contact.get());
			}
		}

		// An entity contact takes priority over the block hit, since it already lies no farther
		// along the path than that block.
		return entityHit != null ? entityHit : blockHit;
	}

	static Optional<Vec3> clipExpandedTarget(AABB targetBox, Vec3 startCenter, Vec3 endCenter,
			double projectileHalfWidth, double projectileHalfHeight) {
		// Growing the target by the projectile's half-extents lets the projectile be traced as a
		// single point at its center. Negative sizes are clamped to zero.
		AABB expanded = targetBox.m_82377_(
				Math.max(0.0D, projectileHalfWidth),
				Math.max(0.0D, projectileHalfHeight),
				Math.max(0.0D, projectileHalfWidth)
		);
		// A center that already starts inside the grown box counts as contact at distance zero, so
		// an overlapping target wins over any other.
		if (expanded.m_82390_(startCenter)) {
			return Optional.of(startCenter);
		}
		return expanded.m_82371_(startCenter, endCenter);
	}

	static void moveBottomToContactCenter(AbstractKiProjectile projectile, Vec3 center) {
		projectile.m_6034_(center.f_82479_, center.f_82480_ - projectile.m_20206_() * 0.5D, center.f_82481_);
	}
}
