package com.dragonminez.champions.cosmos;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skills;

/**
 * Gate of inter-cosmic travel without a pod: the player crosses space on their own ki, flying. As
 * ChampionsCosmosService.clientTravelAllowedCheck states it, that needs the fly skill switched on
 * at level 1 or more.
 */
public final class CosmosInterTravelGate {

    /** The skill that carries the player through space. */
    public static final String SKILL = "fly";

    private CosmosInterTravelGate() {}

    public static boolean canUseSpiritBomb(StatsData stats) {
        if (stats == null) return false;
        Skills skills = stats.getSkills();
        return skills != null && skills.isSkillActive(SKILL);
    }
}
