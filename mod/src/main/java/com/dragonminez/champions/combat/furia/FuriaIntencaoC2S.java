/*
 * Carries the client's fury intent as a single boolean, which encode and decode write and read in
 * the same one-field layout. handle queues its work through the network context and drops the
 * message when there is no sender or ToggleThrottle refuses it. Otherwise it passes the intent to
 * FuriaService.intencao for the player that FusionControls.combat returns, which may differ from
 * the sender.
 */
package com.dragonminez.champions.combat.furia;

import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.network.C2S.guard.ToggleThrottle;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FuriaIntencaoC2S(boolean quer) {
    public static void encode(FuriaIntencaoC2S msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.quer);
    }

    public static FuriaIntencaoC2S decode(FriendlyByteBuf buf) {
        return new FuriaIntencaoC2S(buf.readBoolean());
    }

    public static void handle(FuriaIntencaoC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer quem = ctx.get().getSender();
            if (quem == null) {
                return;
            } else if (!ToggleThrottle.allow(quem, "FuriaIntencaoC2S", 16, 8.0D)) {
                return;
            } else {
                ServerPlayer alvo = FusionControls.combat(quem);
                if (alvo == null) {
                    return;
                } else {
                    FuriaService.intencao(alvo, msg.quer());
                }
            }
        });
        // The packet is marked handled as soon as the work is queued, even when the queued checks
        // later drop it.
        ctx.get().setPacketHandled(true);
    }
}
