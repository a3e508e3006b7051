package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Minecraft entity health is a Java float. Exact state remains a BigDecimal, but the entity carrier
 * must still be finite and positive for positive values. This isolated projection keeps that unavoidable
 * float conversion away from ordinary formulas.
 */
public final class ExactCarrierProjection {
    /**
     * The cache key uses reference identity, so an equal value held in a new instance is projected
     * again.
     */
    private BigDecimal previousCurrent;
    private BigDecimal previousMaximum;
    private int previousCarrierBits;
    private float previousResult;

    public float project(BigDecimal current, BigDecimal maximum, float carrierMaximum) {
        // Bits are compared instead of float values, so NaN matches itself and -0 and +0 differ.
        int bits = Float.floatToIntBits(carrierMaximum);
        if (current == previousCurrent && maximum == previousMaximum && bits == previousCarrierBits)
            return previousResult;
        // A maximum below one is treated as one, which avoids dividing by zero.
        BigDecimal max = maximum.max(BigDecimal.ONE);
        // The ratio is clamped to [0, 1]. For example, current 50, maximum 200 and carrier 20 give
        // 0.25 × 20 = 5.
        BigDecimal ratio = current.max(BigDecimal.ZERO).min(max)
                .divide(max, MathContext.DECIMAL128);
        BigDecimal carrier = ratio.multiply(BigDecimal.valueOf(carrierMaximum));
        float result = carrier.floatValue();
        if (Float.isInfinite(result)) result = carrier.signum() < 0 ? -Float.MAX_VALUE : Float.MAX_VALUE;
        // Any positive exact value keeps a positive carrier, so underflow to zero cannot read as
        // dead.
        if (current.signum() > 0 && result <= 0F) result = Float.MIN_NORMAL;
        if (current.signum() == 0) result = 0F;
        // The final clamp keeps the carrier between 0 and carrierMaximum.
        result = Math.max(0F, Math.min(carrierMaximum, result));
        previousCurrent = current;
        previousMaximum = maximum;
        previousCarrierBits = bits;
        previousResult = result;
        return result;
    }
}
