package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Talk with the quest NPC whose id is {@code npcId}. */
public class TalkToObjective extends QuestObjective {
    private final String npcId;

    public TalkToObjective(String npcId) {
        super(ObjectiveType.TALK_TO, 1);
        this.npcId = npcId == null ? "" : npcId;
    }

    public String getNpcId() { return npcId; }

    public boolean matchesNpc(String id) {
        return id != null && npcId.equalsIgnoreCase(id);
    }

    /** Context: the id of the NPC talked to. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof String id && matchesNpc(id)) setProgress(1);
        return isCompleted();
    }
}
