/*
 * Stops each serverbound player-movement packet at the start of the vanilla handler and lets
 * VooGuarda decide whether it is dropped. The guard runs only when the shadowed player is set and
 * its f_8924_ check passes. It reads the packet's three coordinates and whether the shadowed
 * f_9766_ vector is present. A true answer cancels the rest of handleMovePlayer.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.voo.VooGuarda;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class FlightMoveGuardMixin {

	@Shadow public ServerPlayer f_9743_;
	@Shadow private Vec3 f_9766_;

	@Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
	private void champions$flightMoveGuard(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
		// Only act once the packet is being handled on the server thread
		if (this.f_9743_ == null || !this.f_9743_.f_8924_.m_18695_()) {
			return;
		}
		// Each coordinate read passes NaN as its argument, and whatever comes back goes to aoMover
		// unchanged.
		double x = packet.m_134129_(Double.NaN);
		double y = packet.m_134140_(Double.NaN);
		double z = packet.m_134146_(Double.NaN);
		if (VooGuarda.aoMover(this.f_9743_, x, y, z, this.f_9766_ != null)) {
			ci.cancel();
		}
	}
}
