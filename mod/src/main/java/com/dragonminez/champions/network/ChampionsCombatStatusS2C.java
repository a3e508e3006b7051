/*
 * Carries the server's Flow and grab cooldown deadlines and active flags to the client. encode
 * writes the server time first and clamps both deadlines against it. The buffer constructor reads
 * the five fields back in the same order, and handle queues the message for
 * ChampionsCombatClientState.acceptStatus.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCombatClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Flow and grab cooldown deadlines and activity flags, stamped with the server game time. */
public record ChampionsCombatStatusS2C(
        long serverGameTime,
        long flowCooldownEnds,
        long grabCooldownEnds,
        boolean flowActive,
        boolean grabActive
) {
    /**
     * 20 × 60 × 10 = 12000 ticks, the furthest a written deadline may sit past the stamped time.
     */
    private static final long MAX_COOLDOWN_TICKS = 20L * 60L * 10L;

    public ChampionsCombatStatusS2C(FriendlyByteBuf buffer) {
        this(
                buffer.m_130258_(),
                buffer.m_130258_(),
                buffer.m_130258_(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    public static void encode(ChampionsCombatStatusS2C message, FriendlyByteBuf buffer) {
        // A negative time is written as 0, so the clamping below always has a non-negative base.
        long now = Math.max(0L, message.serverGameTime);
        buffer.m_130103_(now);
        buffer.m_130103_(clampDeadline(message.flowCooldownEnds, now));
        buffer.m_130103_(clampDeadline(message.grabCooldownEnds, now));
        buffer.writeBoolean(message.flowActive);
        buffer.writeBoolean(message.grabActive);
    }

    /**
     * Caps a deadline at now + 12000 and floors it at 0. With now = 500, a deadline of 20000
     * becomes 12500 and -3 becomes 0.
     */
    private static long clampDeadline(long deadline, long now) {
        return Math.max(0L, Math.min(now + MAX_COOLDOWN_TICKS, deadline));
    }

    public static void handle(ChampionsCombatStatusS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The client state update runs through enqueueWork rather than directly in the packet
        // callback.
        context.enqueueWork(() -> ChampionsCombatClientState.acceptStatus(message));
        context.setPacketHandled(true);
    }
}
