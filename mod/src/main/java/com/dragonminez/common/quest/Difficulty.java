package com.dragonminez.common.quest;

/**
 * The difficulty a player plays quests at. It sets how tough quest enemies are (their health and
 * the AI tier they fight with) and how much the quest rewards pay.
 */
public enum Difficulty {
    PEACEFUL(0, 0.5D, 0.5F),
    EASY(1, 0.75D, 0.75F),
    NORMAL(2, 1.0D, 1.0F),
    HARD(3, 1.5D, 1.5F);

    private final int aiTier;
    private final double hpMultiplier;
    private final float rewardMultiplier;

    Difficulty(int aiTier, double hpMultiplier, float rewardMultiplier) {
        this.aiTier = aiTier;
        this.hpMultiplier = hpMultiplier;
        this.rewardMultiplier = rewardMultiplier;
    }

    /** The AI tier quest enemies get when their objective names none. */
    public int aiTierId() {
        return aiTier;
    }

    /** Factor on the health of quest enemies. */
    public double hpMultiplier() {
        return hpMultiplier;
    }

    /** Factor on quest rewards. */
    public float questRewardMultiplier() {
        return rewardMultiplier;
    }
}
