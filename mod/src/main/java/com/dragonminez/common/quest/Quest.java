package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.KillObjective;

import java.util.List;

/**
 * A quest definition: its objectives in order, the rewards it gives, what must be done before it
 * opens ({@link #getPrerequisites()}), where and how it can be started ({@link #getStartRequirements()}),
 * the NPC that gives it and the NPC it is handed in to. Saga quests are numbered inside their saga;
 * side quests carry a string id.
 */
public class Quest {

    public enum QuestType { SAGA, SIDEQUEST, DAILY, EVENT }

    /** Where finished rewards can be claimed: only from the turn-in NPC, or from the quest tree too. */
    public enum ClaimMode { NPC_ONLY, TREE_OR_NPC }

    private final int id;
    private final String stringId;
    private final QuestType type;
    private final String title;
    private final String description;
    private final String category;
    private final boolean parallelObjectives;
    private final boolean partyScaling;
    private final List<QuestObjective> objectives;
    private final List<QuestReward> rewards;
    private final QuestPrerequisites prerequisites;
    private final QuestPrerequisites startRequirements;
    private final String questGiver;
    private final String turnIn;
    private final boolean secret;
    private final ClaimMode claimMode;

    public Quest(int id, String stringId, QuestType type, String title, String description, String category,
                 boolean parallelObjectives, boolean partyScaling, List<QuestObjective> objectives,
                 List<QuestReward> rewards, QuestPrerequisites prerequisites, QuestPrerequisites startRequirements,
                 String questGiver, String turnIn) {
        this(id, stringId, type, title, description, category, parallelObjectives, partyScaling, objectives, rewards,
                prerequisites, startRequirements, questGiver, turnIn, false, ClaimMode.TREE_OR_NPC);
    }

    public Quest(int id, String stringId, QuestType type, String title, String description, String category,
                 boolean parallelObjectives, boolean partyScaling, List<QuestObjective> objectives,
                 List<QuestReward> rewards, QuestPrerequisites prerequisites, QuestPrerequisites startRequirements,
                 String questGiver, String turnIn, boolean secret, ClaimMode claimMode) {
        this.id = id;
        this.stringId = stringId == null || stringId.isBlank() ? null : stringId;
        this.type = type == null ? QuestType.SAGA : type;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.category = category == null ? "" : category;
        this.parallelObjectives = parallelObjectives;
        this.partyScaling = partyScaling;
        this.objectives = objectives == null ? List.of() : List.copyOf(objectives);
        this.rewards = rewards == null ? List.of() : List.copyOf(rewards);
        this.prerequisites = prerequisites;
        this.startRequirements = startRequirements;
        this.questGiver = questGiver == null || questGiver.isBlank() ? null : questGiver;
        this.turnIn = turnIn == null || turnIn.isBlank() ? null : turnIn;
        this.secret = secret;
        this.claimMode = claimMode == null ? ClaimMode.TREE_OR_NPC : claimMode;
    }

    /** The number of a saga quest inside its saga (0 for side quests). */
    public int getId() { return id; }
    /** The string id of a side quest, or null. */
    public String getStringId() { return stringId; }
    /** The string id when there is one, else the number. */
    public String getEffectiveId() { return stringId != null ? stringId : String.valueOf(id); }
    public QuestType getType() { return type; }
    public boolean isSagaQuest() { return type == QuestType.SAGA; }
    public boolean isSideQuest() { return type == QuestType.SIDEQUEST; }
    /** Text key (or plain text) of the title. */
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getCategory() { return category; }
    /** Whether all objectives advance at once; otherwise each waits for the ones before it. */
    public boolean isParallelObjectives() { return parallelObjectives; }
    /** Whether enemies summoned for the quest grow with the number of party members. */
    public boolean isPartyScaling() { return partyScaling; }
    public List<QuestObjective> getObjectives() { return objectives; }
    public List<QuestReward> getRewards() { return rewards; }
    public QuestPrerequisites getPrerequisites() { return prerequisites; }
    public QuestPrerequisites getStartRequirements() { return startRequirements; }
    public String getQuestGiver() { return questGiver; }
    public String getTurnIn() { return turnIn; }
    public boolean isSecret() { return secret; }
    public ClaimMode getClaimMode() { return claimMode; }

    /**
     * How many times objective {@code index} must be done in this player's run of the quest: the
     * count stored for the run when there is one, else the objective's own. 0 for an index out of range.
     */
    public int getObjectiveRequired(PlayerQuestData data, String questKey, int index) {
        if (index < 0 || index >= objectives.size()) return 0;
        int stored = data == null ? 0 : data.getObjectiveRequired(questKey, index);
        return stored > 0 ? stored : objectives.get(index).getRequired();
    }

    /**
     * Fixes the required count of every objective for this player's run of the quest, as the
     * definition says now, so that a later change of the quest files does not move the goal of a run
     * under way. {@code partySize} is the number of players taking part (at least 1); counts do not
     * grow with it (enemy health does, see {@link #getScaledKillHealth}).
     */
    public void initializeObjectiveRequirements(PlayerQuestData data, String questKey, int partySize) {
        if (data == null || questKey == null || partySize < 1) return;
        for (int i = 0; i < objectives.size(); i++) {
            if (data.getObjectiveRequired(questKey, i) <= 0) data.setObjectiveRequired(questKey, i, objectives.get(i).getRequired());
        }
    }

    /** Whether objective {@code index} is done in this player's run. */
    public boolean isObjectiveDone(PlayerQuestData data, String questKey, int index) {
        return data != null && data.getObjectiveProgress(questKey, index) >= getObjectiveRequired(data, questKey, index);
    }

    /** Whether every objective is done in this player's run. */
    public boolean areObjectivesDone(PlayerQuestData data, String questKey) {
        for (int i = 0; i < objectives.size(); i++) {
            if (!isObjectiveDone(data, questKey, i)) return false;
        }
        return true;
    }

    /**
     * Whether objective {@code index} may advance now: always for parallel quests, otherwise only
     * once every objective before it is done.
     */
    public boolean isObjectiveUnlocked(PlayerQuestData data, String questKey, int index) {
        if (parallelObjectives) return true;
        for (int i = 0; i < index && i < objectives.size(); i++) {
            if (!isObjectiveDone(data, questKey, i)) return false;
        }
        return true;
    }

    /** Health of a summoned enemy: times the party size when the quest scales with the party. */
    public double getScaledKillHealth(KillObjective objective, int partySize) {
        return objective.getHealth() * partyFactor(partySize);
    }

    /** Melee damage of a summoned enemy: times the square root of the party size when scaling. */
    public double getScaledKillMeleeDamage(KillObjective objective, int partySize) {
        return objective.getMeleeDamage() * Math.sqrt(partyFactor(partySize));
    }

    /** Ki damage of a summoned enemy: times the square root of the party size when scaling. */
    public double getScaledKillKiDamage(KillObjective objective, int partySize) {
        return objective.getKiDamage() * Math.sqrt(partyFactor(partySize));
    }

    private int partyFactor(int partySize) {
        return partyScaling ? Math.max(1, partySize) : 1;
    }
}
