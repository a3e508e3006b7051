package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsData;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Something a finished quest gives. A reward may be limited to some difficulties (the
 * "difficulties" list of a reward in the quest files); without a list it is given at every one.
 */
public abstract class QuestReward {

    /** The kinds of reward, as named by the "type" of a reward in the quest files. */
    public enum RewardType { TPS, SKILL }

    private final RewardType type;
    private final Set<Difficulty> difficulties;

    protected QuestReward(RewardType type, Set<Difficulty> difficulties) {
        this.type = type;
        this.difficulties = difficulties == null || difficulties.isEmpty()
                ? EnumSet.allOf(Difficulty.class) : EnumSet.copyOf(difficulties);
    }

    public RewardType getType() {
        return type;
    }

    /** The difficulties this reward is given at. */
    public Set<Difficulty> getDifficulties() {
        return Set.copyOf(difficulties);
    }

    public boolean isUnlockedFor(Difficulty difficulty) {
        return difficulty != null && difficulties.contains(difficulty);
    }

    /** Whether the reward is limited to some difficulties only. */
    public boolean isDifficultyLimited() {
        return difficulties.size() < Difficulty.values().length;
    }

    /** One line saying what the reward gives, with amounts scaled by {@code multiplier}. */
    public abstract Component getDescription(double multiplier);

    /** Gives the reward to the character, scaled by {@code multiplier}. */
    public abstract void grant(StatsData stats, double multiplier);
}
