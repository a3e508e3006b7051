/*
 * Picks the AI rule for one action. A rule that the profile's tuning marks as override is returned
 * unchanged. Otherwise a default is built from the difficulty for the clamped tier, or, for
 * ZANZOKEN, from the profile's own chance and cooldown. Every default is built with false as its
 * first argument.
 */
package com.dragonminez.champions.npc;

/** Resolves default AI action rules unless the profile's tuning overrides them. */
public final class ChampionsNpcActionDefaults {
    private ChampionsNpcActionDefaults() {}

    public static ChampionsNpcTuning.ActionRule resolve(
            ChampionsHybridNpcProfile profile, ChampionsNpcTuning.Action action, int tier) {
        ChampionsNpcTuning.ActionRule configured = profile.tuning().action(action);
        if (configured.override()) return configured;
        // Clamps tier to 1..5 so the linear formulas below stay in range; tier 0 becomes 1 and
        // tier 9 becomes 5.
        int level = Math.max(1, Math.min(5, tier));
        ChampionsNpcDifficulty difficulty = ChampionsNpcDifficulty.of(level);
        // The switch has no default branch, so every Action constant needs a case here or the
        // class does not compile.
        return switch (action) {
            case TELEPORT -> new ChampionsNpcTuning.ActionRule(false,
                    difficulty.teleportChance(), difficulty.teleportCooldown(),
                    difficulty.teleportCooldown() + 30, 6.0D, 28.0D);
            case BLOCK -> new ChampionsNpcTuning.ActionRule(false,
                    difficulty.guardChance(), difficulty.guardCooldown(),
                    difficulty.guardCooldown() + 20, 0.0D, 24.0D);
            case ULTIMATE -> new ChampionsNpcTuning.ActionRule(false,
                    0.02D + level * 0.025D, difficulty.ultimateCooldown(),
                    difficulty.ultimateCooldown() + 200, 3.0D, 32.0D);
            case FLOW -> new ChampionsNpcTuning.ActionRule(false,
                    0.025D + level * 0.035D, 70 - level * 8, 92 - level * 10,
                    2.8D, 15.0D);
            case SUPER_DASH -> new ChampionsNpcTuning.ActionRule(false,
                    0.035D + level * 0.035D, 58 - level * 7, 86 - level * 9,
                    6.0D, 60.0D);
            case GRAB -> new ChampionsNpcTuning.ActionRule(false,
                    0.025D + level * 0.030D, 48 - level * 5, 70 - level * 7,
                    0.0D, 3.35D);
            case KI -> new ChampionsNpcTuning.ActionRule(false,
                    0.070D + level * 0.035D, 34 - level * 3, 54 - level * 4,
                    4.5D, 44.0D);
            case APPROACH_DASH -> new ChampionsNpcTuning.ActionRule(false,
                    0.080D + level * 0.045D, 25 - level * 3, 42 - level * 4,
                    4.0D, 15.0D);
            case ZANZOKEN -> new ChampionsNpcTuning.ActionRule(false,
                    profile.zanzokenChance(), Math.max(1, profile.zanzokenCooldown() - 10),
                    Math.max(1, profile.zanzokenCooldown() + 10), 0.0D, 24.0D);
        };
    }
}
