package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Caches the battle power curve for a base value and scales it by the release percentage.
 * The cache key contains the base value and the live numeric policy, so a policy change
 * or a different base never reuses a stale value.
 */
public final class ExactBattlePowerCache {
    private BigDecimal previousBase;
    private BigDecimal curve;
    private int previousRelease;
    private BigDecimal result;
    private int scale;
    private int guard;
    private int digits;

    public BigDecimal resolve(BigDecimal base, int release) {
        // A non-positive base or release returns zero without touching the cache, so the cached
        // curve and result stay as they were.
        if (base.signum() <= 0 || release <= 0) return BigDecimal.ZERO;
        int nextScale = ExactNumericPolicy.decimalScale();
        int nextGuard = ExactNumericPolicy.guardDigits();
        int nextDigits = ExactNumericPolicy.maxIntegerDigits();
        // Bases are compared by value, so 100 and 100.00 share the curve; any change in scale,
        // guard or digit policy forces a recompute.
        if (previousBase == null || base.compareTo(previousBase) != 0
                || scale != nextScale || guard != nextGuard || digits != nextDigits) {
            // Divides at no fewer than 16 digits. A base of 100 normalizes to 1, so the curve is
            // 1200 × 1^(6/5) = 1200.
            BigDecimal normalized = base.divide(BigDecimal.valueOf(100D),
                    Math.max(16, nextScale + nextGuard), RoundingMode.HALF_EVEN);
            curve = BigDecimal.valueOf(1200D).multiply(
                    ExactBigDecimalMath.powRational(normalized, 6, 5));
            previousBase = base;
            scale = nextScale;
            guard = nextGuard;
            digits = nextDigits;
            // Release is always positive past the first check, so resetting to 0 forces the result
            // to be rebuilt from the new curve.
            previousRelease = 0;
        }
        if (previousRelease != release) {
            // Moving the decimal point is exact, so the release percentage never loses precision.
            result = curve.multiply(BigDecimal.valueOf(release).movePointLeft(2)).stripTrailingZeros();
            previousRelease = release;
        }
        return result;
    }
}
