/*
 * Pure decision helpers for the hybrid NPC: whether to fly, the delay between decisions, the
 * ground chase speed, and how to score and pick actions. contextualWeight starts from 1 and
 * multiplies for range fit, repetition and target state. weighted then picks among choices in
 * proportion to such weights, drawing from either a java.util.Random or a RandomSource.
 */
package com.dragonminez.champions.npc;

import java.util.List;
import java.util.Random;
import java.util.function.DoubleSupplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.util.RandomSource;

/** Shared Champions Hybrid NPC decision policy, independent from CNPC objects. */
public final class ChampionsNpcAiPolicy {
    private ChampionsNpcAiPolicy() {}

    public static boolean shouldFly(boolean allowed, boolean currentlyFlying, boolean targetAirborne,
                                    boolean groundPathAvailable, double verticalDifference, double distance) {
        if (!allowed) return false;
        // Staying airborne needs lower thresholds (1.65 vertical, 3.25 distance) than taking off
        // (3.25 and 4.5), so the NPC does not flip between flying and walking near a single
        // boundary.
        if (currentlyFlying) return targetAirborne || verticalDifference > 1.65D
                || (!groundPathAvailable && distance > 3.25D);
        return verticalDifference > 3.25D
                || (targetAirborne && (verticalDifference > 0.55D || !groundPathAvailable))
                || (!groundPathAvailable && distance > 4.5D);
    }

    public static int decisionDelay(int aiTier) {
        return ChampionsNpcDifficulty.of(aiTier).decisionTicks();
    }

    public static double groundPursuitMultiplier(int aiTier, boolean burst) {
        // Tier is clamped to 1..5, so base runs from 1.1 to 1.5; a burst at tier 5 gives
        // 1.5*1.75=2.625.
        double base = 1.0D + Math.max(1, Math.min(5, aiTier)) * 0.10D;
        return burst ? base * 1.75D : base;
    }

    public static double contextualWeight(
            ChampionsNpcTuning.Action action, ChampionsNpcAiContext context,
            boolean repeated, int tier) {
        double weight = 1.0D;
        double range = context.distance();
        ChampionsNpcTuning.ActionRule rule = context.tuning().action(action);
        // Factors multiply: an in-range KI that is not repeated, against a receding target in
        // sight, gets 1*2*2=4, while a repeated out-of-range action gets 0.5.
        if (range >= rule.minRange() && range <= rule.maxRange()) weight *= 2.0D;
        if (repeated) weight *= 0.5D;
        if (action == ChampionsNpcTuning.Action.KI && context.targetReceding()
                && context.lineOfSight() && range <= rule.maxRange()) weight *= 2.0D;
        // Only tier 3 and above favour super dash and grab against a blocking or charging target.
        if (tier >= 3 && (context.targetBlocking() || context.targetCharging())
                && (action == ChampionsNpcTuning.Action.SUPER_DASH
                || action == ChampionsNpcTuning.Action.GRAB)) weight *= 2.0D;
        return weight;
    }

    public static <T> T weighted(List<T> choices, ToDoubleFunction<T> weight, Random random) {
        return weighted(choices, weight, random::nextDouble);
    }

    public static <T> T weighted(List<T> choices, ToDoubleFunction<T> weight, RandomSource random) {
        return weighted(choices, weight, random::m_188500_);
    }

    private static <T> T weighted(List<T> choices, ToDoubleFunction<T> weight,
                                  DoubleSupplier random) {
        if (choices == null || choices.isEmpty()) return null;
        // Non-positive, NaN and infinite weights are left out of the total and skipped in the loop
        // below, so the roll can never land on them.
        double total = choices.stream().mapToDouble(weight)
                .filter(weightedValue -> weightedValue > 0.0D && Double.isFinite(weightedValue)).sum();
        if (total <= 0.0D) return choices.get(0);
        // The weight function is applied again in the loop, so it must return the same value each
        // time for the roll to match the total.
        double roll = random.getAsDouble() * total;
        for (T choice : choices) {
            double value = weight.applyAsDouble(choice);
            // Subtracts each weight until the roll goes negative: with weights 1 and 3 and a draw
            // of 0.5, roll=2, the first choice leaves 1, and the second leaves -2 and is picked.
            if (value > 0.0D && (roll -= value) < 0.0D) return choice;
        }
        // Reached only when rounding leaves the roll non-negative after every weight; the last
        // element is returned even if its own weight was unusable.
        return choices.get(choices.size() - 1);
    }
}
