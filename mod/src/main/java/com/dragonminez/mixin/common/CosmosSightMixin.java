/*
 * Overrides line of sight when geometry places the target away from its actual position.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.common.combat.util.CombatGeometry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class CosmosSightMixin {

	@Inject(method = "hasLineOfSight", at = @At("HEAD"), cancellable = true)
	private void champions$sight(Entity target, CallbackInfoReturnable<Boolean> cir) {
		LivingEntity self = (LivingEntity) (Object) this;
		// If nearestPosition differs from the real position, CombatGeometry decides the result and
		// the vanilla raycast is skipped. Otherwise vanilla runs.
		if (!CosmosEntityGeometry.nearestPosition(self, target).equals(target.m_20182_())) {
			cir.setReturnValue(CombatGeometry.hasLineOfSight(self, target));
		}
	}
}
