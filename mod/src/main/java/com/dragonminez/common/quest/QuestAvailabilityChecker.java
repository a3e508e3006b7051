package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Whether sagas and quests are open to a player. A saga opens when the saga it requires is
 * finished; inside a saga each quest opens when the one before it is completed and its
 * prerequisites (quests done, skills, race) are met. Where the player stands (dimension, biome,
 * structure) only matters for starting a quest, never for tracking it.
 */
public final class QuestAvailabilityChecker {

    private QuestAvailabilityChecker() {
    }

    /**
     * Whether the saga is open: entered before, any of its quests completed, no previous saga (or an
     * unknown or empty one), or every quest of the previous saga completed.
     */
    public static boolean isSagaUnlocked(Saga saga, PlayerQuestData data) {
        if (saga == null || data == null) return false;
        if (data.isSagaLocked(saga.getId())) return true;
        for (Quest quest : saga.getQuests()) {
            if (data.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()))) return true;
        }
        String previousId = saga.getRequirements() == null ? null : saga.getRequirements().previousSagaId();
        if (previousId == null || previousId.isBlank()) return true;
        Saga previous = QuestRegistry.getSaga(previousId);
        if (previous == null) previous = QuestRegistry.getClientSaga(previousId);
        if (previous == null || previous.getQuests().isEmpty()) return true;
        return isSagaCompleted(previous, data);
    }

    /** Whether every quest of the saga is completed (false for a missing or empty saga). */
    public static boolean isSagaCompleted(Saga saga, PlayerQuestData data) {
        if (saga == null || data == null || saga.getQuests().isEmpty()) return false;
        for (Quest quest : saga.getQuests()) {
            if (!data.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()))) return false;
        }
        return true;
    }

    /**
     * Whether the saga quest at {@code index} can be tracked: the saga is open, the quest before it
     * is completed and the quest's non-positional prerequisites are met.
     */
    public static boolean isSagaQuestTrackable(Quest quest, Saga saga, int index, StatsData stats) {
        if (quest == null || saga == null || stats == null) return false;
        PlayerQuestData data = stats.getPlayerQuestData();
        if (!isSagaUnlocked(saga, data)) return false;
        if (index > 0) {
            if (index > saga.getQuests().size()) return false;
            Quest before = saga.getQuests().get(index - 1);
            if (!data.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), before.getId()))) return false;
        }
        String key = PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId());
        return groupMet(quest.getPrerequisites(), key, null, stats, false);
    }

    /** Whether the quest can be started here and now: prerequisites and start requirements, places included. */
    public static boolean areStartRequirementsMet(Quest quest, String questId, Player player, StatsData stats) {
        return quest != null && stats != null
                && groupMet(quest.getPrerequisites(), questId, player, stats, true)
                && groupMet(quest.getStartRequirements(), questId, player, stats, true);
    }

    /** Whether a condition that does not depend on place is met; place conditions count as met. */
    public static boolean isNonPositionalConditionMet(QuestPrerequisites.Condition condition, String questId, Player player,
                                                      StatsData stats) {
        return conditionMet(condition, questId, player, stats, false);
    }

    /** Why the quest cannot be started apart from where the player stands, or null when nothing blocks it. */
    public static Component describeNonPositionalStartBlocker(Quest quest, String questId, Player player, StatsData stats) {
        if (quest == null || stats == null) return Component.m_237115_("quest.dragonminez.unavailable.unknown");
        if (!groupMet(quest.getPrerequisites(), questId, player, stats, false)
                || !groupMet(quest.getStartRequirements(), questId, player, stats, false)) {
            return Component.m_237115_("quest.dragonminez.unavailable.prerequisites");
        }
        return null;
    }

    /** Why the quest cannot be started by the player here and now, places included, or null when nothing blocks it. */
    public static Component describeQuestStartBlocker(Quest quest, String questId, Player player, StatsData stats) {
        Component blocker = describeNonPositionalStartBlocker(quest, questId, player, stats);
        if (blocker != null) return blocker;
        if (!areStartRequirementsMet(quest, questId, player, stats)) return Component.m_237115_("quest.dragonminez.unavailable.location");
        return null;
    }

    /** Why the quest is not available to the character (prerequisites unmet), or null when it is. */
    public static Component describeAvailabilityFailure(Quest quest, StatsData stats) {
        if (quest == null || stats == null) return Component.m_237115_("quest.dragonminez.unavailable.unknown");
        if (!groupMet(quest.getPrerequisites(), null, null, stats, false)) {
            return Component.m_237115_("quest.dragonminez.unavailable.prerequisites");
        }
        return null;
    }

    static boolean groupMet(QuestPrerequisites group, String questId, Player player, StatsData stats, boolean positional) {
        if (group == null || group.conditions().isEmpty()) return true;
        boolean any = false;
        for (QuestPrerequisites.Condition condition : group.conditions()) {
            boolean met = conditionMet(condition, questId, player, stats, positional);
            if (group.operator() == QuestPrerequisites.Operator.AND && !met) return false;
            any |= met;
        }
        return group.operator() == QuestPrerequisites.Operator.AND || any;
    }

    private static boolean conditionMet(QuestPrerequisites.Condition condition, String questId, Player player,
                                        StatsData stats, boolean positional) {
        if (condition == null) return true;
        if (condition.isNestedGroup()) return groupMet(condition.getNested(), questId, player, stats, positional);
        if (condition.isPositional()) {
            if (!positional) return true;
            if (player == null) return false;
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            return switch (condition.getType()) {
                case DIMENSION -> QuestLocationHelper.dimensionMatches(dimension, condition.getDimensionId());
                case BIOME -> QuestLocationHelper.matchesBiome(player.m_9236_(), player.m_20183_(), condition.getBiomeId());
                // Structures are not visible from here (see QuestLocationHelper).
                default -> false;
            };
        }
        PlayerQuestData data = stats.getPlayerQuestData();
        return switch (condition.getType()) {
            case SAGA_QUEST, QUEST -> data.isQuestCompleted(condition.getQuestKey());
            case SKILL -> stats.getSkills().getSkillLevel(condition.getSkill()) >= condition.getMinLevel();
            case RACE -> condition.getRace() != null && condition.getRace().equalsIgnoreCase(stats.getCharacter().getRace());
            default -> true;
        };
    }
}
