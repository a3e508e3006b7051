package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Get the skill {@code skillId} to level {@code level}. */
public class SkillObjective extends QuestObjective {
    private final String skillId;

    public SkillObjective(String skillId, int level) {
        super(ObjectiveType.SKILL, level);
        this.skillId = skillId == null ? "" : skillId;
    }

    public String getSkillId() { return skillId; }

    public int getLevel() { return getRequired(); }

    /** Context: the skill id and its current level. Progress is that level. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 1 && context[0] instanceof String id && skillId.equalsIgnoreCase(id)
                && context[1] instanceof Integer level) {
            setProgress(level);
        }
        return isCompleted();
    }
}
