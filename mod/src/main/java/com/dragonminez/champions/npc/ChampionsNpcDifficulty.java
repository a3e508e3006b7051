/*
 * Holds combat-behaviour tuning for a Champions NPC at a difficulty tier, with fixed presets for
 * tiers 1 to 5.
 */
package com.dragonminez.champions.npc;

public record ChampionsNpcDifficulty(
        int tier, int decisionTicks, double guardChance, int guardTicks, int guardCooldown,
        double teleportChance, int teleportCooldown, int ultimateTelegraphTicks, int ultimateCooldown) {
    public static ChampionsNpcDifficulty of(int tier) {
        // Tier is clamped to 1..5, so 0 gives tier 1 and 9 gives tier 5; higher tiers shorten
        // decisions and cooldowns and raise guard and teleport chances.
        return switch (Math.max(1, Math.min(5, tier))) {
            case 1 -> new ChampionsNpcDifficulty(1, 14, .08D, 8, 100, .06D, 180, 36, 1200);
            case 2 -> new ChampionsNpcDifficulty(2, 10, .16D, 10, 85, .12D, 140, 32, 1000);
            case 3 -> new ChampionsNpcDifficulty(3, 7, .25D, 12, 70, .20D, 110, 28, 900);
            case 4 -> new ChampionsNpcDifficulty(4, 6, .34D, 14, 58, .30D, 85, 24, 800);
            default -> new ChampionsNpcDifficulty(5, 5, .42D, 16, 48, .40D, 65, 22, 700);
        };
    }
}
