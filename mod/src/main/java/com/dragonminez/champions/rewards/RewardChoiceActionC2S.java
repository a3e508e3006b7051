/*
 * Carries a client's reward-choice intent, either asking for a choice or selecting an option, to
 * the server. The compact constructor rejects out-of-range fields, so decoding malformed bytes
 * throws. handle rate-limits per player and hands valid packets to RewardChoiceService on the
 * server work queue.
 */
package com.dragonminez.champions.rewards;

import com.dragonminez.common.network.PacketRateLimiter;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RewardChoiceActionC2S(Action action, String characterToken, String definitionId,
                                    String receipt, String optionId, long requestId) {
    public enum Action { REQUEST, SELECT }

    public RewardChoiceActionC2S {
        // The token and receipt are capped at 36 characters, the length of a UUID string. Ids are
        // capped at 128 characters, and the request id must not be negative.
        if (action == null || characterToken == null || characterToken.length() > 36
                || definitionId == null || definitionId.length() > 128
                || receipt == null || receipt.length() > 36
                || optionId == null || optionId.length() > 128 || requestId < 0) {
            throw new IllegalArgumentException("Invalid choice intent");
        }
        // Only SELECT needs both ids to match the namespace:path form. A REQUEST may carry other
        // strings within the length caps.
        if (action == Action.SELECT && (!RewardChoiceData.validId(definitionId) || !RewardChoiceData.validId(optionId))) {
            throw new IllegalArgumentException("Invalid choice/option id");
        }
    }

    public RewardChoiceActionC2S(FriendlyByteBuf buffer) {
        // Fields are read in the order encode writes them, with the same length caps, and the
        // result goes through the validating constructor.
        this(buffer.m_130066_(Action.class), buffer.m_130136_(36), buffer.m_130136_(128),
             buffer.m_130136_(36), buffer.m_130136_(128), buffer.m_130258_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130072_(characterToken, 36);
        buffer.m_130072_(definitionId, 128);
        buffer.m_130072_(receipt, 36);
        buffer.m_130072_(optionId, 128);
        buffer.m_130103_(requestId);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Passes a 100 ms interval in nanoseconds under the "rewardChoice" key. Work is queued
        // only when the limiter allows it and a sender exists.
        if (player != null && PacketRateLimiter.allow(player.m_20148_(), "rewardChoice", System.nanoTime(), 100_000_000L)) {
            context.enqueueWork(() -> RewardChoiceService.receive(player, this));
        }
        // The packet is marked handled even when it is dropped.
        context.setPacketHandled(true);
    }
}
