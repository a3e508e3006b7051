package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/**
 * Summon a dragon with the Dragon Balls. An empty {@code dragonId} or {@code ballSetId} accepts
 * any dragon or any set of balls.
 */
public class DragonSummonObjective extends QuestObjective {
    private final String dragonId;
    private final String ballSetId;

    public DragonSummonObjective(String dragonId, String ballSetId) {
        super(ObjectiveType.DRAGON_SUMMON, 1);
        this.dragonId = dragonId == null ? "" : dragonId;
        this.ballSetId = ballSetId == null ? "" : ballSetId;
    }

    public String getDragonId() { return dragonId; }
    public String getBallSetId() { return ballSetId; }

    /** Whether a summon of this dragon with this set of balls counts. */
    public boolean matches(String dragon, String ballSet) {
        return (dragonId.isEmpty() || dragonId.equalsIgnoreCase(dragon))
                && (ballSetId.isEmpty() || ballSetId.equalsIgnoreCase(ballSet));
    }

    /** Context: the dragon id and the ball set id of the summon. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 1 && context[0] instanceof String dragon && context[1] instanceof String set
                && matches(dragon, set)) {
            setProgress(1);
        }
        return isCompleted();
    }
}
