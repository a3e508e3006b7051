/*
 * Sends a battle meter point value to the client, where ChampionsBattleMeterHud.accept receives it
 * on the main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsBattleMeterHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsBattleMeterS2C(int points) {
    /**
     * Clamps to 0–500 on every construction path, decoding included, so 620 becomes 500 and -3
     * becomes 0.
     */
    public ChampionsBattleMeterS2C {
        points = Math.max(0, Math.min(500, points));
    }

    public ChampionsBattleMeterS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(points);
    }

    public static void handle(ChampionsBattleMeterS2C message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ChampionsBattleMeterHud.accept(message.points));
        context.get().setPacketHandled(true);
    }
}
