/*
 * Blocks chat from players that EntradaService.bloqueiaChat flags, at two points: every handler
 * method that invokes filterTextPacket, just before that call, and the head of
 * broadcastChatMessage. Both hooks call the shadowed m_215251_ before cancelling. Priority 500
 * applies these injections ahead of default-priority mixins, and require = 1 makes a missing
 * target a load error.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.entrada.EntradaService;

import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, priority = 500)
public abstract class EntradaChatConnectionMixin {

	@Shadow
	public ServerPlayer f_9743_;

	@Shadow
	protected abstract void m_215251_();

	/**
	 * The wildcard method matches any handler containing the filterTextPacket call, so several
	 * chat paths share one hook.
	 */
	@Inject(
			method = "*",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;filterTextPacket(Ljava/lang/String;)Ljava/util/concurrent/CompletableFuture;"),
			cancellable = true,
			require = 1
	)
	private void champions$consumeHallChat(CallbackInfo ci) {
		if (EntradaService.bloqueiaChat(this.f_9743_.m_20148_())) {
			this.m_215251_();
			ci.cancel();
		}
	}

	@Inject(method = "broadcastChatMessage", at = @At("HEAD"), cancellable = true, require = 1)
	private void champions$guardHallBroadcast(PlayerChatMessage message, CallbackInfo ci) {
		if (EntradaService.bloqueiaChat(this.f_9743_.m_20148_())) {
			this.m_215251_();
			ci.cancel();
		}
	}
}
