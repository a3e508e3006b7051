package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Interact (right-click) with an entity of type {@code entityTypeId}. */
public class InteractObjective extends QuestObjective {
    private final String entityTypeId;

    public InteractObjective(String entityTypeId) {
        super(ObjectiveType.INTERACT, 1);
        this.entityTypeId = entityTypeId == null ? "" : entityTypeId;
    }

    public String getEntityTypeId() { return entityTypeId; }

    /** Context: the id of the entity type interacted with. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof String id && entityTypeId.equalsIgnoreCase(id)) setProgress(1);
        return isCompleted();
    }
}
