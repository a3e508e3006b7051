package com.dragonminez.common.network.S2C;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestParser;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server's quest registry for the client: every saga with its quests inline, then the quests
 * that stand outside a saga (side quests) by key. Each part goes as one JSON string.
 */
public class SyncQuestRegistryS2C {
    /** Largest JSON string of each part. */
    private static final int JSON_CAP = 1_048_576;

    private final Map<String, Saga> sagas;
    private final Map<String, Quest> quests;

    public SyncQuestRegistryS2C(Map<String, Saga> sagas, Map<String, Quest> quests) {
        this.sagas = sagas == null ? Map.of() : sagas;
        this.quests = quests == null ? Map.of() : quests;
    }

    /** Reads what {@link #encode} wrote; a malformed entry fails decoding. */
    public SyncQuestRegistryS2C(FriendlyByteBuf buf) {
        JsonObject sagaJson = JsonParser.parseString(buf.m_130136_(JSON_CAP)).getAsJsonObject();
        JsonObject questJson = JsonParser.parseString(buf.m_130136_(JSON_CAP)).getAsJsonObject();
        Map<String, Saga> readSagas = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : sagaJson.entrySet()) {
            readSagas.put(entry.getKey(), QuestParser.parseSaga(entry.getValue().getAsJsonObject()));
        }
        Map<String, Quest> readQuests = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : questJson.entrySet()) {
            readQuests.put(entry.getKey(), QuestParser.parseQuest(entry.getValue().getAsJsonObject()));
        }
        this.sagas = readSagas;
        this.quests = readQuests;
    }

    /**
     * Sagas first, then the quests outside a saga. Saga quests are not sent twice: the client
     * keys them from their saga.
     */
    public void encode(FriendlyByteBuf buf) {
        JsonObject sagaJson = new JsonObject();
        for (Map.Entry<String, Saga> entry : sagas.entrySet()) {
            if (entry.getValue() != null) sagaJson.add(entry.getKey(), QuestParser.toJson(entry.getValue()));
        }
        JsonObject questJson = new JsonObject();
        for (Map.Entry<String, Quest> entry : quests.entrySet()) {
            Quest quest = entry.getValue();
            if (quest != null && !quest.isSagaQuest()) questJson.add(entry.getKey(), QuestParser.toJson(quest));
        }
        buf.m_130072_(sagaJson.toString(), JSON_CAP);
        buf.m_130072_(questJson.toString(), JSON_CAP);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QuestRegistry.setClientData(sagas, quests))
        );
        ctx.get().setPacketHandled(true);
    }
}
