/*
 * Checks a player's chat at two points: where a handler is about to filter the text, and at the
 * start of broadcast. At each point, if the player is blocked, it calls m_215251_ and cancels.
 * Both points consult the entry block and the ranked mute.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.ranqueada.servidor.RanqAssistir;

import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Silencia o chat de jogadores bloqueados pela entrada ou mutados na ranqueada: a mensagem é descartada
 *  antes da filtragem de texto e antes do broadcast. */
@Mixin(value = ServerGamePacketListenerImpl.class, priority = 500)
public abstract class EntradaChatConnectionMixin {

    @Shadow public ServerPlayer f_9743_;

    @Shadow protected abstract void m_215251_();

    /**
     * Method "*" matches every handler method that calls filterTextPacket. With require = 1,
     * loading fails if none does.
     */
    @Inject(
            method = "*",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;filterTextPacket(Ljava/lang/String;)Ljava/util/concurrent/CompletableFuture;"),
            cancellable = true,
            require = 1
    )
    private void champions$consumeHallChat(CallbackInfo info) {
        // Either condition silences the player: the entry block, keyed by the player's m_20148_,
        // or the ranked mute. The mute is asked with true here and with false at broadcast.
        if (!EntradaService.bloqueiaChat(f_9743_.m_20148_())
                && !RanqAssistir.chatMudo(f_9743_, true)) return;
        m_215251_();
        info.cancel();
    }

    /**
     * A second guard for messages that reach broadcast without passing the filter call above.
     */
    @Inject(
            method = "broadcastChatMessage",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void champions$guardHallBroadcast(PlayerChatMessage message, CallbackInfo info) {
        if (!EntradaService.bloqueiaChat(f_9743_.m_20148_())
                && !RanqAssistir.chatMudo(f_9743_, false)) return;
        m_215251_();
        info.cancel();
    }
}
