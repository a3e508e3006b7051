/*
 * Unit tests for the quest rules that build Quest, PlayerQuestData and StatsData objects directly,
 * then query Quest, QuestService, QuestAvailabilityChecker and QuestParser. Quests are keyed by
 * saga id, a colon and the quest id, as in "s:1", and progress, claims and completion are recorded
 * on PlayerQuestData under that key. The two registry tests first write small saga and quest JSON
 * trees into a JUnit temporary directory with write, then call QuestRegistry.loadFrom on it. The
 * quest helper lets each test vary only the id, objectives, rewards, turn-in NPC and parallel
 * flag.
 */
package com.dragonminez.common.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The quest rules: objective order, completion and rewards, prerequisites and unlocks. */
class QuestRulesTest {

	/**
	 * Every quest built here is a SAGA quest with the placeholder strings "t", "d" and "c". The
	 * constructor slots this helper does not expose get null or false.
	 */
	private static Quest quest(int id, List<QuestObjective> objectives, List<QuestReward> rewards, String turnIn,
							   boolean parallel) {
		// The parallel argument goes in the seventh slot and the turn-in NPC in the last.
		// Prerequisites and the other optional slots stay null.
		return new Quest(id, null, Quest.QuestType.SAGA, "t", "d", "c", parallel, false, objectives, rewards,
				null, null, null, turnIn);
	}

	@Test
	void laterObjectiveWaitsForEarlierOnesUnlessParallel() {
		// Step 0 is a dimension visit and step 1 a talk to "roshi", so step 1 is the later
		// objective under test.
		List<QuestObjective> steps = List.of(new DimensionObjective("minecraft:the_nether"), new TalkToObjective("roshi"));
		Quest ordered = quest(1, steps, List.of(), null, false);
		PlayerQuestData data = new PlayerQuestData();
		data.acceptQuest("s:1");
		// In the ordered quest, step 1 stays locked because step 0 has no progress yet.
		assertFalse(ordered.isObjectiveUnlocked(data, "s:1", 1));
		// The same steps in a parallel quest unlock step 1 at once, with the same empty progress.
		assertTrue(quest(1, steps, List.of(), null, true).isObjectiveUnlocked(data, "s:1", 1));
		// A progress of 1 on step 0 is enough to open step 1 in the ordered quest.
		data.setObjectiveProgress("s:1", 0, 1);
		assertTrue(ordered.isObjectiveUnlocked(data, "s:1", 1));
		// Opening step 1 does not finish the quest, because step 1 itself still has no progress.
		assertFalse(ordered.areObjectivesDone(data, "s:1"));
	}

	@Test
	void runRequirementReplacesTheDefinitionCount() {
		Quest q = quest(1, List.of(new TalkToObjective("roshi")), List.of(), null, false);
		PlayerQuestData data = new PlayerQuestData();
		// This seeds the run's per-objective requirements from the definition before the test
		// overrides objective 0.
		q.initializeObjectiveRequirements(data, "s:1", 1);
		data.setObjectiveRequired("s:1", 0, 4);
		// The value stored for the run, 4, is reported instead of the count in the objective's
		// definition.
		assertEquals(4, q.getObjectiveRequired(data, "s:1", 0));
		data.setObjectiveProgress("s:1", 0, 3);
		// A progress of 3 is short of the run requirement of 4, so the objective is not done.
		assertFalse(q.isObjectiveDone(data, "s:1", 0));
	}

