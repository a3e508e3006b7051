/*
 * Computes battle power as a BigDecimal, either from a manual value or, in AUTO mode, from health,
 * melee, ki and defense scaled by a validated multiplier. Inputs groups the arguments as a record.
 * Cache holds the last Inputs and their result, and recomputes only when new Inputs are not equal
 * to the previous ones.
 */
package com.dragonminez.champions.npc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Pure exact-number BP resolver with memoization. */
public final class ChampionsNpcBattlePower {
    private ChampionsNpcBattlePower() {}

    public enum Mode {
        MANUAL,
        AUTO
    }

    public static final class Cache {
        private Inputs previous;
        private BigDecimal value;

        public BigDecimal resolve(Inputs inputs) {
            // Record equality compares BigDecimal components with equals, which also checks scale,
            // so 1.0 and 1.00 cause a recompute; the first call always computes because previous
            // starts null.
            if (!inputs.equals(previous)) {
                value = inputs.resolve();
                previous = inputs;
            }
            return value;
        }
    }

    public record Inputs(
            Mode mode,
            BigDecimal manual,
            BigDecimal override,
            BigDecimal health,
            BigDecimal melee,
            BigDecimal ki,
            BigDecimal defense,
            BigDecimal multiplier
    ) {
        public BigDecimal resolve() {
            return ChampionsNpcBattlePower.resolve(
                    mode, manual, override, health, melee, ki, defense, multiplier
            );
        }
    }

    public static BigDecimal multiplier(String raw) {
        BigDecimal value;
        // Any parse failure, including a null string, is rethrown as IllegalArgumentException.
        try { value = new BigDecimal(raw); }
        catch (RuntimeException ex) {
            throw new IllegalArgumentException("Invalid BP multiplier", ex);
        }
        if (value.compareTo(new BigDecimal("0.01")) < 0
                || value.compareTo(new BigDecimal("1000")) > 0) {
            throw new IllegalArgumentException("BP multiplier must be between 0.01 and 1000");
        }
        // Trailing zeros are stripped, so 2.50 and 2.5 yield the same value.
        return value.stripTrailingZeros();
    }

    public static BigDecimal resolve(Mode mode, BigDecimal manual, BigDecimal override,
                                     BigDecimal health, BigDecimal melee, BigDecimal ki,
                                     BigDecimal defense, BigDecimal multiplier) {
        // Outside AUTO, override wins over manual when non-null; negatives become 0, and null for
        // both gives 0.
        if (mode != Mode.AUTO) return nonNegative(override == null ? manual : override);
        // Round-trips the multiplier through multiplier(String) to enforce the 0.01..1000 range,
        // so the multiplier must be non-null in AUTO mode.
        BigDecimal validated = multiplier(multiplier.toString());
        // Health plus five times the larger of melee and ki plus twice defense, then scaled and
        // floored: 100 + 30*5 + 10*2 = 270, and 270 * 1.25 = 337.5 floors to 337.
        return nonNegative(health)
                .add(nonNegative(melee).max(nonNegative(ki)).multiply(BigDecimal.valueOf(5L)))
                .add(nonNegative(defense).multiply(BigDecimal.valueOf(2L)))
                .multiply(validated)
                .setScale(0, RoundingMode.FLOOR);
    }

    private static BigDecimal nonNegative(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }
}
