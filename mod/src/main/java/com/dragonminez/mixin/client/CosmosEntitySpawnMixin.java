/*
 * Passes each entity the client level adds through CosmosEntityProjection.project. The hook runs
 * at RETURN, after the vanilla addEntity body has finished.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosEntityProjection;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class CosmosEntitySpawnMixin {

	@Inject(method = "addEntity", at = @At("RETURN"))
	private void champions$projectSpawn(int entityId, Entity entity, CallbackInfo ci) {
		CosmosEntityProjection.project(entity);
	}
}
