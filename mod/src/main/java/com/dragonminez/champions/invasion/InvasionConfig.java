/*
 * Holds tunable invasion and ambush settings, with the field initializers as defaults and FILE
 * holding the JSON file name. normalized() clamps every numeric field into a fixed range in place
 * and returns the same object, so it can be chained right after the settings are read. The boolean
 * switches are left as they are.
 */
package com.dragonminez.champions.invasion;

public final class InvasionConfig {
    public static final String FILE = "invasions.json";

    public boolean enabled = true;
    public int checkIntervalSeconds = 30;
    public int minIntervalMinutes = 90;
    public int maxIntervalMinutes = 180;
    public boolean requireDefenders = true;
    public int minDefenders = 1;
    public int retryMinutes = 10;
    public boolean skipDuringSiege = true;
    public int maxConcurrent = 4;
    public int abandonSeconds = 90;
    public boolean ambushEnabled = true;
    public double ambushChancePerCheck = 0.04;
    public int ambushCooldownMinutes = 25;
    public double healthMultiplier = 1.0D;
    public double damageMultiplier = 1.0D;
    public double countMultiplier = 1.0D;
    public double rewardMultiplier = 1.0D;
    public int maxAliveUnits = 40;
    public int leashDistance = 80;
    public int retreatSeconds = 8;
    public boolean hud = true;

    public InvasionConfig normalized() {
        checkIntervalSeconds = clamp(checkIntervalSeconds, 5, 3600);
        minIntervalMinutes = clamp(minIntervalMinutes, 1, 43200);
        // This runs after minIntervalMinutes is clamped so that the maximum never ends up below
        // the minimum. For example, min 200 and max 100 gives max 200.
        maxIntervalMinutes = clamp(maxIntervalMinutes, minIntervalMinutes, 43200);
        minDefenders = clamp(minDefenders, 0, 100);
        retryMinutes = clamp(retryMinutes, 1, 1440);
        maxConcurrent = clamp(maxConcurrent, 1, 64);
        abandonSeconds = clamp(abandonSeconds, 0, 3600);
        // The double fields go through d, so NaN or an infinity resets to the listed default
        // rather than to a bound.
        ambushChancePerCheck = d(ambushChancePerCheck, 0.0D, 1.0D, 0.04D);
        ambushCooldownMinutes = clamp(ambushCooldownMinutes, 1, 10080);
        // healthMultiplier keeps a tiny positive floor, while the damage and reward multipliers
        // may reach zero.
        healthMultiplier = d(healthMultiplier, 0.000001D, 1_000_000_000_000.0D, 1.0D);
        damageMultiplier = d(damageMultiplier, 0.0D, 1_000_000_000_000.0D, 1.0D);
        countMultiplier = d(countMultiplier, 0.01D, 100.0D, 1.0D);
        rewardMultiplier = d(rewardMultiplier, 0.0D, 1_000_000_000_000.0D, 1.0D);
        maxAliveUnits = clamp(maxAliveUnits, 1, 400);
        leashDistance = clamp(leashDistance, 24, 512);
        retreatSeconds = clamp(retreatSeconds, 0, 120);
        return this;
    }

    /**
     * Returns min when v is below it and max when v is above it. If min is greater than max, the
     * result is always min.
     */
    static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Non-finite input returns fallback without clamping. Finite input is bounded like clamp, so
     * d(2.5, 0, 1, 0.04) is 1.0 and d(NaN, 0, 1, 0.04) is 0.04.
     */
    static double d(double v, double min, double max, double fallback) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
    }
}
