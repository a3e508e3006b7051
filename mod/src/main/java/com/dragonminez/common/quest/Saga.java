package com.dragonminez.common.quest;

import java.util.List;

/**
 * A story arc: its quests in the order they are played. A saga may require another saga to be
 * finished first ({@link SagaRequirements#previousSagaId()}).
 */
public class Saga {

    /** What opens a saga: every quest of the previous saga completed. */
    public record SagaRequirements(String previousSagaId) {
    }

    private final String id;
    private final String name;
    private final List<Quest> quests;
    private final SagaRequirements requirements;

    public Saga(String id, String name, List<Quest> quests, SagaRequirements requirements) {
        this.id = id;
        this.name = name == null ? id : name;
        this.quests = quests == null ? List.of() : List.copyOf(quests);
        this.requirements = requirements;
    }

    public String getId() { return id; }
    /** Text key (or plain text) of the saga's name. */
    public String getName() { return name; }
    /** The quests in play order. */
    public List<Quest> getQuests() { return quests; }
    public SagaRequirements getRequirements() { return requirements; }

    /** The quest numbered {@code questId}, or null. */
    public Quest getQuestById(int questId) {
        for (Quest quest : quests) {
            if (quest.getId() == questId) return quest;
        }
        return null;
    }

    /** The position of the quest in play order, or -1. */
    public int indexOf(Quest quest) {
        return quests.indexOf(quest);
    }
}
