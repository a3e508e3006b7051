package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Reach the structure {@code structureId}. */
public class StructureObjective extends QuestObjective {
    private final String structureId;

    public StructureObjective(String structureId) {
        super(ObjectiveType.STRUCTURE, 1);
        this.structureId = structureId == null ? "" : structureId;
    }

    public String getStructureId() { return structureId; }

    /** Context: the id of a structure the player stands in. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof String id && structureId.equalsIgnoreCase(id)) setProgress(1);
        return isCompleted();
    }
}
