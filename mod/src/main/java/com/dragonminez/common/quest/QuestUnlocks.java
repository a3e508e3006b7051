package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

/** Features a quest unlocks: a feature named after a quest is open once the player completed that quest. */
public final class QuestUnlocks {

    private QuestUnlocks() {
    }

    /** Whether the player completed the quest {@code questKey} (any saga quest key or side quest id). */
    public static boolean isCompleted(Player player, String questKey) {
        if (player == null || questKey == null) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return false;
        PlayerQuestData data = stats.getPlayerQuestData();
        return data.isQuestCompleted(questKey) || data.getRewardChoices().completedQuests().contains(questKey);
    }
}
