/*
 * Spends pending attribute points to raise one stat by a requested amount. handle() rejects
 * unknown stat ids, amounts of zero or less, and players without a character. It prices the step
 * from the current value to the current value plus the amount, using exact BigInteger arithmetic.
 * Only when the pending points cover that price does it deduct them, add the amount and publish
 * the new state.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.server.events.players.StatsEvents;

import java.math.BigInteger;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * An upgrade bought on the attributes page: the attribute id and how many points. The server buys
 * them when the pending attribute points cover the cost, then sends the new state.
 */
public class UpgradeStatC2S {
    /**
     * The same length limit is passed to the string write and the string read, so both sides agree
     * on the stat id.
     */
    private static final int STAT_CAP = 8;

    private final String stat;
    private final int amount;

    public UpgradeStatC2S(String stat, int amount) {
        this.stat = stat == null ? "" : stat;
        this.amount = amount;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(UpgradeStatC2S msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.stat, STAT_CAP);
        buf.m_130130_(msg.amount);
    }

    public static UpgradeStatC2S decode(FriendlyByteBuf buf) {
        return new UpgradeStatC2S(buf.m_130136_(STAT_CAP), buf.m_130242_());
    }

    public static void handle(UpgradeStatC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || Stats.indexOf(msg.stat) < 0 || msg.amount <= 0) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
            BigInteger current = data.getStats().getStatExact(msg.stat);
            // The price covers the range between the two values. For example, current 10 and
            // amount 5 price the move from 10 to 15.
            BigInteger cost = data.calculateRecursiveCostExact(current.add(BigInteger.valueOf(msg.amount)), current);
            BigInteger pending = data.getResources().getPendingAttributePointsExact();
            // When there are too few points, nothing changes and the client gets no answer.
            if (pending.compareTo(cost) < 0) return;
            data.getResources().setPendingAttributePointsExact(pending.subtract(cost));
            data.getStats().addStatExact(msg.stat, BigInteger.valueOf(msg.amount));
            StatsEvents.publishCurrentState(player, data);
        });
        ctx.get().setPacketHandled(true);
    }
}
