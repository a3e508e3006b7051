/*
 * Handles a client's empty request for a fresh mission snapshot. It answers through
 * ChampionsMissionNetwork.sendSnapshot at most once per 10 level game-time ticks per player, and
 * clear removes a player's entry from the shared cooldown map.
 */
package com.dragonminez.champions.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class MissionSyncRequestC2S {
    private static final int COOLDOWN_TICKS = 10;
    /**
     * Keyed by player UUID and shared by every handler call; an entry stays until clear removes
     * it.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();
    public MissionSyncRequestC2S() {}
    public MissionSyncRequestC2S(FriendlyByteBuf ignored) {}
    public static void encode(MissionSyncRequestC2S ignored, FriendlyByteBuf buffer) {}

    public static void handle(MissionSyncRequestC2S ignored, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (player == null) return;
            // With the last request at tick 100, a request at 105 is dropped and one at 110 is
            // answered.
            long tick = player.m_9236_().m_46467_();
            long last = LAST_REQUEST.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
            // Long.MIN_VALUE marks that no earlier request was seen, so a player's first request
            // always passes.
            if (last != Long.MIN_VALUE && tick - last < COOLDOWN_TICKS) return;
            LAST_REQUEST.put(player.m_20148_(), tick);
            ChampionsMissionNetwork.sendSnapshot(player);
        });
        context.get().setPacketHandled(true);
    }

    public static void clear(UUID playerId) { if (playerId != null) LAST_REQUEST.remove(playerId); }
}