	@Test
	void completionPaysEachRewardOnceAtTheQuestsDifficulty() {
		// A null difficulty set places no restriction, so this reward pays at the data's default
		// difficulty.
		TPSReward all = new TPSReward(BigInteger.valueOf(100), null);
		TPSReward hardOnly = new TPSReward(BigInteger.valueOf(1000), EnumSet.of(Difficulty.HARD));
		// The reward indexes matter below: index 0 is the 100-point reward and index 1 is the
		// HARD-only 1000-point reward.
		Quest q = quest(1, List.of(), List.of(all, hardOnly), null, false);
		StatsData stats = new StatsData(null);
		PlayerQuestData data = stats.getPlayerQuestData();
		data.acceptQuest("s:1");
		BigInteger before = stats.getResources().getTrainingPointsExact();
		// grantRewards returns how many rewards it paid, and a quest that is only accepted pays
		// none.
		assertEquals(0, QuestService.grantRewards(stats, "s:1", q), "nothing before completion");
		data.completeQuest("s:1");
		// Only reward 0 pays, because the data's difficulty is not HARD. The training points
		// therefore rise by 100, not 1100.
		assertEquals(1, QuestService.grantRewards(stats, "s:1", q));
		assertEquals(before.add(BigInteger.valueOf(100)), stats.getResources().getTrainingPointsExact());
		// Claims are recorded per reward index, so the skipped HARD reward stays unclaimed.
		assertTrue(data.isRewardClaimed("s:1", 0) && !data.isRewardClaimed("s:1", 1));
		assertEquals(0, QuestService.grantRewards(stats, "s:1", q), "a claimed reward is not paid again");
	}

	@Test
	void turnInWaitsForStepsThatAreNotTheTurnInNpcs() {
		// The turn-in NPC "popo" is also the target of step 1. Only step 0 then has to be finished
		// before turn-in.
		Quest q = quest(1, List.of(new DimensionObjective("minecraft:overworld"), new TalkToObjective("popo")),
				List.of(), "popo", false);
		PlayerQuestData data = new PlayerQuestData();
		// A quest that was never accepted is not ready, even with no progress to check.
		assertFalse(QuestService.isTurnInReady(data, "t", q), "not taken");
		data.acceptQuest("t");
		assertFalse(QuestService.isTurnInReady(data, "t", q));
		data.setObjectiveProgress("t", 0, 1);
		// With step 0 at progress 1, the quest is ready even though the "popo" step has no
		// progress.
		assertTrue(QuestService.isTurnInReady(data, "t", q));
		assertFalse(data.isQuestCompleted("t"), "readiness completes nothing");
	}

	@Test
	void sagaQuestOpensOnlyAfterTheOneBeforeIt() {
		Quest first = quest(1, List.of(), List.of(), null, false);
		Quest second = quest(2, List.of(), List.of(), null, false);
		// The saga id "test" gives these quests the keys "test:1" and "test:2".
		Saga saga = new Saga("test", "test", List.of(first, second), null);
		StatsData stats = new StatsData(null);
		assertTrue(QuestAvailabilityChecker.isSagaQuestTrackable(first, saga, 0, stats));
		// The second quest, at index 1, is blocked until "test:1" is completed.
		assertFalse(QuestAvailabilityChecker.isSagaQuestTrackable(second, saga, 1, stats));
		stats.getPlayerQuestData().completeQuest("test:1");
		assertTrue(QuestAvailabilityChecker.isSagaQuestTrackable(second, saga, 1, stats));
	}

	@Test
	void skillPrerequisiteBlocksUntilReached() {
		// This is an AND over a single condition: skill "fly" at level 2.
		QuestPrerequisites needsFly = new QuestPrerequisites(QuestPrerequisites.Operator.AND,
				List.of(QuestPrerequisites.Condition.skill("fly", 2)));
		Quest q = new Quest(1, null, Quest.QuestType.SAGA, "t", "d", "c", false, false, List.of(), List.of(),
				needsFly, null, null, null);
		Saga saga = new Saga("test", "test", List.of(q), null);
		StatsData stats = new StatsData(null);
		// A fresh StatsData lacks the skill level, so the prerequisite blocks tracking.
		assertFalse(QuestAvailabilityChecker.isSagaQuestTrackable(q, saga, 0, stats));
		stats.getSkills().setSkillLevel("fly", 2);
		assertTrue(QuestAvailabilityChecker.isSagaQuestTrackable(q, saga, 0, stats));
	}

