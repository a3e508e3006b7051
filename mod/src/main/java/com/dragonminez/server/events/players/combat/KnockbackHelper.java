package com.dragonminez.server.events.players.combat;

import com.dragonminez.champions.transformation.TransformacaoCinematicService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The one way the mod's fighting code pushes a body: sets its motion and makes sure clients see it. */
public final class KnockbackHelper {
	private KnockbackHelper() {}

	/**
	 * Replaces the entity's motion with the given velocity (callers that want to add to the
	 * current motion pass the sum). A non-finite velocity is ignored. A player whose motion
	 * actually changes has a transformation charge or scene interrupted first; the interruption
	 * never touches motion, so the new velocity stays in place. The hurt flag makes the server
	 * send the new motion to the clients, players included.
	 */
	public static void apply(Entity entity, Vec3 velocity) {
		if (entity == null || velocity == null) return;
		if (!Double.isFinite(velocity.f_82479_) || !Double.isFinite(velocity.f_82480_)
				|| !Double.isFinite(velocity.f_82481_)) return;
		if (entity instanceof LivingEntity living) {
			TransformacaoCinematicService.knockbackApplied(living, velocity);
		}
		entity.m_20256_(velocity);
		entity.f_19812_ = true;
		entity.f_19864_ = true;
	}
}
