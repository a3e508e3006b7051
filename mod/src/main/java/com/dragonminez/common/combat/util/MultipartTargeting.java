package com.dragonminez.common.combat.util;

import com.dragonminez.common.combat.logic.player.TargetHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Targets in an area where a big body may only reach in with one of its parts. */
public final class MultipartTargeting {

	private MultipartTargeting() {
	}

	/**
	 * Living entities whose body or any part lies in {@code area}: each part counts as its body,
	 * and each body is listed once, in the order first found.
	 */
	public static List<LivingEntity> collectTargets(Level level, AABB area) {
		if (level == null || area == null) return List.of();
		Set<LivingEntity> found = new LinkedHashSet<>();
		for (Entity entity : level.m_6443_(Entity.class, area, e -> true)) {
			if (TargetHelper.resolveHittable(entity) instanceof LivingEntity living && living.m_6084_()) {
				found.add(living);
			}
		}
		return new ArrayList<>(found);
	}
}
