/*
 * Runs the quest flow on a server started through Launcher.start, with players built and added to
 * the player list directly. Quest actions go through NetworkHandler.sendToServer as QuestActionC2S
 * messages, talking to the NPC is posted as an EntityInteract event on the event bus, and kills
 * are made by hitting spawned zombies with 1000.0F. Progress is read back from the player's
 * PlayerQuestData and rewards from the exact training points in the stats resources. Further tests
 * check that listeners can cancel a start and raise objective progress, that a player's death
 * fails a taken quest, and that kill and biome objectives match a bare entity name and a biome
 * tag.
 */
package com.dragonminez.common.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/**
 * The quest job on a started server: the saga the mod ships is loaded, a player takes its quests
 * through the quest action message, and talking to the NPC and killing the monsters the quests
 * name advance and complete them, paying their rewards.
 */
class QuestJobTest {

	@Test
	void playerTakesTheShippedSagaQuestsAndAdvancesThemThroughTalkAndKills() {
		// The saga and its second quest must already be registered by the time the server has
		// started, before any player exists.
		MinecraftServer server = Launcher.start("Visitor").server();
		assertNotNull(QuestRegistry.getSaga("saiyan_saga"), "the shipped saga was not loaded as the server started");
		assertNotNull(QuestRegistry.getQuest("saiyan_saga:2"));

		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Quester".getBytes(StandardCharsets.UTF_8)), "Quester");
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level, profile);
		// addPlayer attaches the hand-built player to the server; the stats capability is read
		// right after and must exist.
		server.getPlayerList().addPlayer(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		assertNotNull(stats);
		PlayerQuestData data = stats.getPlayerQuestData();
		// points is the running expected total; each quest's reward is added to it before
		// comparing.
		BigInteger points = stats.getResources().getTrainingPointsExact();

		// The second quest is locked until the first is done.
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:2", ""));
		// Starting quest 2 first is refused because quest 1 is not yet done.
		assertFalse(data.isQuestAccepted("saiyan_saga:2"));

		// Quest 1: take it, then talk to Roshi.
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
		assertTrue(data.isQuestAccepted("saiyan_saga:1"));
		QuestNPCEntity roshi = MainEntities.QUEST_NPC.get().m_20615_(level);
		roshi.setNpcId("roshi");
		roshi.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
		level.m_7967_(roshi);
		// Posting the interact event directly stands in for the player talking to the NPC; quest 1
		// must complete from this alone.
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, roshi));
		assertTrue(data.isQuestCompleted("saiyan_saga:1"));
		// Quest 1 pays 100 training points, for example 0 before gives 100 after.
		points = points.add(BigInteger.valueOf(100));
		assertEquals(points, stats.getResources().getTrainingPointsExact());

		// Quest 2: take it, then kill three zombies.
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:2", ""));
		assertTrue(data.isQuestAccepted("saiyan_saga:2"));
		// Three kills; progress is read only after the first two, because the third completes the
		// quest.
		for (int kill = 1; kill <= 3; kill++) {
			Zombie zombie = EntityType.f_20501_.m_20615_(level);
			zombie.m_6034_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_());
			level.m_7967_(zombie);
			// 1000.0F against a freshly spawned zombie, so each one dies from a single hit.
			zombie.m_6469_(player.m_269291_().m_269075_(player), 1000.0F);
			assertTrue(zombie.m_21224_(), "the zombie did not die");
			if (kill < 3) assertEquals(kill, data.getObjectiveProgress("saiyan_saga:2", 0));
		}
		assertTrue(data.isQuestCompleted("saiyan_saga:2"));
		// Quest 2 adds 250 on top, so the total is the starting points plus 350.
		assertEquals(points.add(BigInteger.valueOf(250)), stats.getResources().getTrainingPointsExact(),
				"the normal reward is paid, the hard-only one is not");
	}

	@Test
	void theQuestStepsReachTheModsListeners() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("EventQuester".getBytes(StandardCharsets.UTF_8)), "EventQuester");
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level, profile);
		server.getPlayerList().addPlayer(player);
		PlayerQuestData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData();
		List<String> seen = new ArrayList<>();
		// Records the event class's simple name and the quest key for this player only; registered
		// at LOWEST without canceled events, so a start that refuse cancels never reaches it.
		Consumer<DMZEvent.QuestLifecycleEvent> record = e -> {
			if (e.getPlayer() == player) seen.add(e.getClass().getSimpleName() + " " + e.getQuestKey());
		};
		Consumer<DMZEvent.QuestStartEvent> refuse = e -> {
			// Cancels every start for this player until it is unregistered after the first
			// attempt.
			if (e.getPlayer() == player) e.setCanceled(true);
		};
		// A listener that raises the progress: one kill does for all three.
		Consumer<DMZEvent.QuestObjectiveProgressEvent> allAtOnce = e -> {
			// Sets progress straight to the required count, so a single kill completes quest 2's
			// objective.
			if (e.getPlayer() == player && e.getQuestKey().equals("saiyan_saga:2")) e.setNewProgress(e.getObjectiveRequired());
		};
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.QuestStartEvent.class, refuse);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.QuestObjectiveProgressEvent.class, allAtOnce);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, DMZEvent.QuestLifecycleEvent.class, record);
		try {
			NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
			// The canceled start must not leave the quest accepted.
			assertFalse(data.isQuestAccepted("saiyan_saga:1"), "a cancelled start took the quest");
			// Unregistered here so the retry goes through; the finally block unregisters it again,
			// which covers an early failure.
			MinecraftForge.EVENT_BUS.unregister(refuse);

			NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
			QuestNPCEntity roshi = MainEntities.QUEST_NPC.get().m_20615_(level);
			roshi.setNpcId("roshi");
			roshi.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
			level.m_7967_(roshi);
			MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, roshi));
			assertTrue(data.isQuestCompleted("saiyan_saga:1"));

			NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:2", ""));
			Zombie zombie = EntityType.f_20501_.m_20615_(level);
			zombie.m_6034_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_());
			level.m_7967_(zombie);
			zombie.m_6469_(player.m_269291_().m_269075_(player), 1000.0F);
			// One kill is enough only because the progress listener raised the count to the
			// required one.
			assertTrue(data.isQuestCompleted("saiyan_saga:2"), "the progress the listener left was not used");

			// Quest 3: be in the overworld, then hand in three apples at Roshi.
			NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:3", ""));
			// f_19797_ is set to 0 and one END player tick is posted; after it the overworld
			// objective of quest 3 must count as reached for the turn-in below to complete.
			player.f_19797_ = 0;
			MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
			// Objective index 1 of quest 3 is the delivery; its item decides what goes into the
			// inventory.
			DeliverObjective apples = (DeliverObjective) QuestRegistry.getQuest("saiyan_saga:3").getObjectives().get(1);
			// Three of the item go into slot 0, the count the quest asks for.
			player.m_150109_().m_6836_(0, new ItemStack(apples.getItem(), 3));
			// The turn-in names roshi as the NPC the items are handed to.
			NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.TURN_IN, "saiyan_saga:3", "roshi"));
			assertTrue(data.isQuestCompleted("saiyan_saga:3"));
			// The turn-in takes all three items, leaving none of that item.
			assertEquals(0, player.m_150109_().m_18947_(apples.getItem()));
		} finally {
			MinecraftForge.EVENT_BUS.unregister(refuse);
			MinecraftForge.EVENT_BUS.unregister(allAtOnce);
			MinecraftForge.EVENT_BUS.unregister(record);
		}
		// Each of the three quests must have posted start, progress, reward claim and completion
		// events to the recorder.
		for (String quest : List.of("saiyan_saga:1", "saiyan_saga:2", "saiyan_saga:3")) {
			for (String event : List.of("QuestStartEvent", "QuestObjectiveProgressEvent", "QuestRewardClaimEvent", "QuestCompletedEvent")) {
				assertTrue(seen.contains(event + " " + quest), event + " of " + quest + " was not posted: " + seen);
			}
		}
		assertTrue(seen.contains("QuestTurnInEvent saiyan_saga:3"), "the turn-in was not posted: " + seen);
		// The start that refuse canceled must not reach the recorder, so quest 1's start appears
		// once, from the retry.
		assertEquals(1, seen.stream().filter(("QuestStartEvent saiyan_saga:1")::equals).count(), "the cancelled start went on to later listeners");
	}

	@Test
	void aPlayersDeathFailsTheQuestTheyTook() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("FallenQuester".getBytes(StandardCharsets.UTF_8)), "FallenQuester");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		PlayerQuestData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData();
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
		assertTrue(data.isQuestAccepted("saiyan_saga:1"));

		// Float.MAX_VALUE so one call kills the player.
		player.m_6469_(player.m_269291_().m_269264_(), Float.MAX_VALUE);
		assertTrue(player.m_21224_(), "the player did not die");
		// Death must set the status to FAILED and count exactly one failure.
		assertEquals(PlayerQuestData.QuestStatus.FAILED, data.getQuestStatus("saiyan_saga:1"));
		assertEquals(1, data.getQuestFailureCount("saiyan_saga:1"));
	}

	@Test
	void aKillObjectiveNamingItsEntityWithoutNamespaceCountsTheKill() {
		Launcher.start("Visitor");
		// The entity is named without a namespace; the other arguments are zeros, nulls, -1 and
		// false.
		KillObjective zombies = new KillObjective("zombie", 1, 0, 0, 0, null, null, -1, 0, false,
				null, null, null, null, null, null, null);
		// The bare name must match the zombie type, the same type the kills above spawn.
		assertTrue(zombies.matches(EntityType.f_20501_));
	}

	@Test
	void aBiomeObjectiveNamingATagIsReachedInABiomeOfThatTag() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Builds the key for the tag dragonminez:quest_biomes in the biome registry.
		TagKey<Biome> tag = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("dragonminez:quest_biomes"));
		// Binds that tag to one biome's holder in the server's registry access, so that biome
		// belongs to the tag for the check below.
		server.m_206579_().m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48202_).bindTags(Set.of(tag));
		// The leading # makes the objective name a tag; checkProgress gets the biome's id as a
		// string and must report it reached.
		assertTrue(new BiomeObjective("#dragonminez:quest_biomes").checkProgress(Biomes.f_48202_.m_135782_().toString()));
	}
}
