/*
 * Holds the tunable numbers for planet levels, exponential stats and rewards, serialized as the
 * file named by FILE. normalized() edits the instance in place and returns it for chaining. It
 * clamps each numeric field to a range and replaces non-finite values and blank number strings
 * with defaults. Callers normalize after loading or editing.
 */
package com.dragonminez.champions.planet;

import java.util.LinkedHashMap;
import java.util.Map;

/** Exponential planet-power tuning. */
public final class PlanetPowerConfig {
    public static final String FILE = "planet_power.json";

    /** Master switch for planet scaling. */
    public boolean enabled = true;

    /**
     * Blocks of x-z distance per level step. normalized() keeps this at 16 or more, so the level
     * formula never divides by zero.
     */
    public double blocksPerLevel = 3_072.0;
    public int levelJitter = 2;
    public int minLevel = 1;
    public int maxLevel = 0; // 0 = unlimited
    /**
     * Level bonus per climate, keyed by upper-case climate name; climates without an entry add
     * nothing.
     */
    public Map<String, Integer> climateBonus = new LinkedHashMap<>(Map.of(
            "VOLCANIC", 2, "ALIEN", 2, "CRYSTALLINE", 1, "FROZEN", 1, "LUNAR", 1, "GAS", 1));
    /**
     * Fixed levels per body id, which bypass the distance formula.
     */
    public Map<String, Integer> bodyLevels = new LinkedHashMap<>();

    /**
     * Parsed as a BigDecimal when powers are computed, and unparsable text then falls back to
     * 1000.
     */
    public String basePower = "1000"; // BigDecimal string
    public double growth = 2.2;
    public double healthFactor = 1.0;
    public double damageFactor = 0.060;
    public double kiFactor = 0.060;
    public double battlePowerFactor = 1.0;
    public double postureFactor = 0.100;
    public double bossHealthMultiplier = 30.0;
    public double bossDamageMultiplier = 3.0;
    public double eliteChance = 0.05;
    public double eliteHealthMultiplier = 4.0;
    public double eliteDamageMultiplier = 1.8;

    public String rewardBaseTp = "40"; // BigDecimal string
    public double rewardGrowth = 2.05;
    public double bossRewardMultiplier = 40.0;
    public double eliteRewardMultiplier = 6.0;
    public int levelsPerExtraLootRoll = 6;
    public int maxExtraLootRolls = 6;

    public boolean scaleFauna = true;

    /** Shows the planet level in mob names. */
    public boolean showLevelInName = true;

    public PlanetPowerConfig normalized() {
        blocksPerLevel = finite(blocksPerLevel, 3_072.0, 16.0, 1_000_000_000.0);
        levelJitter = Math.max(0, Math.min(50, levelJitter));
        // minLevel is kept within 1 to 100 000, which also bounds the level returned for unknown
        // or blank bodies.
        minLevel = Math.max(1, Math.min(100_000, minLevel));
        maxLevel = Math.max(0, Math.min(100_000, maxLevel));
        if (climateBonus == null) climateBonus = new LinkedHashMap<>();
        if (bodyLevels == null) bodyLevels = new LinkedHashMap<>();
        if (basePower == null || basePower.isBlank()) basePower = "1000";
        growth = finite(growth, 2.2, 1.0, 1_000.0);
        healthFactor = finite(healthFactor, 1.0, 0.000000001, 1e12);
        damageFactor = finite(damageFactor, 0.060, 0.0, 1e12);
        kiFactor = finite(kiFactor, 0.060, 0.0, 1e12);
        battlePowerFactor = finite(battlePowerFactor, 1.0, 0.0, 1e12);
        postureFactor = finite(postureFactor, 0.100, 0.0, 1_000_000.0);
        bossHealthMultiplier = finite(bossHealthMultiplier, 30.0, 0.000001, 1e12);
        bossDamageMultiplier = finite(bossDamageMultiplier, 3.0, 0.0, 1e12);
        eliteChance = finite(eliteChance, 0.05, 0.0, 1.0);
        eliteHealthMultiplier = finite(eliteHealthMultiplier, 4.0, 0.000001, 1e12);
        eliteDamageMultiplier = finite(eliteDamageMultiplier, 1.8, 0.0, 1e12);
        if (rewardBaseTp == null || rewardBaseTp.isBlank()) rewardBaseTp = "40";
        rewardGrowth = finite(rewardGrowth, 2.05, 1.0, 1_000.0);
        bossRewardMultiplier = finite(bossRewardMultiplier, 40.0, 0.0, 1e12);
        eliteRewardMultiplier = finite(eliteRewardMultiplier, 6.0, 0.0, 1e12);
        // Zero turns extra loot rolls off, and the roll count is capped at 64.
        levelsPerExtraLootRoll = Math.max(0, levelsPerExtraLootRoll);
        maxExtraLootRolls = Math.max(0, Math.min(64, maxExtraLootRolls));
        return this;
    }

    /**
     * Non-finite values take the fallback, and finite ones are clamped. For example, finite(NaN,
     * 2.2, 1, 1000) is 2.2 and finite(5000, 2.2, 1, 1000) is 1000.
     */
    static double finite(double v, double fallback, double min, double max) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
    }
}
