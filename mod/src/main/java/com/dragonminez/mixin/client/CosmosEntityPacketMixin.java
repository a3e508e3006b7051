/*
 * Redirects the lerpTo call in both the move and teleport packet handlers, so the target position
 * first goes through CosmosEntityProjection.position. Rotation, step count and the teleport flag
 * pass through unchanged, and the entity lerps toward the returned position.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosEntityProjection;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientPacketListener.class)
public abstract class CosmosEntityPacketMixin {

	@Redirect(method = {"handleMoveEntity", "handleTeleportEntity"}, at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/Entity;lerpTo(DDDFFIZ)V"))
	private void champions$nearestImage(Entity entity, double x, double y, double z, float yaw, float pitch,
			int steps, boolean teleport) {
		Vec3 nearest = CosmosEntityProjection.position(new Vec3(x, y, z));
		entity.m_6453_(nearest.f_82479_, nearest.f_82480_, nearest.f_82481_, yaw, pitch, steps, teleport);
	}
}
