/*
 * Game test that pushes the complete quest registry through SyncQuestRegistryS2C and checks that
 * nothing is lost on the wire. It encodes every saga and quest into one buffer and reads back the
 * two JSON strings. objectives() then compares each gt_saga, daima_saga and gt_/daima_ sidequest
 * objective, index by index, with the native quest held by QuestRegistry. It then decodes the same
 * bytes from the start, requires the decoder to consume all of them, and writes a JSON summary of
 * sizes and counts under campaign-probes. The buffer is owned by the test and released in finally.
 */
package com.dragonminez.common.quest;

import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.SparObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The namespace matches templateNamespace on the test, and with the class prefix turned off the
 * template is looked up as plain empty.
 */
@GameTestHolder("dragonminez_campaign_wire")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CampaignRegistryWireGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(CampaignRegistryWireGameTests.class);
    }

    @GameTest(templateNamespace = "dragonminez_campaign_wire", template = "empty")
    public static void completeNativeRegistryPacketFitsAndRetainsEveryNewObjective(GameTestHelper h)
            throws Exception {
        // Heap buffer created per run; the finally block releases it even when an assertion or the
        // file write throws.
        FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer());
        try {
            new SyncQuestRegistryS2C(QuestRegistry.getAllSagas(), QuestRegistry.getAllQuests()).encode(packet);
            // Captured before the reads below, which advance the reader index and shrink
            // readableBytes.
            int encodedBytes = packet.readableBytes();
            // The sagas JSON is read first and the standalone sidequests second; swapping the
            // reads would look for saga ids in the wrong payload. Each read is capped at
            // 1,048,576, the limit also recorded as nativeStringLimit.
            String sagaTransport = packet.m_130136_(1_048_576);
            String sidequestTransport = packet.m_130136_(1_048_576);

            JsonObject sagas = JsonParser.parseString(sagaTransport).getAsJsonObject();
            JsonObject sidequests = JsonParser.parseString(sidequestTransport).getAsJsonObject();
            int sagaQuests = 0;
            int sparObjectives = 0;
            int waveObjectives = 0;
            // Expected sizes are 46 for gt_saga and 17 for daima_saga, 63 in all, which the total
            // check after the sidequest loop repeats.
            for (String sagaId : List.of("gt_saga", "daima_saga")) {
                JsonArray quests = sagas.getAsJsonObject(sagaId).getAsJsonArray("quests");
                h.m_246336_(quests.size() == (sagaId.equals("gt_saga") ? 46 : 17),
                        "Missing campaign in actual registry wire");
                for (JsonElement element : quests) {
                    JsonObject wireQuest = element.getAsJsonObject();
                    // Wire ids are numbers; the native key joins them to the saga id, so quest 5
                    // of gt_saga is looked up as gt_saga:5.
                    Quest nativeQuest = QuestRegistry.getQuest(sagaId + ":" + wireQuest.get("id").getAsInt());
                    int[] objectiveCounts = objectives(h, nativeQuest, wireQuest);
                    sparObjectives += objectiveCounts[0];
                    waveObjectives += objectiveCounts[1];
                    sagaQuests++;
                }
            }

            int newSidequests = 0;
            for (Map.Entry<String, JsonElement> entry : sidequests.entrySet()) {
                // Only gt_ and daima_ sidequests are checked and counted; any other key in the
                // payload is skipped and does not change the expected total of 14.
                if (!entry.getKey().startsWith("gt_") && !entry.getKey().startsWith("daima_")) {
                    continue;
                }
                Quest nativeQuest = QuestRegistry.getQuest(entry.getKey());
                int[] objectiveCounts = objectives(h, nativeQuest, entry.getValue().getAsJsonObject());
                sparObjectives += objectiveCounts[0];
                waveObjectives += objectiveCounts[1];
                newSidequests++;
            }
            // Besides the exact counts, at least one spar and one waves objective must have
            // crossed the wire, so the wave comparison in objectives() was exercised.
            h.m_246336_(sagaQuests == 63 && newSidequests == 14 && sparObjectives > 0 && waveObjectives > 0,
                    "New registry payload coverage changed");

            // Rewinds to the start and decodes the exact bytes just encoded; any readable byte
            // left afterwards means the decoder reads less than the encoder writes.
            packet.readerIndex(0);
            new SyncQuestRegistryS2C(packet);
            h.m_246336_(packet.readableBytes() == 0, "Registry decoder left unread packet bytes");

            // Summary of the run's sizes and counts; clientHandlerExecuted and tpPaid are written
            // as constant false.
            JsonObject evidence = new JsonObject();
            evidence.addProperty("encodedBytes", encodedBytes);
            evidence.addProperty("sagasChars", sagaTransport.length());
            evidence.addProperty("standaloneChars", sidequestTransport.length());
            evidence.addProperty("nativeStringLimit", 1_048_576);
            evidence.addProperty("campaignMissions", sagaQuests);
            evidence.addProperty("newSidequests", newSidequests);
            evidence.addProperty("sparObjectives", sparObjectives);
            evidence.addProperty("wavesObjectives", waveObjectives);
            evidence.addProperty("clientHandlerExecuted", false);
            evidence.addProperty("tpPaid", false);
            Path evidencePath = h.m_177100_().m_7654_().m_129843_(LevelResource.f_78182_)
                    .resolve("campaign-probes/registry-wire.json");
            // Creates campaign-probes first so writeString does not fail on a missing folder; an
            // existing file is overwritten.
            Files.createDirectories(evidencePath.getParent());
            Files.writeString(evidencePath, new GsonBuilder().setPrettyPrinting().create().toJson(evidence));
            h.m_177412_();
        } finally {
            packet.release();
        }
    }

    /**
     * Compares one wire quest with its native counterpart and returns the spar and waves counts of
     * its objectives at indexes 0 and 1, as the callers read them. Objectives are matched by
     * position, so the wire must keep their order as well as their number.
     */
    private static int[] objectives(GameTestHelper h, Quest nativeQuest, JsonObject wireQuest) {
        // Checked before getObjectives() is called on the native quest below.
        h.m_246336_(nativeQuest != null, "Unknown new quest in registry wire");
        JsonArray wireObjectives = wireQuest.getAsJsonArray("objectives");
        h.m_246336_(wireObjectives.size() == nativeQuest.getObjectives().size(),
                "Wire discarded a new objective");
        int spar = 0;
        int waves = 0;
        for (int index = 0; index < wireObjectives.size(); index++) {
            // The wire JSON is parsed back into an objective, whose class and required amount must
            // equal the native ones at the same index.
            QuestObjective decoded = QuestParser.parseObjective(wireObjectives.get(index).getAsJsonObject());
            QuestObjective nativeObjective = nativeQuest.getObjectives().get(index);
            h.m_246336_(decoded != null && decoded.getClass() == nativeObjective.getClass()
                    && decoded.getRequired() == nativeObjective.getRequired(),
                    "Wire changed objective type/count");
            // Kill encounters must keep every stat, AI tier and transformation setting;
            // Objects.equals treats two null transform values as equal, so an encounter without
            // transformation still matches.
            if (decoded instanceof KillObjective decodedKill && nativeObjective instanceof KillObjective nativeKill) {
                h.m_246336_(decodedKill.getEntityId().equals(nativeKill.getEntityId())
                        && decodedKill.getCount() == nativeKill.getCount()
                        && decodedKill.getSpawnMode() == nativeKill.getSpawnMode()
                        && decodedKill.getCountMode() == nativeKill.getCountMode()
                        && decodedKill.getHealth() == nativeKill.getHealth()
                        && decodedKill.getMeleeDamage() == nativeKill.getMeleeDamage()
                        && decodedKill.getKiDamage() == nativeKill.getKiDamage()
                        && decodedKill.getTextureVariant() == nativeKill.getTextureVariant()
                        && decodedKill.getAiTier() == nativeKill.getAiTier()
                        && decodedKill.isCanTransform() == nativeKill.isCanTransform()
                        && Objects.equals(decodedKill.getTransformHealth(), nativeKill.getTransformHealth())
                        && Objects.equals(decodedKill.getTransformMeleeDamage(), nativeKill.getTransformMeleeDamage())
                        && Objects.equals(decodedKill.getTransformKiDamage(), nativeKill.getTransformKiDamage())
                        && Objects.equals(decodedKill.getTransformHealthMultiplier(), nativeKill.getTransformHealthMultiplier())
                        && Objects.equals(decodedKill.getTransformMeleeMultiplier(), nativeKill.getTransformMeleeMultiplier())
                        && Objects.equals(decodedKill.getTransformKiMultiplier(), nativeKill.getTransformKiMultiplier())
                        && Objects.equals(decodedKill.getTransformTriggerPercent(), nativeKill.getTransformTriggerPercent()),
                        "Wire changed encounter attributes, AI or transformation phases");
            }
            // Wave objectives must keep population, delay and combat fields; transformation values
            // beyond isCanTransform are not compared here.
            if (decoded instanceof SurviveWavesObjective decodedWaves
                    && nativeObjective instanceof SurviveWavesObjective nativeWaves) {
                h.m_246336_(decodedWaves.getEntityId().equals(nativeWaves.getEntityId())
                        && decodedWaves.getWaves() == nativeWaves.getWaves()
                        && decodedWaves.getMobsPerWave() == nativeWaves.getMobsPerWave()
                        && decodedWaves.getWaveDelaySeconds() == nativeWaves.getWaveDelaySeconds()
                        && decodedWaves.getHealth() == nativeWaves.getHealth()
                        && decodedWaves.getMeleeDamage() == nativeWaves.getMeleeDamage()
                        && decodedWaves.getKiDamage() == nativeWaves.getKiDamage()
                        && decodedWaves.getTextureVariant() == nativeWaves.getTextureVariant()
                        && decodedWaves.getAiTier() == nativeWaves.getAiTier()
                        && decodedWaves.isCanTransform() == nativeWaves.isCanTransform(),
                        "Wire changed wave population, timing or combat fields");
            }
            // Counted on the decoded side; spar objectives get no field comparison beyond class
            // and required.
            if (decoded instanceof SparObjective) {
                spar++;
            }
            if (decoded instanceof SurviveWavesObjective) {
                waves++;
            }
        }
        return new int[]{spar, waves};
    }
}
