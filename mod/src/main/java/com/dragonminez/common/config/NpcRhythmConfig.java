/*
 * Holds the NPC fight-rhythm tuning as global switches and scalars plus one nullable array per
 * tier field. Every array starts as a copy of that field's column from NpcRhythmRules.DEFAULTS.
 * tier() rebuilds a full NpcRhythmRules.Tier by taking each field from its array slot and using
 * the built-in row wherever the array is null, too short, or holds a null or non-finite entry. The
 * scalar getters clamp their values, and the sub-switches turn off when the master switch is off.
 */
package com.dragonminez.common.config;

import com.dragonminez.champions.npc.rhythm.NpcRhythmRules;

import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import lombok.Getter;

/**
 * Tuning for the PvE NPC fight rhythm. Parallel arrays are indexed by tier-1
 * (tier 1..5, out[0] = Tier I). A null or missing entry inherits the
 * built-in value from NpcRhythmRules.defaults.
 */
@Getter
public class NpcRhythmConfig {
    private String _comment = "PvE NPC fight rhythm. Saga NPCs open with a wind-up, throw short strings at a strike cadence (the player's combo animations), " +
            "sometimes end with a charged heavy, then recover (punish window). They defend only against an opener (never inside your combo) and answer a broken " +
            "hitstun budget with a visible breakout instead of an instant punch. Times in combat ticks (50 ms). Per-tier arrays: tier 1..5. dpsScale 1 = as many " +
            "melee hits per minute as the old fixed swing timer. attackersPerTarget: NPCs pressing one target at once (others circle).";

    /**
     * A null Boolean reads as on for every switch here, because each getter tests for null before
     * reading the value.
     */
    private Boolean enabled = true;
    private Boolean sagaStrings = true;
    private Boolean hybridRules = true;
    private Boolean otherMobsReengage = true;
    private Integer otherMobReengageTicks = 10;
    private Integer attackersPerTarget = 2;
    private Double dpsScale = 1.0;

    /**
     * The column helpers are static, so they can run in these field initialisers; a new instance
     * therefore already holds the built-in values for every tier.
     */
    private Double[] aggression = column(t -> t.aggression());
    private Integer[] comboMin = icolumn(t -> t.comboMin());
    private Integer[] comboMax = icolumn(t -> t.comboMax());
    private Integer[] strikeTicks = icolumn(t -> t.strikeTicks());
    private Integer[] telegraphTicks = icolumn(t -> t.telegraphTicks());
    private Double[] heavyChance = column(t -> t.heavyChance());
    private Integer[] heavyChargeTicks = icolumn(t -> t.heavyChargeTicks());
    private Boolean[] heavyArmor = bcolumn();
    private Double[] heavyPush = column(t -> t.heavyPush());
    private Double[] heavyLift = column(t -> t.heavyLift());
    private Integer[] recoveryTicks = icolumn(t -> t.recoveryTicks());
    private Integer[] reengageTicks = icolumn(t -> t.reengageTicks());
    private Double[] guardChance = column(t -> t.guardChance());
    private Integer[] guardTicks = icolumn(t -> t.guardTicks());
    private Integer[] guardHits = icolumn(t -> t.guardHits());
    private Double[] dodgeChance = column(t -> t.dodgeChance());
    private Double[] breakoutChance = column(t -> t.breakoutChance());

    public boolean enabled() {
        return enabled == null || enabled;
    }

    public boolean sagaStrings() {
        // The sub-switches depend on the master flag, so enabled=false turns this off even when
        // sagaStrings is true.
        return enabled() && (sagaStrings == null || sagaStrings);
    }

    public boolean hybridRules() {
        return enabled() && (hybridRules == null || hybridRules);
    }

    public boolean otherMobsReengage() {
        return enabled() && (otherMobsReengage == null || otherMobsReengage);
    }

    public int otherMobReengageTicks() {
        // Clamps to 0..40, so 60 becomes 40, -5 becomes 0 and null becomes 10.
        return Math.max(0, Math.min(40, otherMobReengageTicks == null ? 10 : otherMobReengageTicks));
    }

    public int attackersPerTarget() {
        // At least one attacker always presses a target, so 0 becomes 1 and 12 becomes 8.
        return Math.max(1, Math.min(8, attackersPerTarget == null ? 2 : attackersPerTarget));
    }

    public double dpsScale() {
        // NaN or infinity gives 1.0, and finite values clamp to 0.25..4.0, so 10 becomes 4.0.
        return dpsScale == null || !Double.isFinite(dpsScale) ? 1.0 : Math.max(0.25, Math.min(4.0, dpsScale));
    }

    /** The effective row for a tier; defaults apply per missing array slot. */
    public NpcRhythmRules.Tier tier(int tier) {
        final NpcRhythmRules.Tier d = NpcRhythmRules.defaults(tier);
        // The slot index comes from the tier number in the defaults row rather than from the raw
        // argument, so the array slot always matches the row that supplies the fallbacks.
        final int i = d.tier() - 1;
        return new NpcRhythmRules.Tier(d.tier(), get(aggression, i, d.aggression()), get(comboMin, i, d.comboMin()),
                get(comboMax, i, d.comboMax()), get(strikeTicks, i, d.strikeTicks()),
                get(telegraphTicks, i, d.telegraphTicks()), get(heavyChance, i, d.heavyChance()),
                get(heavyChargeTicks, i, d.heavyChargeTicks()), get(heavyArmor, i, d.heavyArmor()),
                get(heavyPush, i, d.heavyPush()), get(heavyLift, i, d.heavyLift()),
                get(recoveryTicks, i, d.recoveryTicks()), get(reengageTicks, i, d.reengageTicks()),
                get(guardChance, i, d.guardChance()), get(guardTicks, i, d.guardTicks()),
                get(guardHits, i, d.guardHits()), get(dodgeChance, i, d.dodgeChance()),
                get(breakoutChance, i, d.breakoutChance()));
    }

    private static double get(Double[] a, int i, double fallback) {
        // If the config array is shorter than the tier count, later tiers use the fallback; for
        // example, a length-3 array with tier 5 gives i=4 and the built-in value.
        return a != null && i < a.length && a[i] != null && Double.isFinite(a[i]) ? a[i] : fallback;
    }

    private static int get(Integer[] a, int i, int fallback) {
        // Integer entries pass through unclamped; only a null array, a short array or a null slot
        // falls back.
        return a != null && i < a.length && a[i] != null ? a[i] : fallback;
    }

    private static boolean get(Boolean[] a, int i, boolean fallback) {
        return a != null && i < a.length && a[i] != null ? a[i] : fallback;
    }

    private static Double[] column(ToDoubleFunction<NpcRhythmRules.Tier> f) {
        // The array length follows NpcRhythmRules.DEFAULTS, so it has one slot per built-in tier.
        final Double[] out = new Double[NpcRhythmRules.DEFAULTS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = f.applyAsDouble(NpcRhythmRules.DEFAULTS[i]);
        }
        return out;
    }

    private static Integer[] icolumn(ToIntFunction<NpcRhythmRules.Tier> f) {
        final Integer[] out = new Integer[NpcRhythmRules.DEFAULTS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = f.applyAsInt(NpcRhythmRules.DEFAULTS[i]);
        }
        return out;
    }

    private static Boolean[] bcolumn() {
        final Boolean[] out = new Boolean[NpcRhythmRules.DEFAULTS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = NpcRhythmRules.DEFAULTS[i].heavyArmor();
        }
        return out;
    }
}
