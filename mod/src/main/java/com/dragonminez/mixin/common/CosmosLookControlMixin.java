/*
 * Makes mobs aim at the target's position as computed by CosmosEntityGeometry.nearestPosition from
 * the mob, not at its raw position.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LookControl.class)
public abstract class CosmosLookControlMixin {

	@Shadow
	@Final
	protected Mob f_24937_;

	@Inject(method = "setLookAt(Lnet/minecraft/world/entity/Entity;FF)V", at = @At("HEAD"), cancellable = true)
	private void champions$lookAcrossSeam(Entity target, float maxYaw, float maxPitch, CallbackInfo ci) {
		Vec3 from = CosmosEntityGeometry.nearestPosition(this.f_24937_, target);
		// When both positions are equal, the vanilla entity overload runs unchanged.
		if (from.equals(target.m_20182_())) {
			return;
		}
		((LookControl) (Object) this).m_24950_(
				from.f_82479_, from.f_82480_ + target.m_20192_(), from.f_82481_, maxYaw, maxPitch);
		ci.cancel();
	}
}
