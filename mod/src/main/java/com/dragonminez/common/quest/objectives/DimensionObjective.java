package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Reach the dimension {@code dimensionId} (for example {@code minecraft */
public class DimensionObjective extends QuestObjective {
    private final String dimensionId;

    public DimensionObjective(String dimensionId) {
        super(ObjectiveType.DIMENSION, 1);
        this.dimensionId = dimensionId == null ? "" : dimensionId;
    }

    public String getDimensionId() { return dimensionId; }

    /** Context: the_nether}).:the id of the dimension the player is in. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof String id && dimensionId.equalsIgnoreCase(id)) setProgress(1);
        return isCompleted();
    }
}
