/*
 * Bundles the target, distances, line of sight, ki, target blocking and charging flags and the
 * tuning into one immutable value that ChampionsNpcAiPolicy.contextualWeight reads.
 */
package com.dragonminez.champions.npc;

import net.minecraft.world.entity.LivingEntity;

/** Immutable snapshot consumed by pure Hybrid NPC policies. */
public record ChampionsNpcAiContext(
        LivingEntity target,
        double distance,
        double verticalDifference,
        boolean lineOfSight,
        double relativeDistanceDelta,
        double currentKi,
        double maxKi,
        boolean targetBlocking,
        boolean targetCharging,
        ChampionsNpcTuning tuning
) {
    /**
     * Only a delta above 0.05 counts as moving away, so small jitter and approaching do not.
     */
    public boolean targetReceding() { return relativeDistanceDelta > 0.05D; }
}
