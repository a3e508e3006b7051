package com.dragonminez.champions.npc.rhythm;

import java.util.random.RandomGenerator;

/**
 * The melee rhythm of a Champions NPC: per-tier tuning, string planning, the timing of wind-ups, gaps and pauses,
 * and the choice of breakout.
 *
 * Every rule here is pure: the caller supplies the tier, the plan and a random source and reads back a decision.
 */
public final class NpcRhythmRules {

    private NpcRhythmRules() {
    }

    /**
     * Combat tuning for one tier; durations are in ticks. The constructor clamps every value into its allowed range.
     */
    public record Tier(
            int tier,
            double aggression,
            int comboMin,
            int comboMax,
            int strikeTicks,
            int telegraphTicks,
            double heavyChance,
            int heavyChargeTicks,
            boolean heavyArmor,
            double heavyPush,
            double heavyLift,
            int recoveryTicks,
            int reengageTicks,
            double guardChance,
            int guardTicks,
            int guardHits,
            double dodgeChance,
            double breakoutChance) {

        /**
         * The compact constructor clamps every component, so out-of-range or non-finite input from
         * any caller still yields a usable tier.
         */
        public Tier {
            tier = clamp(tier, 1, 5);
            aggression = unit(aggression);
            comboMin = clamp(comboMin, 1, 6);
            // comboMin is clamped first, so comboMax is never below it and plan always draws from
            // a range of at least one length.
            comboMax = clamp(comboMax, comboMin, 6);
            strikeTicks = clamp(strikeTicks, 6, 30);
            telegraphTicks = clamp(telegraphTicks, 3, 30);
            heavyChance = unit(heavyChance);
            heavyChargeTicks = clamp(heavyChargeTicks, 6, 40);
            // A non-finite push falls back to 0.6 and a non-finite lift to 0.12 before clamping to
            // 0..3 and -1..2.
            heavyPush = Math.max(0.0, Math.min(3.0, finite(heavyPush, 0.6)));
            heavyLift = Math.max(-1.0, Math.min(2.0, finite(heavyLift, 0.12)));
            recoveryTicks = clamp(recoveryTicks, 4, 60);
            reengageTicks = clamp(reengageTicks, 0, 40);
            guardChance = unit(guardChance);
            guardTicks = clamp(guardTicks, 4, 60);
            guardHits = clamp(guardHits, 1, 12);
            dodgeChance = unit(dodgeChance);
            breakoutChance = unit(breakoutChance);
        }
    }

    /**
     * Indexed by tier minus one, so entry order must match tiers 1 to 5.
     */
    public static final Tier[] DEFAULTS = {
            new Tier(1, 0.6, 1, 2, 13, 11, 0.15, 16, false, 0.5, 0.10, 18, 16, 0.04, 14, 2, 0.0, 0.35),
            new Tier(2, 0.8, 2, 3, 13, 10, 0.25, 15, false, 0.55, 0.12, 18, 13, 0.10, 16, 3, 0.05, 0.55),
            new Tier(3, 0.8, 2, 3, 12, 9, 0.35, 14, false, 0.65, 0.15, 18, 11, 0.18, 18, 3, 0.09, 0.75),
            new Tier(4, 0.9, 3, 4, 11, 8, 0.45, 13, true, 0.85, 0.25, 16, 9, 0.26, 20, 4, 0.13, 0.9),
            new Tier(5, 1.0, 3, 5, 10, 7, 0.55, 12, true, 1.0, 0.32, 14, 7, 0.34, 22, 5, 0.18, 1.0)
    };

    public static Tier defaults(int tier) {
        // Out-of-range tiers clamp rather than throw, e.g. tier 9 returns the tier 5 row and tier
        // 0 the tier 1 row.
        return DEFAULTS[clamp(tier, 1, 5) - 1];
    }

    public static final int OPENER_WINDOW = 20;

    /** The shortest pause between strings. */
    public static final int MIN_NEUTRAL = 4;

    /** The longest pause between strings, whatever the tier. */
    public static final int MAX_NEUTRAL = 80;

    /** Knockback of a finisher. */
    public static final double FINISHER_PUSH = 0.38;
    public static final double FINISHER_LIFT = 0.06;

    /* ---- attack indices ---- */

    public static final int JAB = 0;
    public static final int CROSS = 1;
    public static final int HOOK = 2;
    public static final int LOW_KICK = 3;
    public static final int UPPER = 4;
    public static final int FRONT_KICK = 5;

    /** Marks the charged heavy that ends a planned string. */
    public static final int HEAVY = -1;

    /**
     * Plans one string from the tier: which attack each swing throws.
     *
     * @return swing indices in order; {@link #HEAVY} marks the charged finisher.
     */
    public static int[] plan(Tier t, RandomGenerator r) {
        // Example: comboMin 2, comboMax 3 gives 2 + nextInt(2), so 2 or 3 swings. When min equals
        // max, no random value is drawn.
        int length = t.comboMin + (t.comboMax > t.comboMin ? r.nextInt(t.comboMax - t.comboMin + 1) : 0);
        boolean heavy = r.nextDouble() < t.heavyChance;
        // A one-swing string that rolls heavy has no light swings and is the heavy alone.
        int lights = heavy ? length - 1 : length;

        int[] out = new int[length];
        if (lights == 1) {
            out[0] = r.nextDouble() < 0.7 ? JAB : LOW_KICK;
        } else if (lights > 1) {
            // Jab, cross, hook, then low kicks; the last light swing is an uppercut or a front kick.
            for (int i = 0; i < lights - 1; i++) {
                // Example: five light swings give JAB, CROSS, HOOK, LOW_KICK, then UPPER or
                // FRONT_KICK.
                out[i] = Math.min(LOW_KICK, i);
            }
            out[lights - 1] = r.nextBoolean() ? UPPER : FRONT_KICK;
        }
        if (heavy) {
            out[length - 1] = HEAVY;
        }
        return out;
    }

