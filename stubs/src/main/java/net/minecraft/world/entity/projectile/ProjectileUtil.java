// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds which entity a line segment through an area hits first, for aiming and projectiles.
 */
public final class ProjectileUtil {
	private ProjectileUtil() {
	}

	/** The entity in the area whose (inflated) box the segment enters first, within the squared distance. */
	@Nullable
	public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
		Level level = shooter.m_9236_();
		double best = maxDistanceSqr;
		Entity hitEntity = null;
		Vec3 hitPos = null;
		for (Entity e : level.m_6249_(shooter, area, filter)) {
			AABB box = e.m_20191_().m_82400_(e.m_6143_());
			Optional<Vec3> clip = box.m_82371_(from, to);
			if (box.m_82390_(from)) {
				if (best >= 0.0) {
					hitEntity = e;
					hitPos = clip.orElse(from);
					best = 0.0;
				}
			} else if (clip.isPresent()) {
				double d = from.m_82557_(clip.get());
				if (d < best || best == 0.0) {
					// Unlike Forge, no canRiderInteract exception lets an entity on the shooter's
					// own vehicle be hit normally.
					if (e.m_20201_() == shooter.m_20201_()) {
						if (best == 0.0) {
							hitEntity = e;
							hitPos = clip.get();
						}
					} else {
						hitEntity = e;
						hitPos = clip.get();
						best = d;
					}
				}
			}
		}
		return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
	}

	@Nullable
	public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
		double best = Double.MAX_VALUE;
		Entity hit = null;
		for (Entity e : level.m_6249_(projectile, area, filter)) {
			Optional<Vec3> clip = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
			if (clip.isPresent()) {
				double d = from.m_82557_(clip.get());
				if (d < best) {
					hit = e;
					best = d;
				}
			}
		}
		return hit == null ? null : new EntityHitResult(hit);
	}
}
