package com.dragonminez.champions.cosmos;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skills;

/**
 * Gate of inter-cosmic travel without a pod: the player crosses space on their own ki, which needs
 * the flight skill learned.
 */
public final class CosmosInterTravelGate {

    /** The skill that carries the player through space. */
    public static final String SKILL = "fly";

    private CosmosInterTravelGate() {}

    public static boolean canUseSpiritBomb(StatsData stats) {
        if (stats == null) return false;
        Skills skills = stats.getSkills();
        return skills != null && skills.hasSkill(SKILL) && skills.getSkillLevel(SKILL) > 0;
    }
}
