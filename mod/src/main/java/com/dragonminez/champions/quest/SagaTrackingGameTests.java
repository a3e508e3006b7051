/*
 * Game tests for saga quest tracking, registered on the mod event bus and run on the empty
 * template in the dragonminez_batch namespace. They build throwaway quests and a saga in memory
 * and check QuestAvailabilityChecker.isSagaQuestTrackable. The location prerequisites must not
 * block tracking, but the order of the saga must.
 */
package com.dragonminez.champions.quest;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, template names are used as written instead of being prefixed with
 * this class name.
 */
@GameTestHolder("dragonminez_batch")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SagaTrackingGameTests {
    private SagaTrackingGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(SagaTrackingGameTests.class);
    }

    /**
     * Each quest requires the nether dimension and the nether_wastes biome, and the same condition
     * object is passed for both prerequisite arguments.
     */
    private static Quest quest(int id) {
        QuestPrerequisites position = new QuestPrerequisites(
                QuestPrerequisites.Operator.AND,
                List.of(QuestPrerequisites.Condition.dimension("minecraft:the_nether"),
                        QuestPrerequisites.Condition.biome("minecraft:nether_wastes")));

        return new Quest(id, "test:" + id, Quest.QuestType.SAGA, "test", "test", "test", false, false,
                List.of(), List.of(), position, position, "", "");

    }

    @GameTest(templateNamespace = "dragonminez_batch", template = "empty")
    public static void trackBeforeReachingTheRequiredWorld(GameTestHelper helper) {
        Quest quest = quest(1);
        Saga saga = new Saga("test", "test", List.of(quest), null);
        StatsData data = new StatsData(null);
        // Nothing here places the player in the nether, so this passes only if the location rules
        // are not applied to tracking.
        helper.m_246336_(QuestAvailabilityChecker.isSagaQuestTrackable(quest, saga, 0, data),
                "Tracking incorrectly requires being in the destination world");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_batch", template = "empty")
    public static void locationBypassDoesNotBypassSagaSequence(GameTestHelper helper) {
        Quest first = quest(1);
        Quest second = quest(2);
        Saga saga = new Saga("test", "test", List.of(first, second), null);
        StatsData data = new StatsData(null);

        // The second quest, at index 1, stays untrackable until test:1 is recorded as complete,
        // and it becomes trackable after that.
        helper.m_246336_(!QuestAvailabilityChecker.isSagaQuestTrackable(second, saga, 1, data), "Saga sequence bypassed");
        data.getPlayerQuestData().completeQuest("test:1");
        helper.m_246336_(QuestAvailabilityChecker.isSagaQuestTrackable(second, saga, 1, data), "Next mission rejected");
        helper.m_177412_();
    }
}
