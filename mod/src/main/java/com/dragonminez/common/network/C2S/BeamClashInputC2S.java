package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.combat.ChampionsCinematicService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A press of the clash key during a beam clash. It carries nothing: the server judges the press
 * against its own clock.
 */
public class BeamClashInputC2S {

    public BeamClashInputC2S() {
    }

    public static void encode(BeamClashInputC2S msg, FriendlyByteBuf buf) {
    }

    public static BeamClashInputC2S decode(FriendlyByteBuf buf) {
        return new BeamClashInputC2S();
    }

    public static void handle(BeamClashInputC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_()) return;
            ChampionsCinematicService.handleUltimateClashPress(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
