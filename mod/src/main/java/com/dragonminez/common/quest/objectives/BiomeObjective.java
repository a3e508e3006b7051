package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Reach the biome {@code biomeId}; an id starting with {@code #} names a biome tag. */
public class BiomeObjective extends QuestObjective {
    private final String biomeId;

    public BiomeObjective(String biomeId) {
        super(ObjectiveType.BIOME, 1);
        this.biomeId = biomeId == null ? "" : biomeId;
    }

    public String getBiomeId() { return biomeId; }

    /** Context: the id of the biome the player stands in. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof String id && biomeId.equalsIgnoreCase(id)) setProgress(1);
        return isCompleted();
    }
}