	@Test
	void finishingTheRequiredSagaUnlocksTheNextOne(@TempDir Path world) throws Exception {
		write(world, "sagas/a.json", "{\"id\":\"a\",\"questFolder\":\"a\"}");
		// Saga b names a as its previousSaga. Each saga's quests are read from
		// quests/<questFolder>/.
		write(world, "sagas/b.json", "{\"id\":\"b\",\"questFolder\":\"b\",\"requirements\":{\"previousSaga\":\"a\"}}");
		write(world, "quests/a/01.json", "{\"id\":1,\"type\":\"SAGA\",\"objectives\":[{\"type\":\"TALK_TO\",\"npcId\":\"roshi\"}]}");
		write(world, "quests/b/01.json", "{\"id\":1,\"type\":\"SAGA\",\"objectives\":[]}");
		QuestRegistry.loadFrom(world);
		PlayerQuestData data = new PlayerQuestData();
		assertTrue(QuestAvailabilityChecker.isSagaUnlocked(QuestRegistry.getSaga("a"), data));
		assertFalse(QuestAvailabilityChecker.isSagaUnlocked(QuestRegistry.getSaga("b"), data));
		// Completing a's only quest, key "a:1", is what counts as finishing saga a here.
		data.completeQuest(PlayerQuestData.sagaQuestKey("a", 1));
		assertTrue(QuestAvailabilityChecker.isSagaUnlocked(QuestRegistry.getSaga("b"), data));
		// The registry looks up a loaded quest by saga id plus quest id, and sagaQuestKey rebuilds
		// the same key from those parts.
		assertEquals("b:1", PlayerQuestData.sagaQuestKey("b", QuestRegistry.getQuest("b:1").getId()));
	}

	@Test
	void completingASagaQuestPointsToTheNextOne(@TempDir Path world) throws Exception {
		write(world, "sagas/s.json", "{\"id\":\"s\",\"questFolder\":\"s\"}");
		// 02.json is written before 01.json, so the result below does not follow the order the
		// files were written in.
		write(world, "quests/s/02.json", "{\"id\":2,\"type\":\"SAGA\"}");
		write(world, "quests/s/01.json", "{\"id\":1,\"type\":\"SAGA\"}");
		QuestRegistry.loadFrom(world);
		assertEquals("s:2", QuestService.nextInSaga("s:1"));
		// The last quest of the saga has no successor, so nextInSaga returns null.
		assertNull(QuestService.nextInSaga("s:2"));
	}

	@Test
	void malformedCountNeverBecomesAFreeObjective() {
		// Zero, a negative number, a fraction and 2147483648 (one past Integer.MAX_VALUE) must
		// each be rejected, not accepted as some count.
		for (String count : List.of("0", "-1", "1.5", "2147483648")) {
			assertThrows(IllegalArgumentException.class, () -> QuestParser.parseObjective(JsonParser.parseString(
					"{\"type\":\"KILL\",\"entity\":\"minecraft:zombie\",\"count\":" + count + "}").getAsJsonObject()));
		}
		// A KILL objective with no count at all defaults to requiring 1.
		assertEquals(1, QuestParser.parseObjective(JsonParser.parseString(
				"{\"type\":\"KILL\",\"entity\":\"minecraft:zombie\"}").getAsJsonObject()).getRequired());
	}

	@Test
	void progressAndClaimsSurviveSaveAndLoad() {
		PlayerQuestData data = new PlayerQuestData();
		data.acceptQuest("s:1");
		data.setObjectiveProgress("s:1", 1, 5);
		data.claimReward("s:1", 2);
		data.setDifficulty(Difficulty.HARD);
		PlayerQuestData restored = new PlayerQuestData();
		// This round-trips the data through serializeNBT and deserializeNBT into a fresh
		// PlayerQuestData.
		restored.deserializeNBT(data.serializeNBT());
		assertTrue(restored.isQuestAccepted("s:1"));
		assertEquals(5, restored.getObjectiveProgress("s:1", 1));
		assertTrue(restored.isRewardClaimed("s:1", 2));
		assertEquals(Difficulty.HARD, restored.getDifficulty());
		// The restored set of accepted quests is exactly {"s:1"}, so stored progress and claims
		// create no extra accepted entries.
		assertEquals(Set.of("s:1"), restored.getAcceptedQuestIds());
	}

	/**
	 * The parent directories are created first, so nested paths such as quests/a/01.json can be
	 * written into an empty temporary directory.
	 */
	private static void write(Path root, String file, String json) throws Exception {
		Path path = root.resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, json);
	}
}
