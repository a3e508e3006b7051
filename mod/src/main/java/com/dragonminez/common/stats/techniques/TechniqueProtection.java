package com.dragonminez.common.stats.techniques;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;

/** Protection rules for preset techniques. */
public final class TechniqueProtection {

    private TechniqueProtection() {}

    /** Returns whether a technique is a permanent preset (predefined, strike or ultimate). */
    public static boolean isPermanent(String techniqueId) {
        return techniqueId != null
                && !techniqueId.isEmpty()
                && (PredefinedTechniques.REGISTRY.containsKey(techniqueId)
                || PredefinedTechniques.STRIKE_REGISTRY.containsKey(techniqueId)
                || ChampionsUltimateAttacks.isUltimate(techniqueId));
    }
}
