package com.dragonminez.champions.combat;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Cooldowns;

/** Cooldowns of the regular (technique) ultimates, as the stats record them. */
public final class ChampionsRegularUlt {

    private ChampionsRegularUlt() {
    }

    /**
     * The full length of the technique cooldown under {@code key}: the maximum the stats recorded
     * when it started, never below the remaining ticks. Null data gives the remaining ticks.
     */
    public static int totalCooldownTicks(StatsData data, String key, int remaining) {
        if (data == null || key == null) return remaining;
        Cooldowns.State state = data.getCooldowns().getStateExact(key);
        return Math.max(remaining, state == null ? 0 : state.maximum());
    }
}
