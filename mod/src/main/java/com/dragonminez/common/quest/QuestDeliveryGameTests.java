/*
 * Game tests for quest DELIVER objectives, from parsing and registry sync through payment, turn-in
 * and reload. Most tests build a Fixture: a fake player who has accepted a quest, with a "popo"
 * quest NPC spawned one block away. They then call QuestService.performDeliveries or turnInQuest
 * through it and check the player's emerald count and stored objective progress. Listeners added
 * to the Forge event bus are removed in finally blocks, so a failed assertion cannot leave a hook
 * active for later calls in the same test.
 */
package com.dragonminez.common.quest;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.data.PartySavedData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_party")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class QuestDeliveryGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) { event.register(QuestDeliveryGameTests.class); }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void classicDefinitionsSurviveRegistrySync(GameTestHelper h) {
        String[] items = {"milk_bucket", "water_bucket", "scute", "emerald"};
        String[] npcs = {"roshi", "karin", "roshi", "popo"};
        int[] counts = {3, 1, 1, 5};
        for (int i = 0; i < items.length; i++) {
            QuestObjective source = QuestParser.parseObjective(JsonParser.parseString(
                    "{\"type\":\"DELIVER\",\"item\":\"minecraft:" + items[i] + "\",\"count\":"
                            + counts[i] + ",\"npcId\":\"" + npcs[i] + "\"}").getAsJsonObject());
            Quest quest = quest(List.of(source), null);
            Saga saga = new Saga("delivery_test", "test", List.of(quest), null);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                new SyncQuestRegistryS2C(Map.of("delivery_test", saga), Map.of()).encode(buffer);
                // The packet body is read back as a single string, capped at 1,048,576 characters,
                // then parsed as JSON keyed by saga id; the first quest of "delivery_test" is the
                // one just encoded.
                JsonObject wire = JsonParser.parseString(buffer.m_130136_(1_048_576)).getAsJsonObject()
                        .getAsJsonObject("delivery_test").getAsJsonArray("quests").get(0).getAsJsonObject();
                QuestObjective copy = QuestParser.parseQuest(wire).getObjectives().get(0);
                h.m_246336_(copy instanceof DeliverObjective && copy.getType() == QuestObjective.ObjectiveType.DELIVER,
                        "Sync dropped DELIVER type");
                DeliverObjective delivery = (DeliverObjective) copy;
                h.m_246336_(delivery.getRequired() == counts[i] && delivery.getNpcId().equals(npcs[i])
                                && delivery.getItemId().equals("minecraft:" + items[i]), "Sync lost delivery fields");
                // A stack holding exactly the required count must not make checkProgress report
                // completion or raise progress above 0, so holding the items is not the same as
                // handing them over.
                h.m_246336_(!delivery.checkProgress(new ItemStack(delivery.getItem(), counts[i]))
                        && delivery.getProgress() == 0, "Possession counted as delivery");
            } finally { buffer.release(); }
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void malformedDeliveryCannotBecomeFreeQuest(GameTestHelper h) {
        // Counts of zero, negative, fractional and one above Integer.MAX_VALUE (2147483648) must
        // each make parsing throw instead of producing an objective that needs nothing.
        for (String count : List.of("0", "-1", "1.5", "2147483648"))
            reject(h, "{\"type\":\"DELIVER\",\"item\":\"minecraft:emerald\",\"npcId\":\"popo\",\"count\":" + count + "}");
        // No NPC key at all must be rejected.
        reject(h, "{\"type\":\"DELIVER\",\"item\":\"minecraft:emerald\"}");
        reject(h, "{\"type\":\"DELIVER\",\"item\":\"minecraft:air\",\"npcId\":\"popo\"}");
        // An item id with no registered item must be rejected, as air is on the line above.
        reject(h, "{\"type\":\"DELIVER\",\"item\":\"missing:delivery_item\",\"npcId\":\"popo\"}");
        // All three key spellings must be read as the NPC, an omitted count must default to 1, and
        // matchesNpc("POPO") passing shows NPC ids are matched without regard to case.
        for (String alias : List.of("npcId", "npc_id", "npc")) {
            DeliverObjective objective = (DeliverObjective) QuestParser.parseObjective(JsonParser.parseString(
                    "{\"type\":\"DELIVER\",\"item\":\"minecraft:emerald\",\"" + alias + "\":\"popo\"}")
                    .getAsJsonObject());
            h.m_246336_(objective.getRequired() == 1 && objective.matchesNpc("POPO"), "NPC alias/default count failed");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void structureThenDeliveryAndReloadCannotRepay(GameTestHelper h) {
        try (Fixture f = new Fixture(h, List.of(new StructureObjective("dragonminez:kamilookout"),
                delivery(5)), null)) {
            // Slot 0 gets 8 emeralds, more than the 5 the delivery at objective index 1 needs.
            f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 8));
            // The structure objective at index 0 is still at 0, so the delivery must not count as
            // pending yet.
            h.m_246336_(!QuestService.hasPendingDelivery(f.pqd(), f.key(), f.quest, "popo"),
                    "Delivery unlocked before structure");
            f.pay();
            h.m_246336_(f.held() == 8 && f.pqd().getObjectiveProgress(f.key(), 1) == 0,
                    "Sequence bypass consumed items");
            // Progress 1 on index 0 stands in for reaching the structure, which unlocks the
            // delivery.
            f.pqd().setObjectiveProgress(f.key(), 0, 1);
            h.m_246336_(QuestService.hasPendingDelivery(f.pqd(), f.key(), f.quest, "popo"),
                    "Structure did not unlock delivery");
            // A null result means the payment went through; 8 - 5 = 3 emeralds remain.
            h.m_246336_(f.pay() == null && f.held() == 3, "Delivery did not consume exactly five");
            CompoundTag saved = f.pqd().serializeNBT();
            PlayerQuestData restored = new PlayerQuestData();
            restored.deserializeNBT(saved);
            h.m_246336_(restored.getObjectiveProgress(f.key(), 0) == 1
                            && restored.getObjectiveProgress(f.key(), 1) == 5,
                    "Reload lost paid delivery or structure progress");
            // The live quest data is overwritten from the snapshot and payment is tried again;
            // delivery progress 5 already meets the required 5, so nothing more may be taken.
            f.pqd().deserializeNBT(saved);
            h.m_246336_(f.pay() == null && f.held() == 3, "Replayed delivery charged again after reload");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void duplicateItemsRequireAggregateInventory(GameTestHelper h) {
        // Two objectives both need emeralds, 3 + 2 = 5 in total, and they are paid as one batch.
        try (Fixture f = new Fixture(h, List.of(delivery(3), delivery(2)), null)) {
            f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 4));
            // With only 4 held, the batch fails as a whole. Nothing is taken and objective 0 stays
            // at 0, even though 4 alone would cover its 3.
            h.m_246336_(f.pay() != null && f.held() == 4, "Same stack funded two objectives");
            h.m_246336_(f.pqd().getObjectiveProgress(f.key(), 0) == 0, "Failed batch partially advanced");
            // Slot 1 adds 2 more, making 6 across two stacks; paying 5 from both slots leaves 1.
            f.player.m_150109_().m_6836_(1, new ItemStack(Items.f_42616_, 2));
            h.m_246336_(f.pay() == null && f.held() == 1, "Split stacks did not pay the aggregate quantity");
            h.m_246336_(f.pqd().getObjectiveProgress(f.key(), 0) == 3
                            && f.pqd().getObjectiveProgress(f.key(), 1) == 2,
                    "Atomic batch progress incorrect");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void cancelledOrInflatedProgressDoesNotConsume(GameTestHelper h) {
        try (Fixture f = new Fixture(h, List.of(delivery(3), delivery(2)), null)) {
            f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 6));
            // Cancelling only the second objective's progress event must roll back the whole
            // batch: objective 0 is not credited and none of the 6 emeralds are taken.
            Consumer<DMZEvent.QuestObjectiveProgressEvent> cancel = e -> {
                if (e.getPlayer() == f.player && e.getObjectiveIndex() == 1) e.setCanceled(true);
            };
            listen(cancel);
            try {
                h.m_246336_(f.pay() != null && f.held() == 6
                                && f.pqd().getObjectiveProgress(f.key(), 0) == 0,
                        "Cancellation partially consumed/credited batch");
            } finally { MinecraftForge.EVENT_BUS.unregister(cancel); }

            // A listener that rewrites new progress to 100, beyond the required counts, must cause
            // the payment to be refused.
            Consumer<DMZEvent.QuestObjectiveProgressEvent> inflate = e -> { if (e.getPlayer() == f.player) e.setNewProgress(100); };
            listen(inflate);
            try { h.m_246336_(f.pay() != null && f.held() == 6, "Inflated hook progress was accepted"); }
            finally { MinecraftForge.EVENT_BUS.unregister(inflate); }
            // With both listeners removed, the same call must now succeed (6 - 5 = 1), so the
            // earlier refusals left no lock or half-finished state behind.
            h.m_246336_(f.pay() == null && f.held() == 1, "Cancellation left transaction permanently locked");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void paymentNeverConsumesOrCreditsOtherPartyMembers(GameTestHelper h) {
        try (Fixture f = new Fixture(h, List.of(delivery(5)), null)) {
            // A second member of the party holds the same accepted quest and 5 emeralds of their
            // own.
            FakePlayer other = player(h, "DeliveryOther");
            PartySavedData saved = PartySavedData.get(h.m_177100_().m_7654_());
            PartySavedData.PartyInstance party = saved.createParty(f.player.m_20148_());
            saved.addPlayerToParty(party.getPartyId(), other.m_20148_());
            party.recordLevel(f.player.m_20148_(), 100);
            party.recordLevel(other.m_20148_(), 100);
            stats(other).getPlayerQuestData().acceptQuest(f.key());
            other.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 5));
            try {
                // The interacting player holds no emeralds, so payment must fail rather than draw
                // on the other member's slot 0.
                h.m_246336_(f.pay() != null && other.m_150109_().m_8020_(0).m_41613_() == 5,
                        "Borrowed remote member inventory");
                f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 5));
                h.m_246336_(f.pay() == null && f.held() == 0, "Interactor did not pay");
                h.m_246336_(other.m_150109_().m_8020_(0).m_41613_() == 5
                                && stats(other).getPlayerQuestData().getObjectiveProgress(f.key(), 0) == 0,
                        "Party duplicated debit or inherited paid progress");
            } finally { saved.removePlayer(f.player.m_20148_()); saved.removePlayer(other.m_20148_()); }
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void remoteOrWrongNpcCannotAcceptDelivery(GameTestHelper h) {
        try (Fixture f = new Fixture(h, List.of(delivery(5)), null)) {
            f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 5));
            // Delivering to "roshi" while the objective names "popo" must change neither inventory
            // nor progress; only the effects are checked, not the returned message.
            QuestService.performDeliveries(f.player, f.pqd(), f.resolved, "roshi");
            h.m_246336_(f.held() == 5 && f.pqd().getObjectiveProgress(f.key(), 0) == 0,
                    "Wrong NPC took payment");
            // Moving the NPC 100 blocks along x puts it out of reach, so delivering to "popo" must
            // be refused and all 5 emeralds stay.
            f.npc.m_6034_(f.player.m_20185_() + 100.0, f.player.m_20186_(), f.player.m_20189_());
            h.m_246336_(f.pay() != null && f.held() == 5, "Remote delivery accepted");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void turnInReadinessDoesNotMarkDeliveryPaid(GameTestHelper h) {
        // This test needs no player or world: it drives isTurnInReady with bare PlayerQuestData
        // and a quest whose turn-in NPC is "popo".
        Quest quest = quest(List.of(new StructureObjective("dragonminez:kamilookout"), delivery(5),
                new TalkToObjective("popo")), "popo");
        PlayerQuestData pqd = new PlayerQuestData();
        pqd.acceptQuest("test");
        h.m_246336_(!QuestService.isTurnInReady(pqd, "test", quest), "Turn-in skipped structure");
        pqd.setObjectiveProgress("test", 0, 1);
        // Once the structure is done, the quest reports ready even though the delivery is unpaid,
        // so the explicit turn-in action is still offered.
        h.m_246336_(QuestService.isTurnInReady(pqd, "test", quest), "Unpaid delivery hid explicit turn-in action");
        // The readiness check must not write delivery progress or mark the quest completed.
        h.m_246336_(pqd.getObjectiveProgress("test", 1) == 0 && !pqd.isQuestCompleted("test"),
                "Readiness granted unpaid completion");
        // A delivery owed to "roshi" must keep a quest that turns in at "popo" from being ready.
        Quest otherNpc = quest(List.of(new DeliverObjective(Items.f_42616_, "minecraft:emerald", 1, "roshi")), "popo");
        h.m_246336_(!QuestService.isTurnInReady(new PlayerQuestData(), "test", otherNpc),
                "Final NPC skipped another NPC's delivery");
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void unpaidAndCancelledTurnInCannotGrantCompletion(GameTestHelper h) {
        try (Fixture f = new Fixture(h, List.of(delivery(5), new TalkToObjective("popo")), "popo")) {
            // With no emeralds, turn-in returns a message and the quest stays open.
            h.m_246336_(f.turnIn() != null && !f.pqd().isQuestCompleted(f.key()),
                    "Unpaid turn-in completed quest");
            f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 5));
            Consumer<DMZEvent.QuestTurnInEvent> cancelTurnIn = e -> { if (e.getPlayer() == f.player) e.setCanceled(true); };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.QuestTurnInEvent.class, cancelTurnIn);
            // When the turn-in event is cancelled, none of the 5 emeralds are taken.
            try { h.m_246336_(f.turnIn() != null && f.held() == 5, "Cancelled turn-in consumed items"); }
            finally { MinecraftForge.EVENT_BUS.unregister(cancelTurnIn); }

            // Cancelling progress on index 1, the talk objective, must still keep the delivery
            // payment: all 5 emeralds are gone and index 0 reads 5, yet the quest is not
            // completed.
            Consumer<DMZEvent.QuestObjectiveProgressEvent> cancelFinalObjective = e -> {
                if (e.getPlayer() == f.player && e.getObjectiveIndex() == 1) e.setCanceled(true);
            };
            listen(cancelFinalObjective);
            try { h.m_246336_(f.turnIn() != null && f.held() == 0
                            && f.pqd().getObjectiveProgress(f.key(), 0) == 5 && !f.pqd().isQuestCompleted(f.key()),
                    "Cancelled final objective lost paid progress or completed anyway"); }
            finally { MinecraftForge.EVENT_BUS.unregister(cancelFinalObjective); }

            // The retry sees index 0 already at 5, so it completes the quest without charging
            // again.
            h.m_246336_(f.turnIn() == null && f.pqd().isQuestCompleted(f.key()) && f.held() == 0,
                    "Retry charged a paid delivery again");
            // A turn-in call after completion must not take anything further.
            f.turnIn();
            h.m_246336_(f.held() == 0, "Completed turn-in replay consumed again");
        }
        h.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void partialProgressAndReentrantHookChargeOnlyRemaining(GameTestHelper h) {
        try (Fixture f = new Fixture(h, List.of(delivery(5)), null)) {
            // Progress starts at 2 of 5, so only the remaining 3 of the 8 held should be taken,
            // leaving 5.
            f.pqd().setObjectiveProgress(f.key(), 0, 2);
            f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 8));
            // This listener starts a second payment from inside the progress event of the first.
            // That nested call must be refused (non-null), and the check runs inside the listener
            // itself.
            Consumer<DMZEvent.QuestObjectiveProgressEvent> reenter = e -> {
                if (e.getPlayer() == f.player) h.m_246336_(f.pay() != null, "Reentrant transaction was accepted");
            };
            listen(reenter);
            try {
                h.m_246336_(f.pay() == null && f.held() == 5
                                && f.pqd().getObjectiveProgress(f.key(), 0) == 5,
                        "Reentrant hook or partial progress caused duplicate debit");
            } finally { MinecraftForge.EVENT_BUS.unregister(reenter); }
        }
        h.m_177412_();
    }

    /**
     * The check passes only if parsing throws a RuntimeException; a result returned normally
     * counts as a failure.
     */
    private static void reject(GameTestHelper h, String json) {
        boolean rejected = false;
        try { QuestParser.parseObjective(JsonParser.parseString(json).getAsJsonObject()); }
        catch (RuntimeException expected) { rejected = true; }
        h.m_246336_(rejected, "Malformed delivery was silently dropped: " + json);
    }

    /**
     * Listeners are added at normal priority without receiving cancelled events. Callers must
     * unregister the same Consumer instance to remove them.
     */
    private static void listen(Consumer<DMZEvent.QuestObjectiveProgressEvent> listener) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.QuestObjectiveProgressEvent.class, listener);
    }

    /**
     * Builds a delivery of the given count of emeralds to "popo", the NPC id the Fixture spawns.
     */
    private static DeliverObjective delivery(int count) {
        return new DeliverObjective(Items.f_42616_, "minecraft:emerald", count, "popo");
    }

    /**
     * Apart from the objectives and the turn-in NPC id passed through, every quest built here has
     * the same fixed settings, including NPC_ONLY claiming.
     */
    private static Quest quest(List<QuestObjective> objectives, String turnIn) {
        return new Quest(1, null, Quest.QuestType.SAGA, "test", "test", "test", false, false,
                objectives, List.of(), null, null, null, turnIn, false, Quest.ClaimMode.NPC_ONLY);
    }

    private static StatsData stats(FakePlayer player) {
        // Throws IllegalStateException when the player has no stats capability instead of
        // returning null.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
    }

    private static FakePlayer player(GameTestHelper h, String name) {
        // A random UUID keeps each fake player distinct, so two players in one test, or across
        // tests, never share stored data.
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        // Relative block (1, 2, 1) inside the test structure becomes an absolute position, and the
        // player is placed at the centre of that block.
        BlockPos pos = h.m_177449_(new BlockPos(1, 2, 1));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        stats(player).getStatus().setHasCreatedCharacter(true);
        return player;
    }

    /**
     * Sets up one fake player and one "popo" quest NPC per test and removes the NPC again in
     * close(). Every helper reads live data through stats(player) rather than keeping a copy, so
     * values reloaded from NBT or changed by QuestService show up at once.
     */
    private static final class Fixture implements AutoCloseable {
        final FakePlayer player;
        final QuestNPCEntity npc;
        final Quest quest;
        final QuestService.ResolvedQuest resolved;

        Fixture(GameTestHelper h, List<QuestObjective> objectives, String turnIn) {
            player = player(h, "DeliveryTest");
            quest = quest(objectives, turnIn);
            // key() reads from resolved, so resolved has to be assigned before acceptQuest(key())
            // runs on the next line.
            resolved = new QuestService.ResolvedQuest("delivery_test:1", quest, null);
            pqd().acceptQuest(key());
            npc = MainEntities.QUEST_NPC.get().m_20615_(h.m_177100_());
            npc.setNpcId("popo");
            npc.m_21557_(true);
            // One block along x keeps the NPC within reach of the player for deliveries.
            npc.m_6034_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
            h.m_177100_().m_7967_(npc);
        }

        String key() { return resolved.questKey(); }
        PlayerQuestData pqd() { return stats(player).getPlayerQuestData(); }
        /**
         * Returns null when the deliveries succeed, or a message component when they are refused;
         * the tests rely on this.
         */
        Component pay() { return QuestService.performDeliveries(player, pqd(), resolved, "popo"); }
        Component turnIn() { return QuestService.turnInQuest(player, player, resolved, stats(player), "popo"); }
        /**
         * Counts emeralds across the player's whole inventory, so stacks split over several slots
         * add together.
         */
        int held() { return player.m_150109_().m_18947_(Items.f_42616_); }

        /**
         * Discards the spawned NPC so it does not remain in the test world after
         * try-with-resources ends.
         */
        @Override
        public void close() { npc.m_146870_(); }
    }
}
