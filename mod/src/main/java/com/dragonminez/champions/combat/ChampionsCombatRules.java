/*
 * Holds the tick and resource tuning values for the combat abilities, together with small pure
 * helpers that ability code uses to check resource payments, cooldowns, strike spacing and
 * escape-sequence progress; none of them keep state.
 */
package com.dragonminez.champions.combat;

// Gameplay constants for the Champions combat abilities.
public final class ChampionsCombatRules {
    public static final int FLOW_COOLDOWN_TICKS = 200;
    public static final int FLOW_WHIFF_COOLDOWN_TICKS = 40;
    public static final int FLOW_TARGET_RESISTANCE_TICKS = 100;
    public static final int GRAB_COOLDOWN_TICKS = 140;
    public static final int GRAB_WHIFF_COOLDOWN_TICKS = 40;
    public static final int GRAB_STARTUP_TICKS = 6;
    public static final int GRAB_WHIFF_RECOVERY_TICKS = 14;
    public static final int GRAB_TARGET_RESISTANCE_TICKS = 80;
    public static final int GRAB_MAX_TICKS = 80;
    public static final int GRAB_MAX_STRIKES = 4;
    public static final int GRAB_STRIKE_INTERVAL_TICKS = 5;
    public static final int GRAB_BREAKOUT_REQUIRED = 8;
    public static final int GRAB_BREAKOUT_RATE_PER_SECOND = 10;
    public static final int GRAB_BREAKOUT_CHAIN_GAP_TICKS = 16;
    public static final int GRAB_BREAKOUT_COOLDOWN_TICKS = 300;
    public static final int GRAB_TECHNICAL_LOCK_TICKS = 10;
    public static final int CLASH_IMPACT_TICKS = 8;
    public static final int CLASH_CONTEST_TICKS = 30;
    public static final int CLASH_RESOLUTION_TICKS = 16;
    public static final int CLASH_PULSES_PER_SECOND = 8;
    public static final int CLASH_EARLY_ADVANTAGE = 5;
    public static final float CLASH_STAMINA_COST = 1F;
    public static final int PURSUIT_WINDOW_TICKS = 12;
    public static final int AIR_RECOVERY_WINDOW_TICKS = 10;
    public static final float PURSUIT_STAMINA_COST = 6F;
    public static final float AIR_RECOVERY_STAMINA_COST = 5F;
    public static final double PURSUIT_STANDOFF = 2.4D;
    public static final int FOLLOWUP_MAX_LINKS = 2;
    public static final int FOLLOWUP_WINDOW_TICKS = 20;
    public static final int FOLLOWUP_STRIKE_WINDOW_TICKS = 8;
    public static final int FOLLOWUP_RECOVERY_TICKS = 8;
    public static final float FOLLOWUP_SECOND_COST_MULTIPLIER = 1.5F;
    public static final float FOLLOWUP_FIRST_DAMAGE_MULTIPLIER = 0.85F;
    public static final float FOLLOWUP_SECOND_DAMAGE_MULTIPLIER = 0.65F;
    public static final float VANISH_PURSUIT_STAMINA_COST = 8F;
    public static final float DEFENSIVE_VANISH_STAMINA_COST = 10F;
    public static final float VANISH_PURSUIT_ENERGY_PERCENT = 0.05F;
    public static final float DEFENSIVE_VANISH_ENERGY_PERCENT = 0.075F;
    public static final float FLOW_STAMINA_COST = 5F;
    public static final float FLOW_ENERGY_COST = 5F;
    public static final float GRAB_STAMINA_COST = 5F;
    public static final float GRAB_ENERGY_COST = 0F;

    /**
     * Lets a value that falls just under its cost through float rounding still pay: stamina
     * 4.99995 against cost 5 passes.
     */
    private static final float RESOURCE_EPSILON = 0.0001F;

    private ChampionsCombatRules() {}

    /**
     * Any non-finite input or negative cost fails; otherwise both resources must cover their cost,
     * so stamina 4.9 against a cost of 5 fails.
     */
    public static boolean canPay(float stamina, float energy, float staminaCost, float energyCost) {
        return Float.isFinite(stamina) && Float.isFinite(energy)
                && Float.isFinite(staminaCost) && Float.isFinite(energyCost)
                && staminaCost >= 0F && energyCost >= 0F
                && stamina + RESOURCE_EPSILON >= staminaCost
                && energy + RESOURCE_EPSILON >= energyCost;
    }

    public static long cooldownRemaining(long readyAt, long now) {
        // Never negative: readyAt 300 at now 250 gives 50, and any now past 300 gives 0.
        return Math.max(0L, readyAt - now);
    }

    // Long.MIN_VALUE marks that no strike has happened yet.
    static boolean strikeIntervalElapsed(long lastStrikeAt, long now, int intervalTicks) {
        if (lastStrikeAt == Long.MIN_VALUE) return true;
        // A clock reading earlier than the last strike counts as not elapsed.
        if (now < lastStrikeAt) return false;
        // A negative interval is treated as zero; last strike 100, now 105, interval 5 gives true.
        return now - lastStrikeAt >= Math.max(0L, intervalTicks);
    }

    public static boolean validProgress(int progress, int required) {
        // Progress must lie within 0..required inclusive; a required count of zero or less is
        // never valid.
        return required > 0 && progress >= 0 && progress <= required;
    }

    // A wrong key restarts the sequence, counting as its first step when it matches keys[0].
    static int advanceEscapeSequence(int[] keys, int progress, int pressed) {
        // Only key indexes 0 to 3 are accepted; anything else, or an empty sequence, resets
        // progress to 0.
        if (keys == null || keys.length == 0 || pressed < 0 || pressed > 3) return 0;
        // Progress is clamped into the array so a finished or out-of-range value still indexes
        // safely. With keys {2,0,3}: progress 1 and press 0 gives 2, progress 2 and press 3 gives
        // 3 (complete), progress 1 and press 2 restarts at 1.
        int safeProgress = Math.max(0, Math.min(keys.length - 1, progress));
        if (pressed == keys[safeProgress]) return Math.min(keys.length, safeProgress + 1);
        return pressed == keys[0] ? 1 : 0;
    }
}
