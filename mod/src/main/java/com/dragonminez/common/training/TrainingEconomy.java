package com.dragonminez.common.training;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class TrainingEconomy {
    private TrainingEconomy() {}

    /** Clamps the current stats to the range in which a whole block still fits under the cap. */
    public static BigInteger pricingStart(BigInteger currentStats, BigInteger totalStatCap, BigInteger blockSize) {
        if (currentStats == null || totalStatCap == null || blockSize == null || blockSize.signum() <= 0) {
            throw new IllegalArgumentException("Invalid training pricing inputs");
        }
        // Example: cap 100 and block 30 give floor 70, so stats of 90 price as 70 and -5 as 0. A
        // block larger than the cap gives floor 0.
        BigInteger lastValidFloor = totalStatCap.subtract(blockSize).max(BigInteger.ZERO);
        return currentStats.max(BigInteger.ZERO).min(lastValidFloor);
    }
    /** Scales the target budget by active time, efficiency and multiplier, capped by the cap budget, per 72000 ticks. */
    public static BigInteger reward(BigInteger target, BigInteger cap, long activeTicks, double efficiency, double multiplier, long minimumTicks) {
        // The reward is zero below max(1, minimumTicks) active ticks, with a null budget, or with
        // a non-finite factor.
        if (activeTicks < Math.max(1, minimumTicks) || target == null || cap == null || !Double.isFinite(efficiency) || !Double.isFinite(multiplier)) return BigInteger.ZERO;
        BigDecimal ticks = BigDecimal.valueOf(activeTicks);
        BigDecimal regular = new BigDecimal(target.max(BigInteger.ZERO)).multiply(ticks)
                .multiply(BigDecimal.valueOf(Math.max(0, Math.min(1, efficiency)))).multiply(BigDecimal.valueOf(Math.max(0, Math.min(10, multiplier))));
        BigDecimal perfect = new BigDecimal(cap.max(BigInteger.ZERO)).multiply(ticks);
        // Example: target 1000, 36,000 ticks, efficiency 0.5, multiplier 2 give 36,000,000; cap
        // 800 gives 28,800,000. The smaller value over 72,000 floors to 400.
        return regular.min(perfect).divide(BigDecimal.valueOf(72_000), 0, RoundingMode.FLOOR).toBigInteger();
    }
}
