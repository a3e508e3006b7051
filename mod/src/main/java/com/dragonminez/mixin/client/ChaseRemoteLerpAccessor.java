/*
 * Exposes LivingEntity's lerpX, lerpY, lerpZ and lerpSteps fields through generated getters, for
 * code that reads an entity's pending interpolation target.
 */
package com.dragonminez.mixin.client;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface ChaseRemoteLerpAccessor {

	@Accessor("lerpX")
	double dragonminez$chaseLerpX();

	@Accessor("lerpY")
	double dragonminez$chaseLerpY();

	@Accessor("lerpZ")
	double dragonminez$chaseLerpZ();

	@Accessor("lerpSteps")
	int dragonminez$chaseLerpSteps();
}
