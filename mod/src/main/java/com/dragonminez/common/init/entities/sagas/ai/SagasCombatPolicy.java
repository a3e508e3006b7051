package com.dragonminez.common.init.entities.sagas.ai;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.random.RandomGenerator;

/**
 * The combat choice of a saga fighter, shared with other NPCs: given the fight as it stands (the
 * distance, its own health, what the target is doing and which combos and skills it has), it
 * decides whether to cast a skill, start a combo or close in, and how fast to move.
 */
public final class SagasCombatPolicy {
    /** Within this distance a combo can start. */
    public static final double MELEE_RANGE = 3.5D;
    /** Beyond this distance skills are preferred to closing in. */
    public static final double RANGED_RANGE = 6.0D;

    private SagasCombatPolicy() {
    }

    /** What a skill does in a fight; the same names as the fighters' skill roles. */
    public enum Role {
        PROJECTILE_FAST, RANGED_TRAVEL, HITSCAN, ZONING, GUARD_BREAK
    }

    public enum Kind {
        CAST, COMBO, APPROACH, HOLD
    }

    public enum Motion {
        WALK_SLOW, RUN, DASH
    }

    /**
     * The fight as the fighter sees it. skills are the castable skills, each with a role and a
     * weight given by the two functions.
     */
    public record Context<T>(boolean advanced, double distance, float healthFraction, boolean targetApproaching,
            boolean targetBlocking, boolean targetCasting, boolean targetHelpless, boolean targetTransforming,
            boolean comboAvailable, boolean grabbing, boolean canCloseGap, List<?> combos, List<T> skills,
            Function<T, Role> role, ToDoubleFunction<T> weight) {
    }

    /** What to do: the kind of action, the skill for a cast, and how to move. */
    public record Decision<T>(Kind kind, T skill, Motion motion) {
    }

    public static <T> Decision<T> decide(Context<T> context, RandomGenerator random) {
        double distance = context.distance();
        boolean inMelee = distance <= MELEE_RANGE;
        // A helpless target in reach is punished with a combo.
        if (context.targetHelpless() && inMelee && context.comboAvailable()) {
            return new Decision<>(Kind.COMBO, null, Motion.WALK_SLOW);
        }
        // A target that casts or transforms is interrupted from range when possible.
        if ((context.targetCasting() || context.targetTransforming()) && !context.skills().isEmpty()) {
            T skill = pick(context, random, Role.HITSCAN, Role.PROJECTILE_FAST, Role.GUARD_BREAK);
            if (skill != null) return new Decision<>(Kind.CAST, skill, Motion.WALK_SLOW);
        }
        if (inMelee && context.comboAvailable()) {
            return new Decision<>(Kind.COMBO, null, Motion.WALK_SLOW);
        }
        if (distance > RANGED_RANGE && !context.skills().isEmpty()) {
            double chance = context.advanced() ? 0.65D : 0.5D;
            if (random.nextDouble() < chance) {
                T skill = distance > 16.0D
                        ? pick(context, random, Role.RANGED_TRAVEL, Role.ZONING, Role.HITSCAN)
                        : pick(context, random, Role.PROJECTILE_FAST, Role.HITSCAN, Role.GUARD_BREAK);
                if (skill == null) skill = pick(context, random);
                if (skill != null) return new Decision<>(Kind.CAST, skill, Motion.WALK_SLOW);
            }
        }
        if (inMelee) {
            return new Decision<>(Kind.HOLD, null, Motion.WALK_SLOW);
        }
        Motion motion = !context.canCloseGap() || distance <= RANGED_RANGE ? Motion.WALK_SLOW
                : distance > 16.0D || context.advanced() ? Motion.DASH : Motion.RUN;
        // A hurt fighter that is not advanced does not rush a target coming at it.
        if (!context.advanced() && context.healthFraction() < 0.25F && context.targetApproaching()) {
            motion = Motion.WALK_SLOW;
        }
        return new Decision<>(Kind.APPROACH, null, motion);
    }

    /** A skill of one of the given roles (any role when none is given), by weight; null if none. */
    private static <T> T pick(Context<T> context, RandomGenerator random, Role... roles) {
        double total = 0.0D;
        for (T skill : context.skills()) {
            if (matches(context, skill, roles)) total += Math.max(0.0D, context.weight().applyAsDouble(skill));
        }
        if (total <= 0.0D) return null;
        double roll = random.nextDouble() * total;
        for (T skill : context.skills()) {
            if (!matches(context, skill, roles)) continue;
            roll -= Math.max(0.0D, context.weight().applyAsDouble(skill));
            if (roll <= 0.0D) return skill;
        }
        return null;
    }

    private static <T> boolean matches(Context<T> context, T skill, Role... roles) {
        if (roles.length == 0) return true;
        Role role = context.role().apply(skill);
        for (Role r : roles) {
            if (r == role) return true;
        }
        return false;
    }
}