    /** The wind-up before the first swing: the heavy's charge if the string opens with it, else the telegraph. */
    public static int openingTicks(Tier t, int[] plan) {
        // Only a one-swing heavy plan opens with HEAVY. An empty plan uses the telegraph.
        return plan.length > 0 && plan[0] == HEAVY ? t.heavyChargeTicks : t.telegraphTicks;
    }

    /**
     * Gap before a given swing: light swings follow the strike cadence, a charged heavy waits out its full charge.
     * The recovery after a string is added in {@link #stringSpan}.
     */
    public static int gapBefore(Tier t, int[] plan, int i) {
        return plan[i] == HEAVY ? t.heavyChargeTicks : t.strikeTicks;
    }

    /** Ticks to play a whole planned string: opener wind-up, inter-swing gaps, and the recovery that follows the last. */
    public static int stringSpan(Tier t, int[] plan) {
        // The first swing's wait is the opening wind-up, so the gap loop starts at 1. Example,
        // tier 3 plan JAB, CROSS, HEAVY: 9 + 12 + 14 + 18 = 53.
        int span = openingTicks(t, plan) + t.recoveryTicks;
        for (int i = 1; i < plan.length; i++) {
            span += gapBefore(t, plan, i);
        }
        return span;
    }

    /**
     * The pause between strings: the legacy budget (strikes times interval) divided by the damage scale, minus the
     * ticks already spent, clamped to {@link #MIN_NEUTRAL}..{@link #MAX_NEUTRAL}.
     */
    public static int neutralTicks(int strikes, int spent, int legacyInterval, double dpsScale) {
        // A non-finite scale, or one at or below 0.05, reads as neutral.
        double scale = Double.isFinite(dpsScale) && dpsScale > 0.05 ? dpsScale : 1.0;
        // Negative strikes count as 0 and the interval as at least 1. Example: 3 strikes, interval
        // 20, scale 1.5 gives 40. With 30 spent that leaves 10.
        int budget = (int) Math.round(Math.max(0, strikes) * Math.max(1, legacyInterval) / scale);
        return clamp(budget - spent, MIN_NEUTRAL, MAX_NEUTRAL);
    }

    /** The cadence at which the victim is struck: the tier's strike ticks. */
    public static int victimCadence(Tier t) {
        return t.strikeTicks;
    }

    /**
     * Animation speed of a strike: fewer strike ticks play faster, clamped to 0.55..1.35.
     */
    public static float strikeSpeed(Tier t) {
        // Example: 12 strike ticks play at 1.0, 10 at 1.2, and 30 would give 0.4, raised to 0.55.
        return (float) Math.max(0.55, Math.min(1.35, 12.0 / Math.max(1, t.strikeTicks)));
    }

    /* ---- block / evade breakout ---- */

    /** How the NPC breaks out of a bind, if at all. */
    public enum Breakout { NONE, BURST, VANISH, EVADE, GUARD }

    /**
     * Decides whether the NPC attempts a breakout and which one. Vanish and evade are only weighted in when
     * available, vanish more heavily at higher tiers; burst and guard are always possible.
     */
    public static Breakout breakout(Tier t, boolean canVanish, boolean canEvade, RandomGenerator r) {
        // A breakoutChance of 1.0 never returns NONE, and 0.0 always does.
        if (r.nextDouble() >= t.breakoutChance) {
            return Breakout.NONE;
        }
        double burst = 3.0;
        // Vanish weight rises by 0.5 per tier: 1.0 at tier 1 and 3.0 at tier 5.
        double vanish = canVanish ? 2.0 + 0.5 * (t.tier - 3) : 0.0;
        double evade = canEvade ? 2.0 : 0.0;
        double guard = 2.0;

        // Weights are taken off the roll in order. Example, tier 5 with both available: total 10,
        // so burst 30%, vanish 30%, evade and guard 20% each.
        double roll = r.nextDouble() * (burst + vanish + evade + guard);
        if ((roll -= burst) < 0) {
            return Breakout.BURST;
        }
        if ((roll -= vanish) < 0) {
            return Breakout.VANISH;
        }
        if ((roll -= evade) < 0) {
            return Breakout.EVADE;
        }
        return Breakout.GUARD;
    }

    /**
     * Ticks to wait before re-engaging after a breakout: half the re-engage time (at least 4) after a burst, 4 after a
     * vanish, the re-engage time (at least 8) after an evade, and the plain re-engage time otherwise.
     */
    public static int afterBreakout(Tier t, Breakout b) {
        return switch (b) {
            // Integer halving: re-engage 13 gives 6, and 7 gives 3, raised to 4.
            case BURST -> Math.max(4, t.reengageTicks / 2);
            case EVADE -> Math.max(8, t.reengageTicks);
            case VANISH -> 4;
            default -> t.reengageTicks;
        };
    }

    static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    static double unit(double v) {
        // A non-finite chance becomes 0 and disables that behaviour rather than passing NaN into
        // comparisons.
        return Double.isFinite(v) ? Math.max(0.0, Math.min(1.0, v)) : 0.0;
    }

    static double finite(double v, double fallback) {
        return Double.isFinite(v) ? v : fallback;
    }
}
