package com.dragonminez.common.network.S2C;

import com.dragonminez.champions.conversa.cliente.ConversaTela;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Opens the conversation with a quest NPC the player talked to: the quests it offers, those to
 * turn in or deliver to it, those under way that it gave or takes, whether it trains as a master,
 * and its entity id.
 */
public class QuestNPCDialogueS2C {
    private static final int ID_CAP = 128;

    private final String npcId;
    private final List<String> offers;
    private final List<String> deliveries;
    private final List<String> inProgress;
    private final boolean master;
    private final int entityId;

    public QuestNPCDialogueS2C(String npcId, List<String> offers, List<String> deliveries, List<String> inProgress,
            boolean master, int entityId) {
        this.npcId = npcId == null ? "" : npcId;
        this.offers = List.copyOf(offers);
        this.deliveries = List.copyOf(deliveries);
        this.inProgress = List.copyOf(inProgress);
        this.master = master;
        this.entityId = entityId;
    }

    /**
     * What the NPC has for the player: offered are its quests not taken nor finished; to turn in,
     * the taken quests ready to hand in to it or with a delivery owed to it; under way, its other
     * taken quests.
     */
    public static QuestNPCDialogueS2C of(PlayerQuestData data, String npcId, boolean master, int entityId) {
        List<String> offers = new ArrayList<>();
        List<String> deliveries = new ArrayList<>();
        List<String> inProgress = new ArrayList<>();
        for (Map.Entry<String, Quest> entry : QuestRegistry.getAllQuests().entrySet()) {
            String key = entry.getKey();
            Quest quest = entry.getValue();
            boolean giver = npcId.equals(quest.getQuestGiver());
            boolean turnIn = npcId.equals(quest.getTurnIn());
            if (!data.isQuestAccepted(key)) {
                if (giver && !data.isQuestCompleted(key)) offers.add(key);
            } else if (turnIn && QuestService.isTurnInReady(data, key, quest)
                    || QuestService.hasPendingDelivery(data, key, quest, npcId)) {
                deliveries.add(key);
            } else if (giver || turnIn) {
                inProgress.add(key);
            }
        }
        return new QuestNPCDialogueS2C(npcId, offers, deliveries, inProgress, master, entityId);
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(QuestNPCDialogueS2C msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.npcId, ID_CAP);
        for (List<String> ids : List.of(msg.offers, msg.deliveries, msg.inProgress)) {
            buf.m_130130_(ids.size());
            for (String id : ids) buf.m_130072_(id, ID_CAP);
        }
        buf.writeBoolean(msg.master);
        buf.m_130130_(msg.entityId);
    }

    public static QuestNPCDialogueS2C decode(FriendlyByteBuf buf) {
        String npcId = buf.m_130136_(ID_CAP);
        List<List<String>> lists = new ArrayList<>();
        for (int l = 0; l < 3; l++) {
            int count = buf.m_130242_();
            List<String> ids = new ArrayList<>(Math.min(count, 256));
            for (int i = 0; i < count; i++) ids.add(buf.m_130136_(ID_CAP));
            lists.add(ids);
        }
        return new QuestNPCDialogueS2C(npcId, lists.get(0), lists.get(1), lists.get(2), buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(QuestNPCDialogueS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Minecraft.m_91087_().m_91152_(ConversaTela.abrir(msg.npcId, msg.offers, msg.deliveries,
                        msg.inProgress, msg.master, msg.entityId))));
        ctx.get().setPacketHandled(true);
    }
}
