/*
 * Alters how the server decides which players track an entity. The redirect replaces the
 * player-to-entity position difference used by updatePlayer's range check. A zero vector is
 * returned for scene actors; otherwise the difference comes from CosmosEntityGeometry. The head
 * inject runs first and, while any instance is active, drops players who may not see the entity
 * and skips the rest of updatePlayer.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class ChunkMapTrackedEntityMixin {

	@Shadow @Final Entity f_140472_;

	@Shadow
	public abstract void m_140485_(ServerPlayer pPlayer);

	@Redirect(method = "updatePlayer", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/phys/Vec3;subtract(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"
	))
	private Vec3 champions$periodicTracking(Vec3 position, Vec3 trackedEntityPosition, ServerPlayer player) {
		if (DuelCinematicService.tracksSceneActor(player, this.f_140472_)) {
			// A zero delta keeps scene actors in tracking range regardless of distance.
			return Vec3.f_82478_;
		}
		// The delta is rebuilt from the entity and player rather than from the raw positions.
		return CosmosEntityGeometry.delta(this.f_140472_, player);
	}

	@Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
	private void champions$filterTracking(ServerPlayer player, CallbackInfo ci) {
		// With no active instance, visibility filtering is skipped and vanilla tracking proceeds.
		if (!ChampionsInstanceContext.anyActiveInstance()) {
			return;
		}
		if (!ChampionsInstanceService.canSee(player, this.f_140472_)) {
			// Calling the shadowed m_140485_ before cancelling removes a player who was already
			// tracking the entity, not just blocks new tracking.
			this.m_140485_(player);
			ci.cancel();
		}
	}
}
