/*
 * Carries a player's quest request to the server, which runs it on the main thread through
 * QuestService and shows the player any refusal the service returns. Start and claim need only the
 * quest key. A turn-in also resolves the quest, reads the player's stats and passes on the NPC id.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A quest action of the player: start a quest, turn it in at an NPC, or claim its rewards. The
 * NPC id names where a turn-in happens (empty otherwise).
 */
public class QuestActionC2S {
    private static final int KEY_CAP = 128;

    public enum ActionType {
        START,
        TURN_IN,
        CLAIM_REWARDS
    }

    private final ActionType action;
    private final String questKey;
    private final String npcId;

    public QuestActionC2S(ActionType action, String questKey, String npcId) {
        // Null fields fall back to START and to empty strings, so encode never meets a null.
        this.action = action == null ? ActionType.START : action;
        this.questKey = questKey == null ? "" : questKey;
        this.npcId = npcId == null ? "" : npcId;
    }

    public static void encode(QuestActionC2S msg, FriendlyByteBuf buf) {
        // The enum goes on the wire by its position, so reordering the ActionType constants
        // changes which action the other side reads.
        buf.m_130068_(msg.action);
        buf.m_130072_(msg.questKey, KEY_CAP);
        buf.m_130072_(msg.npcId, KEY_CAP);
    }

    public static QuestActionC2S decode(FriendlyByteBuf buf) {
        return new QuestActionC2S(buf.m_130066_(ActionType.class), buf.m_130136_(KEY_CAP), buf.m_130136_(KEY_CAP));
    }

    public static void handle(QuestActionC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A request without a quest key does nothing, whatever the action.
            if (player == null || msg.questKey.isEmpty()) return;
            // Each service call answers with why it refused, or null when it went through.
            Component refusal = switch (msg.action) {
                case START -> QuestService.startQuest(player, msg.questKey);
                case TURN_IN -> {
                    // Stats may be null here when the player has none; the value is passed on as
                    // it is.
                    StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                    yield QuestService.turnInQuest(player, player, QuestService.resolveQuest(msg.questKey), stats,
                            msg.npcId);
                }
                // The switch covers every ActionType, so a new constant needs its own case here.
                case CLAIM_REWARDS -> QuestService.claimRewards(player, msg.questKey);
            };
            if (refusal != null) player.m_213846_(refusal);
        });
        ctx.get().setPacketHandled(true);
    }
}
