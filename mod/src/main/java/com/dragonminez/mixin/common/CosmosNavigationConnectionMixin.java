/*
 * While CosmosNavigationService reports the player active, movement packets are consumed at the
 * head of their handlers. Player packets apply only their rotation; vehicle packets are dropped.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmos.CosmosNavigationService;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class CosmosNavigationConnectionMixin {

	@Shadow
	public ServerPlayer f_9743_;

	@Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
	private void champions$player(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
		// The injection runs before vanilla's thread check. On the network thread this returns so
		// vanilla can reschedule the packet, and the test runs again on the server thread.
		if (!this.f_9743_.f_8924_.m_18695_() || !CosmosNavigationService.active(this.f_9743_)) {
			return;
		}
		// A packet without rotation falls back to the player's current yaw and pitch.
		float yaw = packet.m_134131_(this.f_9743_.m_146908_());
		float pitch = packet.m_134142_(this.f_9743_.m_146909_());
		if (Float.isFinite(yaw) && Float.isFinite(pitch)) {
			// Only the rotation is applied; the packet's position is ignored while navigating.
			this.f_9743_.m_146922_(yaw);
			// Pitch is clamped to the vertical range, so 120 becomes 90.
			this.f_9743_.m_146926_(Math.max(-90.0F, Math.min(90.0F, pitch)));
		}
		ci.cancel();
	}

	@Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
	private void champions$vehicle(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
		// Vehicle moves are discarded outright while navigating.
		if (this.f_9743_.f_8924_.m_18695_() && CosmosNavigationService.active(this.f_9743_)) {
			ci.cancel();
		}
	}
}
