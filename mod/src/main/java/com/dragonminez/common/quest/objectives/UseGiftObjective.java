/*
 * Holds a gift-use objective: count clamped to at least 1 and also passed to the superclass, gift
 * defaulting to empty, an inFight flag and fallback defaulting to "complete"; checkProgress
 * ignores its context and returns isCompleted().
 */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import lombok.Getter;

@Getter
public class UseGiftObjective extends QuestObjective {
    private final int count;
    private final String gift;
    private final boolean inFight;
    private final String fallback;

    public UseGiftObjective(int count, String gift, boolean inFight, String fallback) {
        super(ObjectiveType.USE_GIFT, Math.max(1, count));
        this.count = Math.max(1, count);
        this.gift = gift != null ? gift : "";
        this.inFight = inFight;
        this.fallback = fallback != null ? fallback : "complete";
    }

    @Override
    public boolean checkProgress(Object... context) {
        return isCompleted();
    }
}
